/*
 * Mod entry point that registers the fighter entity type, its spawn egg and the tide effect
 * through deferred registers on the mod bus. It also loads the common tide config and attaches the
 * fighter's attribute set when the attribute event fires. The Forge bus then delivers command
 * registration, which builds an operator-only command tree for spawning and driving fighters. Most
 * target subcommands skip entities that are not KyknosFighter and return how many fighters they
 * affected.
 */
package dev.belnerix.kyknoscombat;

import com.mojang.brigadier.arguments.BoolArgumentType;

import dev.belnerix.commands.CommandPolicy;
import dev.belnerix.protection.SharedGuard;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CombatMod {
    /**
     * ID prefixes the entity builder's id and names the command root; REGISTRY_ID is the namespace
     * for all three deferred registers.
     */
    public static final String ID = "belnerix", REGISTRY_ID = "belnerix";
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, REGISTRY_ID);
    /**
     * The builder lambda runs only when the registry event fires, so FIGHTER.get() is usable only
     * after registration.
     */
    public static final RegistryObject<EntityType<KyknosFighter>> FIGHTER = ENTITIES.register("kyknos_afterimage", () ->
            EntityType.Builder.m_20704_(KyknosFighter::new, MobCategory.MONSTER).m_20699_(0.85F, 2.4F).m_20702_(10)
                    .m_20717_(1).m_20712_(ID + ":kyknos_afterimage"));
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, REGISTRY_ID);
    public static final RegistryObject<Item> EGG = ITEMS.register("kyknos_afterimage_spawn_egg", AfterimageSpawnEgg::new);
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, REGISTRY_ID);
    public static final RegistryObject<MobEffect> CALL_OF_TIDE = EFFECTS.register("call_of_the_tide", CallOfTheTide::new);

    public CombatMod() {
        TideNetwork.init();
        var bus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TideSettings.SPEC, "belnerix-tide.toml");
        // Each deferred register must be attached to the mod bus, or its entries are never
        // registered.
        EFFECTS.register(bus);
        ENTITIES.register(bus);
        ITEMS.register(bus);
        // This event fires after entity registration, which is why FIGHTER.get() can resolve
        // inside the listener.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(FIGHTER.get(), KyknosFighter.attributes().m_22265_()));
        MinecraftForge.EVENT_BUS.addListener(this::commands);
    }

    private void commands(RegisterCommandsEvent event) {
        // The requirement on the root gates every child command, so none of them needs its own
        // check.
        var root = Commands.m_82127_("kyknos").requires(source -> source.m_6761_(2));
        root.then(Commands.m_82127_("spawn").executes(context -> {
            CommandSourceStack source = context.getSource();
            // When an entity runs the command, the boss is placed 4 blocks along its horizontal
            // look direction. For example, a caller at (0,64,0) looking along +x puts it at
            // (4,64,0), facing the caller's yaw plus 180 so it looks back at them.
            KyknosFighter boss = FIGHTER.get().m_20615_(source.m_81372_());
            Vec3 pos = source.m_81371_();
            if (source.m_81373_() != null) {
                pos = pos.m_82549_(source.m_81373_().m_20154_().m_82542_(4, 0, 4));
            }
            boss.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, source.m_81376_().f_82471_ + 180, 0);
            source.m_81372_().m_7967_(boss);
            source.m_288197_(() -> Component.m_237115_("command.belnerix.kyknos.spawned"), false);
            return 1;
        }));
        // One subcommand per catalog action, named with Locale.ROOT lowercasing (THRUST gives
        // "thrust") so the default locale cannot change the literal. A fighter counts only when
        // request(action) returns true.
        for (ActionCatalog.Action action : ActionCatalog.ALL.stream().map(ActionCatalog.Definition::action).toList()) {
            root.then(Commands.m_82127_(action.name().toLowerCase(Locale.ROOT)).then(
                    Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(context -> {
                        int handled = 0;
                        for (Entity entity : EntityArgument.m_91461_(context, "targets")) {
                            if (entity instanceof KyknosFighter boss && boss.request(action)) handled++;
                        }
                        return handled;
                    })));
        }
        // Each iteration captures its own manual value, so "manual" passes true and "auto" passes
        // false to the same handler shape.
        for (boolean manual : new boolean[]{true, false}) {
            root.then(Commands.m_82127_(manual ? "manual" : "auto").then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(c -> {
                int handled = 0;
                for (Entity entity : EntityArgument.m_91461_(c, "targets")) {
                    if (entity instanceof KyknosFighter boss) {
                        boss.manual(manual);
                        handled++;
                    }
                }
                return handled;
            })));
        }
        root.then(Commands.m_82127_("trace").then(Commands.m_82129_("enabled", BoolArgumentType.bool()).then(
                Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(context -> {
                    int handled = 0;
                    for (Entity entity : EntityArgument.m_91461_(context, "targets")) {
                        if (entity instanceof KyknosFighter boss) {
                            boss.trace(BoolArgumentType.getBool(context, "enabled"));
                            handled++;
                        }
                    }
                    return handled;
                }))));
        root.then(Commands.m_82127_("equip").then(Commands.m_82129_("item", ItemArgument.m_235279_(event.getBuildContext()))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(context -> {
                    // One stack of count 1 is built from the argument. Each fighter receives
                    // stack.m_41777_() rather than that shared instance, and the resolved weapon
                    // profile is reported even when no fighter matched.
                    ItemStack stack = ItemArgument.m_120963_(context, "item").m_120980_(1, false);
                    int handled = 0;
                    for (Entity entity : EntityArgument.m_91461_(context, "targets")) {
                        if (entity instanceof KyknosFighter boss) {
                            boss.m_8061_(EquipmentSlot.MAINHAND, stack.m_41777_());
                            handled++;
                        }
                    }
                    context.getSource().m_288197_(() -> Component.m_237110_(
                            "command.belnerix.kyknos.weapon_profile", WeaponProfile.resolve(stack).toString()), false);
                    return handled;
                }))));
        root.then(Commands.m_82127_("signature").then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                .executes(context -> {
                    int handled = 0;
                    for (Entity entity : EntityArgument.m_91461_(context, "targets")) {
                        if (entity instanceof KyknosFighter boss) {
                            // The signature subcommand sets the main hand to ItemStack.f_41583_
                            // for each fighter.
                            boss.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                            handled++;
                        }
                    }
                    return handled;
                })));
        root.then(Commands.m_82127_("diagnose").then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                .executes(context -> {
                    // Player diagnostics appear only when a player runs the command; fighter lines
                    // follow per target, and the command returns 1 regardless of how many matched.
                    ServerPlayer player = context.getSource().m_230896_();
                    if (player != null) {
                        context.getSource().m_288197_(() -> Component.m_237110_(
                                "command.belnerix.kyknos.player_diagnostics",
                                player.m_21205_().toString(), String.valueOf(player.m_21205_().m_41783_()),
                                player.m_21133_(ForgeMod.ENTITY_REACH.get())), false);
                    }
                    for (Entity entity : EntityArgument.m_91461_(context, "targets")) {
                        if (entity instanceof KyknosFighter boss) {
                            context.getSource().m_288197_(() -> Component.m_237110_(
                                    "command.belnerix.kyknos.boss_diagnostics",
                                    boss.m_19879_(), boss.weaponProfile().itemId().toString(),
                                    boss.actions.action().toString(), boss.strongPhase(), boss.actions.playerMisses(),
                                    boss.strongLocks, boss.validPlayerContacts, String.valueOf(boss.lastIncoming)), false);
                        }
                    }
                    return 1;
                })));
        root.then(Commands.m_82127_("remove").then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                .executes(context -> {
                    int handled = 0;
                    for (Entity entity : EntityArgument.m_91461_(context, "targets")) {
                        if (entity instanceof KyknosFighter boss) {
                            // Removal of each fighter is delegated to
                            // SharedGuard.administratorRemove.
                            SharedGuard.administratorRemove(boss);
                            handled++;
                        }
                    }
                    return handled;
                })));
        // The whole tree sits under ID, so every subcommand is reached as "belnerix kyknos
        // ...".
        CommandPolicy.register(event, Commands.m_82127_(ID).then(root));
    }
}
