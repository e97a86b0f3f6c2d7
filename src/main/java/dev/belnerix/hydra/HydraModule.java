/*
 * Declares the hydra's registry entries through deferred registers: two harmful mob effects, the
 * entity type and its spawn egg. register wires them up and must be called with the mod event bus
 * before registration runs. It also initialises the two network channels, supplies the entity
 * attributes and adds a command listener on the Forge bus. That listener's /belnerix hydra spawn
 * command creates a hydra at the caller's position or at a given one.
 */
package dev.belnerix.hydra;

import dev.belnerix.alo.TwinSpawnEgg;
import dev.belnerix.bosscore.BossCoreNetwork;
import dev.belnerix.commands.CommandPolicy;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class HydraModule {
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "belnerix");
    public static final RegistryObject<MobEffect> POISON_RAIN = EFFECTS.register("hydra_poison_rain", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x789D34) {});
    /**
     * getCurativeItems returns an empty list, so no curative item such as milk clears the marsh
     * effect; POISON_RAIN keeps the default behaviour.
     */
    public static final RegistryObject<MobEffect> MARSH = EFFECTS.register("lernaean_marsh", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x738C35) { public List<ItemStack> getCurativeItems() { return List.of(); } });
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");
    /**
     * The factory is HydraEntity::new in the MONSTER category, and the builder is finished with
     * the full namespaced id string.
     */
    public static final RegistryObject<EntityType<HydraEntity>> HYDRA = TYPES.register("hydra_afterimage", () -> EntityType.Builder.<HydraEntity>m_20704_(HydraEntity::new, MobCategory.MONSTER).m_20699_(4.2f, 3.8f).m_20702_(12).m_20717_(1).m_20712_("belnerix:hydra_afterimage"));
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    public static final RegistryObject<Item> EGG = ITEMS.register("hydra_afterimage_spawn_egg", () -> new TwinSpawnEgg(HYDRA));

    public static void register(IEventBus bus) {
        TYPES.register(bus); ITEMS.register(bus); EFFECTS.register(bus); HydraNetwork.init(); BossCoreNetwork.init();
        // HYDRA.get() is called inside the listener because the entity type exists only after the
        // deferred register has fired; EntityAttributeCreationEvent is a mod-bus event, so it is
        // added to bus.
        bus.addListener((EntityAttributeCreationEvent e) -> e.put(HYDRA.get(), HydraEntity.attributes().m_22265_()));
        // RegisterCommandsEvent fires on the Forge bus, not the mod bus, so the command listener
        // is added there.
        MinecraftForge.EVENT_BUS.addListener(HydraModule::commands);
    }

    private static void commands(RegisterCommandsEvent e) {
        // Goes through CommandPolicy.register rather than the dispatcher. The hydra node is gated
        // by m_6761_(2), and spawn without an argument uses the source's m_81371_ position.
        CommandPolicy.register(e, Commands.m_82127_("belnerix").then(Commands.m_82127_("hydra").requires(source -> source.m_6761_(2)).then(Commands.m_82127_("spawn").executes(c -> spawn(c.getSource(), c.getSource().m_81371_())).then(Commands.m_82129_("position", Vec3Argument.m_120841_()).executes(c -> spawn(c.getSource(), Vec3Argument.m_120844_(c, "position")))))));
    }

    /**
     * Returns 0 when m_20615_ yields no entity, and 1 once the hydra is placed and added to the
     * source's level. The feedback text is fixed apart from the m_20148_ id, so its HP and head
     * counts are not read from the entity.
     */
    private static int spawn(CommandSourceStack source, Vec3 p) {
        HydraEntity boss = HYDRA.get().m_20615_(source.m_81372_()); if (boss == null) return 0;
        boss.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, source.m_81376_().f_82471_, 0); source.m_81372_().m_7967_(boss);
        source.m_288197_(() -> Component.m_237113_("Hydra stage 4 boss | " + boss.m_20148_() + " | 9 heads / 7 control chains | HP 600 | Lernaean Marsh"), false);
        return 1;
    }
    private HydraModule() {}
}
