/*
 * Declares deferred registries for the bronze bull entity, its spawn egg, the chain anchor block
 * and item, and the stun and scorch effects. register() attaches all of them and the sound
 * register to the mod bus and supplies the bull's attributes on EntityAttributeCreationEvent. It
 * also initialises BullNetwork and hooks command registration onto the Forge event bus. The
 * RegistryObjects resolve only after these registers fire, so get() is used lazily inside
 * suppliers.
 */
package dev.belnerix.bulls;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BullModule {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "belnerix");
    /**
     * Entity size is 2.2 wide by 3.54 tall.
     */
    public static final RegistryObject<EntityType<BronzeBull>> BULL = ENTITIES.register("colchian_bronze_bull",
            () -> EntityType.Builder.m_20704_(BronzeBull::new, MobCategory.MONSTER).m_20699_(2.2F, 3.54F)
                    .m_20719_().m_20702_(12).m_20717_(1).m_20712_("belnerix:colchian_bronze_bull"));
    public static final RegistryObject<Item> EGG = ITEMS.register("colchian_bronze_bull_spawn_egg",
            () -> new ForgeSpawnEggItem(BULL, 0x8C5429, 0xFF941A, new Item.Properties()) {
                // Returning white for every tint index leaves the egg texture uncolored, so the
                // two colors given to the constructor never show.
                public int m_43211_(int tintIndex) { return 0xFFFFFF; }
            });
    public static final RegistryObject<Block> ANCHOR = BLOCKS.register("colchian_chain_anchor", ChainAnchor::new);
    public static final RegistryObject<Item> ANCHOR_ITEM = ITEMS.register("colchian_chain_anchor",
            () -> new BlockItem(ANCHOR.get(), new Item.Properties()));
    /**
     * Both effects are empty subclasses; their behavior lives in BullAfflictions, and the numbers
     * set their color.
     */
    public static final RegistryObject<MobEffect> STUN = EFFECTS.register("bronze_bull_stun",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB9A17B) {});
    public static final RegistryObject<MobEffect> SCORCH = EFFECTS.register("divine_furnace_scorch",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0xF36B19) {});
    private BullModule() {}
    public static void register(IEventBus bus) {
        BullSounds.SOUNDS.register(bus); ENTITIES.register(bus); ITEMS.register(bus); BLOCKS.register(bus);
        EFFECTS.register(bus); bus.addListener((EntityAttributeCreationEvent e) ->
                e.put(BULL.get(), BronzeBull.attributes().m_22265_()));
        BullNetwork.init();
        // Commands are Forge-bus events, not mod-bus events, hence the different bus.
        MinecraftForge.EVENT_BUS.addListener(BullCommands::register);
    }
}
