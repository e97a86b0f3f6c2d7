/*
 * Registers the Stymphalus entity types and spawn egg under the "belnerix" namespace and wires the
 * rest of the module to the event buses. The five entity types share one deferred register and the
 * egg uses a second one. register() attaches both to the mod bus, so their suppliers run only when
 * Forge fires its registry events. The RegistryObject fields therefore cannot be read with get()
 * until registration has happened. register() also adds world generation, a gong listener on the
 * game bus, battle setup, client-only setup and the bird's attribute set.
 */
package dev.belnerix.stymphalus;

import dev.belnerix.hermes.HermesCopperFeather;
import dev.belnerix.stymphalus.client.StymphalusClient;
import dev.belnerix.stymphalus.worldgen.LakeWorldgen;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class StymphalusModule {
    /**
     * Shared by every entity type below, so a single register(bus) call covers all five.
     */
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");
    public static final RegistryObject<EntityType<StymphalianBird>> BIRD = TYPES.register("stymphalian_bird", () -> EntityType.Builder.<StymphalianBird>m_20704_(StymphalianBird::new, MobCategory.MONSTER).m_20699_(0.72F, 1.25F).m_20719_().m_20702_(12).m_20717_(1).m_20712_("belnerix:stymphalian_bird"));
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    /**
     * The egg is given the BIRD RegistryObject itself rather than BIRD.get(), so the entity type
     * is looked up lazily after registration. The anonymous override returns 0xffffff whatever
     * layer is passed.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("stymphalian_bird_spawn_egg", () -> new ForgeSpawnEggItem(BIRD, 0x35454c, 0xc88b45, new Item.Properties()) { @Override public int m_43211_(int layer) { return 0xffffff; } });
    public static final RegistryObject<EntityType<CopperFeather>> FEATHER = TYPES.register("stymphalian_copper_feather", () -> EntityType.Builder.<CopperFeather>m_20704_(CopperFeather::new, MobCategory.MISC).m_20699_(0.18F, 0.18F).m_20702_(10).m_20717_(1).m_20712_("belnerix:stymphalian_copper_feather"));
    /**
     * A type from another package is registered here, so it shares this module's namespace and
     * register.
     */
    public static final RegistryObject<EntityType<HermesCopperFeather>> HERMES_FEATHER = TYPES.register("hermes_copper_feather", () -> EntityType.Builder.<HermesCopperFeather>m_20704_(HermesCopperFeather::new, MobCategory.MISC).m_20699_(0.18F, 0.18F).m_20702_(10).m_20717_(1).m_20712_("belnerix:hermes_copper_feather"));
    public static final RegistryObject<EntityType<BronzeGong>> GONG = TYPES.register("heracles_bronze_gong", () -> EntityType.Builder.<BronzeGong>m_20704_(BronzeGong::new, MobCategory.MISC).m_20699_(2.98F, 4.1F).m_20719_().m_20702_(12).m_20717_(10).m_20712_("belnerix:heracles_bronze_gong"));
    public static final RegistryObject<EntityType<StymphalianPrize>> PRIZE = TYPES.register("stymphalian_trial_prize", () -> EntityType.Builder.<StymphalianPrize>m_20704_(StymphalianPrize::new, MobCategory.MISC).m_20699_(0.85F, 1.25F).m_20719_().m_20702_(10).m_20717_(10).m_20712_("belnerix:stymphalian_trial_prize"));
    private StymphalusModule() {}
    /**
     * DistExecutor's nested supplier keeps StymphalusClient from being loaded on a dedicated
     * server. The gong listener uses EventPriority.LOWEST, so it runs after every other listener
     * of that event. The attribute listener calls BIRD.get() only when the event fires, which is
     * after entity types exist. Forge requires this event to supply attributes for a living entity
     * type.
     */
    public static void register(IEventBus bus) { TYPES.register(bus); ITEMS.register(bus); bus.addListener(LakeWorldgen::register); MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, BronzeGong::attacked); StymphalusBattles.install(); DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StymphalusClient.register(bus)); bus.addListener((EntityAttributeCreationEvent event) -> event.put(BIRD.get(), StymphalianBird.attributes().m_22265_())); }
}
