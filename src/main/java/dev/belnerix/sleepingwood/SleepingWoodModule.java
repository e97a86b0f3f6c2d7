/*
 * Guards the Orion boss and lets players and operators drive the Sleeping Wood encounter. Natural
 * and chunk-generation spawns of Orion are cancelled, and every damage stage is cancelled while
 * the boss's encounter reports it protected. Two commands are registered: one sends a player's
 * invitation answer to an Orion or Coeus encounter, and the other places the four-part site by
 * hand. Manual placement checks templates, height limits and loaded chunks before it changes any
 * block, then records the site in the level's SleepingWoodEncounters, which both placement and
 * spawning use.
 */
package dev.belnerix.sleepingwood;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.protection.SharedGuard;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class SleepingWoodModule {
    /**
     * Registers SleepingWoodConfig.SPEC as a server config stored under the given file name.
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER,
                SleepingWoodConfig.SPEC, "belnerix-sleeping-wood.toml");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void natural(MobSpawnEvent.FinalizeSpawn event) {
        // Only the natural and chunk-generation spawn types are blocked, so Orion can still appear
        // through any other spawn route.
        if (event.getEntity() instanceof OrionEntity &&
                (event.getSpawnType() == MobSpawnType.NATURAL || event.getSpawnType() == MobSpawnType.CHUNK_GENERATION))
            event.setSpawnCancelled(true);
    }

    private static boolean protectedEntity(Entity entity) {
        // True only for an Orion whose encounter reports protection right now and which
        // SharedGuard.admin does not flag; every other entity, Coeus included, is never protected
        // here.
        return entity instanceof OrionEntity orion && orion.encounter.protectedNow() && !SharedGuard.admin(orion);
    }

    /**
     * The attack, hurt, damage and death handlers share one test and run at highest priority, so a
     * protected Orion is shielded at each stage even if an earlier stage was let through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (protectedEntity(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        if (protectedEntity(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingDamageEvent event) {
        if (protectedEntity(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        // Cancelling death as well keeps a protected Orion alive even when its health has already
        // run out.
        if (protectedEntity(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds "encounter <boss> <invitation> accept|decline"; both branches read the same two
        // UUID arguments and differ only in the flag passed to choose.
        var choice = Commands.m_82127_("encounter").then(Commands.m_82129_("boss", UuidArgument.m_113850_())
                .then(Commands.m_82129_("invitation", UuidArgument.m_113850_())
                        .then(Commands.m_82127_("accept").executes(context -> choose(context.getSource().m_81375_(),
                                UuidArgument.m_113853_(context, "boss"), UuidArgument.m_113853_(context, "invitation"), true)))
                        .then(Commands.m_82127_("decline").executes(context -> choose(context.getSource().m_81375_(),
                                UuidArgument.m_113853_(context, "boss"), UuidArgument.m_113853_(context, "invitation"), false)))));
        // Builds "sleeping_wood place <origin> <rotation>", open only to sources that pass the
        // requirement check with 2; the rotation suggestions list the four Rotation constant
        // names.
        var place = Commands.m_82127_("sleeping_wood").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("place").then(Commands.m_82129_("origin", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("rotation", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(
                                        new String[]{"NONE", "CLOCKWISE_90", "CLOCKWISE_180", "COUNTERCLOCKWISE_90"}, builder))
                                .executes(context -> {
                                    Rotation rotation;
                                    try {
                                        // Rotation.valueOf needs the exact constant name, so input
                                        // such as "clockwise_90" throws and the command returns 0
                                        // without a message.
                                        rotation = Rotation.valueOf(StringArgumentType.getString(context, "rotation"));
                                    } catch (IllegalArgumentException bad) {
                                        return 0;
                                    }
                                    // The command result is 1 when the site was placed and 0 when
                                    // any check in place fails.
                                    return place(context.getSource().m_81372_(), new SleepingWoodAnchors(BlockPosArgument.m_118242_(context, "origin"), rotation)) ? 1 : 0;
                                }))));
        event.getDispatcher().register(Commands.m_82127_("belnerix").then(choice).then(place));
    }

    /**
     * Any failure returns 0 and tells the player the choice expired: no entity with that UUID in
     * the player's level, an entity that is neither Orion nor Coeus, or a choice the encounter
     * rejects.
     */
    private static int choose(ServerPlayer player, UUID boss, UUID token, boolean accept) {
        var entity = player.m_284548_().m_8791_(boss);
        // Orion is tried first, then Coeus; an entity of either type whose encounter rejects the
        // token falls through to the expiry message.
        if (entity instanceof OrionEntity orion && orion.encounter.choose(player, token, accept)) return 1;
        if (entity instanceof CoeusEntity coeus && coeus.encounter.choose(player, token, accept)) return 1;
        player.m_213846_(Component.m_237115_("dialogue.belnerix.orion.expired"));
        return 0;
    }

    /**
     * Returns false without changing the world if a site is already registered at the origin, a
     * template is missing, the combined box leaves the level's height range, or a chunk under the
     * box is not loaded.
     */
    public static boolean place(ServerLevel level, SleepingWoodAnchors anchors) {
        if (SleepingWoodEncounters.get(level).site(anchors.origin()) != null) return false;
        BoundingBox bounds = null;
        // The first pass only looks up templates and measures them, so a single missing template
        // aborts before any block is placed and a site is never half built.
        for (var module : SleepingWoodPiece.MODULES) {
            var template = level.m_215082_().m_230407_(module.id());
            if (template.isEmpty()) return false;
            var origin = anchors.block(module.offset().m_123341_(), module.offset().m_123342_(), module.offset().m_123343_());
            var box = template.get().m_74633_(SleepingWoodPiece.settings(anchors.rotation()), origin);
            // Each module's rotated box is merged into one box that covers the whole site.
            bounds = bounds == null ? box : BoundingBox.m_162388_(List.of(bounds, box)).orElseThrow();
        }
        // Chunk coordinates come from block coordinates shifted right by 4; for example, x from
        // -40 to 10 covers chunks -3 to 0.
        if (bounds == null || bounds.m_162396_() < level.m_141937_() || bounds.m_162400_() >= level.m_151558_()) return false;
        // every chunk under the site must already be loaded
        for (int x = bounds.m_162395_() >> 4; x <= bounds.m_162399_() >> 4; x++)
            for (int z = bounds.m_162398_() >> 4; z <= bounds.m_162401_() >> 4; z++)
                if (level.m_7726_().m_7131_(x, z) == null) return false;
        // The second pass places each module with the same settings that measured it, after
        // clearing stray vegetation across its whole footprint.
        for (var module : SleepingWoodPiece.MODULES) {
            var template = level.m_215082_().m_230359_(module.id());
            var origin = anchors.block(module.offset().m_123341_(), module.offset().m_123342_(), module.offset().m_123343_());
            SleepingWoodVegetation.beforePlacement(level, template, origin, SleepingWoodPiece.settings(anchors.rotation()), null);
            template.m_230328_(level, origin, origin, SleepingWoodPiece.settings(anchors.rotation()), level.f_46441_, 2);
        }
        // The site is registered only after every module is in place, and spawnReady then runs
        // against the updated registry.
        SleepingWoodEncounters.get(level).register(anchors, bounds);
        SleepingWoodEncounters.get(level).spawnReady(level);
        return true;
    }

    private SleepingWoodModule() {
    }
}
