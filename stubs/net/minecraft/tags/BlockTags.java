// Stand-in for Minecraft's net.minecraft.tags.BlockTags: block tag keys (Forge adds create()).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only eight of vanilla's block tag keys are declared here.
 */
public final class BlockTags {
    private static TagKey<Block> bind(String id) { return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(id)); }
    /** Forge: BlockTags.create(ResourceLocation) */
    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256747_, id); }

    /** leaves */ public static final TagKey<Block> f_13035_ = bind("leaves");
    /** flowers */ public static final TagKey<Block> f_13041_ = bind("flowers");
    /** sand */ public static final TagKey<Block> f_13061_ = bind("sand");
    /** crops */ public static final TagKey<Block> f_13073_ = bind("crops");
    /** fire */ public static final TagKey<Block> f_13076_ = bind("fire");
    /** beacon_base_blocks */ public static final TagKey<Block> f_13079_ = bind("beacon_base_blocks");
    /** logs */ public static final TagKey<Block> f_13106_ = bind("logs");
    /** dirt */ public static final TagKey<Block> f_144274_ = bind("dirt");
}
