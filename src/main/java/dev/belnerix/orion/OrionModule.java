/*
 * Registers the Orion entity type and its spawn egg through deferred registers, hooks the network
 * channel, the knockback and ballistics listeners and the entity attributes, and builds the orion
 * command tree under belnerix. Each command that takes a target returns 0 unless the target is an
 * OrionEntity. The egg's supplier reads ORION lazily, so it works only after the entity register
 * has been added to the bus.
 */
package dev.belnerix.orion;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.belnerix.commands.CommandPolicy;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class OrionModule {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");
    public static final RegistryObject<EntityType<OrionEntity>> ORION = TYPES.register("orion", () -> EntityType.Builder.m_20704_(OrionEntity::new, MobCategory.CREATURE).m_20699_(1.2f, 4.19f).m_20702_(10).m_20717_(1).m_20712_("belnerix:orion"));
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    /**
     * The override returns 0xffffff for every layer and does not read the two colors passed to the
     * constructor.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("orion_spawn_egg", () -> new ForgeSpawnEggItem(ORION, 0x152236, 0xb8cfd8, new Item.Properties()) {
        @Override public int m_43211_(int layer) { return 0xffffff; }
    });

    public static void register(IEventBus bus) {
        // The channel message is registered first, before any listener that could send an event.
        OrionNetwork.init();
        MinecraftForge.EVENT_BUS.addListener(OrionKnockback::apply);
        MinecraftForge.EVENT_BUS.addListener(OrionBallistics::tick);
        MinecraftForge.EVENT_BUS.addListener(OrionBallistics::unload);
        MinecraftForge.EVENT_BUS.addListener(OrionBallistics::stop);
        MinecraftForge.EVENT_BUS.addListener(OrionBallistics::tracking);
        TYPES.register(bus);
        // The attribute listener is on the mod bus and reads ORION.get() only when that event
        // fires.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ORION.get(), OrionEntity.attributes().m_22265_()));
        ITEMS.register(bus);
        MinecraftForge.EVENT_BUS.addListener(OrionModule::commands);
    }

    private static void commands(RegisterCommandsEvent event) {
        // Every subcommand inherits the m_6761_(2) requirement set on this root.
        var root = Commands.m_82127_("orion").requires(source -> source.m_6761_(2));
        root.then(Commands.m_82127_("clips").executes(ctx -> {
            // Lists each clip in OrionAnimations.ORIGINAL with its length in seconds, one per
            // line.
            ctx.getSource().m_288197_(() -> Component.m_237113_(String.join("\n", OrionAnimations.ORIGINAL.stream()
                    .map(x -> x.name() + " (" + x.seconds() + " s)").toList())), false);
            return 7;
        }));
        root.then(Commands.m_82127_("play").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                .then(Commands.m_82129_("clip", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(OrionAnimations.ORIGINAL.stream().map(OrionAnimations.Clip::name), builder))
                        .then(Commands.m_82129_("loop", BoolArgumentType.bool()).executes(ctx -> {
                            var e = EntityArgument.m_91452_(ctx, "target");
                            // Succeeds only when play accepts the clip name and loop flag.
                            return e instanceof OrionEntity o && o.play(StringArgumentType.getString(ctx, "clip"), BoolArgumentType.getBool(ctx, "loop")) ? 1 : 0;
                        })))));
        root.then(Commands.m_82127_("neutral").then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(ctx -> {
            var e = EntityArgument.m_91452_(ctx, "target");
            // Navigation is stopped before the boss goes back to automatic control.
            if (e instanceof OrionEntity o) { o.m_21573_().m_26573_(); o.automatic(); return 1; }
            return 0;
        })));
        root.then(Commands.m_82127_("move").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                .then(Commands.m_82129_("position", Vec3Argument.m_120841_()).executes(ctx -> {
                    var e = EntityArgument.m_91452_(ctx, "target");
                    // Automatic control is set first, and the command reports 1 only when m_26519_
                    // returns true for the given position.
                    if (e instanceof OrionEntity o) { Vec3 p = Vec3Argument.m_120844_(ctx, "position"); o.automatic(); return o.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, 1) ? 1 : 0; }
                    return 0;
                }))));
        root.then(Commands.m_82127_("status").then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(ctx -> {
            var e = EntityArgument.m_91452_(ctx, "target");
            if (e instanceof OrionEntity o) { ctx.getSource().m_288197_(() -> Component.m_237113_(o.m_20148_() + " | " + o.currentAnimation() + " | " + o.animationSeconds() + " s | manual=" + o.manualAnimation()), false); return 1; }
            return 0;
        })));
        root.then(Commands.m_82127_("combat").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                .then(Commands.m_82129_("victim", EntityArgument.m_91449_()).executes(ctx -> {
                    var e = EntityArgument.m_91452_(ctx, "target");
                    // The victim must be a LivingEntity, and automatic control is restored before
                    // combat is forced onto it.
                    if (e instanceof OrionEntity o && EntityArgument.m_91452_(ctx, "victim") instanceof LivingEntity v) { o.automatic(); o.combat.forceTarget(v); return 1; }
                    return 0;
                }))));
        root.then(Commands.m_82127_("skill").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                .then(Commands.m_82129_("skill", StringArgumentType.word()).suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(new String[]{"QUICK", "CHARGED", "VOLLEY"}, builder))
                        .executes(ctx -> {
                            var e = EntityArgument.m_91452_(ctx, "target");
                            if (e instanceof OrionEntity o) {
                                // valueOf throws IllegalArgumentException for any name that does
                                // not match a Skill constant exactly, and that case returns 0.
                                try { o.combat.forceSkill(OrionTuning.Skill.valueOf(StringArgumentType.getString(ctx, "skill"))); return 1; }
                                catch (IllegalArgumentException x) { return 0; }
                            }
                            return 0;
                        }))));
        root.then(Commands.m_82127_("reset").then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(ctx -> {
            var e = EntityArgument.m_91452_(ctx, "target");
            if (e instanceof OrionEntity o) { o.combat.reset(); return 1; }
            return 0;
        })));
        root.then(Commands.m_82127_("intro").then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(ctx -> {
            var e = EntityArgument.m_91452_(ctx, "target");
            // The intro runs only when the combat arena is configured.
            if (e instanceof OrionEntity o && o.combat.arena.configured) { o.automatic(); o.combat.beginIntro(); return 1; }
            return 0;
        })));
        root.then(Commands.m_82127_("battle_status").then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(ctx -> {
            var e = EntityArgument.m_91452_(ctx, "target");
            // Prints combat.status() as one text message.
            if (e instanceof OrionEntity o) { ctx.getSource().m_288197_(() -> Component.m_237113_(o.combat.status()), false); return 1; }
            return 0;
        })));
        // The whole tree is registered under the belnerix root through CommandPolicy.
        CommandPolicy.register(event, Commands.m_82127_("belnerix").then(root));
    }

    private OrionModule() {}
}
