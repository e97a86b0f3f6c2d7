// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the registry stores, one per registry key.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.VanillaTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> STORES = new LinkedHashMap<>();
    /** REGISTRY: the registry of all registries */
    public static final MappedRegistry<Registry<?>> f_257047_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")));

    /** The one store for a registry key, created on first use (Forge's registries and data-driven registries use the same stores). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> registry(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<?> r = STORES.get(key.m_135782_());
        if (r == null) {
            MappedRegistry<T> created = new MappedRegistry<>(key);
            STORES.put(key.m_135782_(), created);
            f_257047_.register((ResourceKey<Registry<?>>) (ResourceKey<?>) ResourceKey.m_135785_(f_257047_.m_123023_(), key.m_135782_()), created);
            VanillaTags.fill(created);
            r = created;
        }
        return (MappedRegistry<T>) r;
    }

    /** ITEM */ public static final MappedRegistry<Item> f_257033_ = registry(Registries.f_256913_);
    /** BLOCK */ public static final MappedRegistry<Block> f_256975_ = registry(Registries.f_256747_);
    /** ENTITY_TYPE */ public static final MappedRegistry<EntityType<?>> f_256780_ = registry(Registries.f_256939_);
    /** BLOCK_ENTITY_TYPE (named as the Registries key, as mc-level asked) */ public static final MappedRegistry<net.minecraft.world.level.block.entity.BlockEntityType<?>> f_256922_ = registry(Registries.f_256922_);
    /** STRUCTURE_PIECE (named as the Registries key) */ public static final MappedRegistry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> f_256786_ = registry(Registries.f_256786_);
    /** MOB_EFFECT */ public static final MappedRegistry<MobEffect> f_256974_ = registry(Registries.f_256929_);
}
