/*
 * Declares the dragon entity type, spawn egg, corrosion effect, potion item and thrown potion
 * entity under the "belnerix" namespace. register must receive the mod event bus during setup: it
 * hooks DragonTrial::resolved into CourtGuardianBridge, attaches the three deferred registers and
 * adds the dragon attribute listener.
 */
package dev.belnerix.dragon;

import dev.belnerix.colchis.court.CourtGuardianBridge;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DragonModule {
    public static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");
    /**
     * A 2 by 2 fire-immune hitbox, tracked within 16 chunks and updated every tick.
     */
    public static final RegistryObject<EntityType<ColchianDragon>> DRAGON = TYPES.register("colchian_dragon", () -> EntityType.Builder.m_20704_(ColchianDragon::new, MobCategory.MONSTER).m_20699_(2.0F, 2.0F).m_20719_().m_20702_(16).m_20717_(1).m_20712_("belnerix:colchian_dragon"));
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    public static final RegistryObject<Item> EGG = ITEMS.register("colchian_dragon_spawn_egg", () -> new ForgeSpawnEggItem(DRAGON, 0x35472B, 0xBB9959, new Item.Properties()) {
        // Every tint layer returns white, so the egg texture is drawn without a tint.
        @Override public int m_43211_(int tint) { return 0xFFFFFF; }
    });

    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "belnerix");
    public static final RegistryObject<MobEffect> CORROSION = EFFECTS.register("colchian_corrosion", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x54794E) {
        // The empty curative list means items such as milk do not cure corrosion.
        @Override public List<ItemStack> getCurativeItems() { return List.of(); }
    });
    public static final RegistryObject<Item> POTION = ITEMS.register("medeas_potion", MedeaPotionItem::new);
    public static final RegistryObject<EntityType<MedeaPotion>> POTION_ENTITY = TYPES.register("medeas_potion",
            () -> EntityType.Builder.m_20704_(MedeaPotion::new, MobCategory.MISC).m_20699_(0.25F, 0.25F)
            .m_20702_(4).m_20717_(10).m_20712_("belnerix:medeas_potion"));

    public static ResourceLocation id(String path) { return new ResourceLocation("belnerix", path); }
    public static void register(IEventBus bus) {
        CourtGuardianBridge.register(DragonTrial::resolved);
        TYPES.register(bus);
        ITEMS.register(bus);
        EFFECTS.register(bus);
        // Living entity types need attributes; these come from ColchianDragon.attributes.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(DRAGON.get(), ColchianDragon.attributes().m_22265_()));
    }
    private DragonModule() {}
}
