/*
 * Declares three entity types and a spawn egg through deferred registers under the belnerix
 * namespace, and wires them to a mod event bus in register. register attaches both registers,
 * supplies attribute sets for the incarnation and the cage, and starts CoeusNetwork. The entries
 * come into being only after register has been called with the bus.
 */
package dev.belnerix.coeus;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the Coeus entity, its cage, its attendant and its spawn egg. */
public final class CoeusModule {
    /**
     * Entries are created only once the register is attached to the bus in register; until then
     * these RegistryObjects cannot be resolved.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");

    /**
     * The id string given to the builder matches the registry name used here.
     */
    public static final RegistryObject<EntityType<CoeusEntity>> COEUS = ENTITIES.register("coeus_true_incarnation",
            () -> EntityType.Builder.m_20704_(CoeusEntity::new, MobCategory.MONSTER).m_20699_(2.4F, 6.4F).m_20719_().m_20702_(16)
                    .m_20717_(2).m_20712_("belnerix:coeus_true_incarnation"));

    /**
     * The cage and the attendant use the incarnation's builder chain with one extra setting and
     * the MISC category.
     */
    public static final RegistryObject<EntityType<CoeusCage>> CAGE = ENTITIES.register("coeus_contemplation_cage",
            () -> EntityType.Builder.m_20704_(CoeusCage::new, MobCategory.MISC).m_20699_(2.6F, 3.4F).m_20719_().m_20702_(16)
                    .m_20717_(2).m_20698_().m_20712_("belnerix:coeus_contemplation_cage"));

    public static final RegistryObject<EntityType<CoeusAttendant>> ATTENDANT = ENTITIES.register("coeus_attendant",
            () -> EntityType.Builder.m_20704_(CoeusAttendant::new, MobCategory.MISC).m_20699_(0.8F, 1.6F).m_20719_().m_20702_(16)
                    .m_20717_(2).m_20698_().m_20712_("belnerix:coeus_attendant"));

    /** Spawn egg for the True Incarnation. */
    public static final RegistryObject<Item> EGG = ITEMS.register("coeus_true_incarnation_spawn_egg",
            () -> new ForgeSpawnEggItem(COEUS, 0xDDD9E3, 0x6C4A9C, new Item.Properties().m_41497_(Rarity.EPIC)));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        // Only the incarnation and the cage get attribute sets here; this listener gives the
        // attendant none.
        bus.addListener((EntityAttributeCreationEvent event) -> {
            event.put(COEUS.get(), CoeusEntity.attributes().m_22265_());
            event.put(CAGE.get(), CoeusCage.attributes().m_22265_());
        });
        // Network setup runs as part of module registration, after both registers are attached.
        CoeusNetwork.init();
    }

    private CoeusModule() {}
}
