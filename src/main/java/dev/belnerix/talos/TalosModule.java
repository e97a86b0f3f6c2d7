/*
 * Registers the Talos control block and its item, a mob effect, the Talos entity type and its
 * spawn egg, and wires these plus admin commands into mod startup. register must receive the mod
 * event bus. It attaches the four deferred registers, initialises TalosNetwork and TrialBossBars,
 * supplies entity attributes when attributes are created, and subscribes the command builder on
 * the Forge event bus. commands builds a talos literal that requires m_6761_(2) on the source,
 * with seven subcommands that spawn, steer, halt, inspect, toggle combat, trigger a slam, or start
 * an encounter. Most return 1 when they act and 0 when the target is not a Talos.
 */
package dev.belnerix.talos;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.belnerix.bosshud.TrialBossBars;
import dev.belnerix.commands.CommandPolicy;
import dev.belnerix.protection.GuardLife;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TalosModule {
    /**
     * Deferred registers only queue these suppliers; nothing is created until register attaches
     * them to the bus.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    public static final RegistryObject<Block> CONTROL =
            BLOCKS.register("talos_control_seal", TalosControlBlock::new);
    /**
     * CONTROL.get() sits inside the supplier, so it is resolved only when items are built, after
     * the block registry has been filled.
     */
    public static final RegistryObject<Item> CONTROL_ITEM =
            ITEMS.register("talos_control_seal", () -> new BlockItem(
                    CONTROL.get(), new Item.Properties()));
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(
                    ForgeRegistries.MOB_EFFECTS,
                    "belnerix"
            );
    public static final RegistryObject<MobEffect> EROSION =
            EFFECTS.register("brazen_erosion", BrazenErosionEffect::new);

    private static final DeferredRegister<
            EntityType<?>
            > ENTITIES = DeferredRegister.create(
                    ForgeRegistries.ENTITY_TYPES,
                    "belnerix"
            );
    /**
     * The type id string passed at the end matches the belnerix namespace and talos registry name
     * used here.
     */
    public static final RegistryObject<
            EntityType<TalosEntity>
            > TALOS = ENTITIES.register("talos",
                    () -> EntityType.Builder.m_20704_(
                            TalosEntity::new, MobCategory.MONSTER
                    ).m_20699_(2.5F, 5.875F)
                            .m_20719_()
                            .m_20702_(12)
                            .m_20717_(2)
                            .m_20712_("belnerix:talos"));

    /**
     * The egg receives the TALOS registry object rather than its value, so it can be constructed
     * before the entity type is resolved.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register(
            "talos_spawn_egg",
            () -> new ForgeSpawnEggItem(TALOS, 0xB87333, 0xF0C66B,
                new Item.Properties()) {
                // Returns 0xFFFFFF for every layer.
                @Override
                public int m_43211_(int layer) { return 0xFFFFFF; }
            }
    );

    /**
     * Must be called once during mod construction; a second call would register the same deferred
     * registers and listeners again.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        EFFECTS.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TalosNetwork.init();
        TrialBossBars.init();
        // The attribute builder from TalosEntity.attributes() is finished here and mapped to the
        // Talos type; without this the type would have no attributes.
        bus.addListener(
            (EntityAttributeCreationEvent event)
            -> event.put(TALOS.get(),
                            TalosEntity.attributes().m_22265_())
        );
        // Commands go on the Forge event bus, because RegisterCommandsEvent is not posted on the
        // mod bus.
        MinecraftForge.EVENT_BUS.addListener(TalosModule::commands);
    }

    private static void commands(RegisterCommandsEvent event) {
        // The permission requirement on this root applies to every subcommand below it.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands
                .m_82127_("talos")
                .requires(
                        source -> source.m_6761_(2)
                );
        root.then(Commands.m_82127_("spawn")
                .then(Commands.m_82129_(
                        "position", Vec3Argument.m_120841_()
                ).executes(context -> {
                    Vec3 position = Vec3Argument.m_120844_(
                            context, "position"
                    );
                    // The entity is only created here; it enters the world only through the add
                    // call at the end.
                    TalosEntity entity = TALOS.get().m_20615_(
                            context.getSource().m_81372_()
                    );
                    // A null creation exits with 0 and no message.
                    if (entity == null) return 0;
                    entity.m_7678_(
                            position.f_82479_,
                            position.f_82480_,
                            position.f_82481_,
                            0,
                            0
                    );
                    // If the level's m_45786_ check rejects the entity, the command fails with the
                    // blocked translation key and the entity is never added.
                    if (!context
                            .getSource()
                            .m_81372_()
                            .m_45786_(
                                    entity
                            ))
                        throw new SimpleCommandExceptionType(
                                Component.m_237115_(
                                        "command.belnerix.talos.blocked"
                                )
                        ).create();
                    // Returns 1 only if the level accepted the entity.
                    return context.getSource().m_81372_().m_7967_(
                    entity
                ) ? 1 : 0;
                })));
        root.then(Commands.m_82127_("walk")
                .then(Commands.m_82129_(
                        "target", EntityArgument.m_91449_()
                ).then(Commands.m_82129_(
                        "position", Vec3Argument.m_120841_()
                ).executes(context -> {
                    Entity found = EntityArgument.m_91452_(
                            context, "target"
                    );
                    // The selector must resolve to a single entity; if it is not a Talos, the
                    // command quietly returns 0.
                    if (!(found instanceof TalosEntity talos)) return 0;
                    // Combat is switched off before the walk order. Nothing in this command turns
                    // it back on; the combat subcommand can.
                    talos.combat.enabled = false;
                    talos.walkTo(
                            Vec3Argument.m_120844_(
                                    context, "position"
                            ));
                    return 1;
                }))));
        root.then(Commands.m_82127_("halt")
                .then(Commands.m_82129_(
                        "target", EntityArgument.m_91449_()
                ).executes(context -> {
                    Entity found = EntityArgument.m_91452_(
                            context, "target"
                    );
                    if (!(found instanceof TalosEntity talos)) return 0;
                    talos.halt();
                    return 1;
                })));
        root.then(Commands.m_82127_("status")
                .then(Commands.m_82129_(
                        "target", EntityArgument.m_91449_()
                ).executes(context -> {
                    Entity found = EntityArgument.m_91452_(
                            context, "target"
                    );
                    if (!(found instanceof TalosEntity talos)) return 0;
                    // Sends one line built from m_20148_, GuardLife health, the current clip and
                    // the defense timer, for example "<id> | HP=120 | <clip> | immuneTicks=0"; the
                    // false flag is passed to m_288197_ as given.
                    context.getSource().m_288197_(
                            () -> Component.m_237113_(
                                    talos.m_20148_() + " | HP="
                                            + GuardLife.health(talos)
                                            + " | " + talos.currentClip()
                                            + " | immuneTicks=" + talos.defense.remaining()
                    ), false
                    );
                    return 1;
                })));
        root.then(Commands.m_82127_("combat")
                .then(Commands.m_82129_(
                        "target", EntityArgument.m_91449_()
                ).then(Commands.m_82129_(
                        "enabled", BoolArgumentType.bool()
                ).executes(context -> {
                    Entity found = EntityArgument.m_91452_(
                            context, "target"
                    );
                    if (!(found instanceof TalosEntity talos)) return 0;
                    // Sets combat on or off directly, undoing what walk turned off.
                    talos.combat.enabled = BoolArgumentType.getBool(
                            context, "enabled"
                    );
                    return 1;
                }))));
        root.then(Commands.m_82127_("slam")
                .then(Commands.m_82129_(
                        "target", EntityArgument.m_91449_()
                ).executes(context -> {
                    Entity found = EntityArgument.m_91452_(
                            context, "target"
                    );
                    if (!(found instanceof TalosEntity talos)) return 0;
                    // Starts a slam through the combat logic whether or not combat is enabled.
                    talos.combat.startSlam();
                    return 1;
                })));
        root.then(Commands.m_82127_("activate")
                .then(Commands.m_82129_(
                "position", Vec3Argument.m_120841_()
                ).executes(context -> {
                    ServerPlayer player = context.getSource()
                            .m_81375_();
                    // The vector position is converted to a block position before the encounter
                    // lookup.
                    BlockPos position = BlockPos.m_274446_(
                        Vec3Argument.m_120844_(context, "position")
                    );
                    // Returns 1 only when activateTalosEncounter yields a value; an empty result
                    // gives 0 with no message.
                    return TalosEncounters.activateTalosEncounter(
                            context.getSource().m_81372_(),
                            position,
                            player
                ).isPresent() ? 1 : 0;
                })));
        // The whole tree is nested as "belnerix talos ..." and registered through
        // CommandPolicy rather than directly on the dispatcher.
        CommandPolicy.register(event, Commands.m_82127_("belnerix")
                .then(root));
    }

    private TalosModule() {}
}
