/*
 * Bridges Forge server events to PeireneTrials and holds no state of its own; every handler is
 * static and registered through the class annotation. The END phase of each server tick advances
 * trials, and server start and stop call recover and shutdown. Login and respawn both call
 * PeireneTrials.login, while logout, dimension change or a player death ends that player's trial.
 * Three damage hooks cancel harm to pegasi whose isTrial() is true and to players
 * PeireneTrials.protectedPlayer accepts, unless the source carries the f_268738_ tag. Mount and
 * interaction hooks limit a trial pegasus to the player whose m_20148_ equals its m_21805_.
 */
package dev.belnerix.pegasus.trial;

import dev.belnerix.pegasus.PegasusEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Forge event hooks that drive {@link PeireneTrials} and shield trial pegasi and players. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class PeireneEvents {
    /**
     * Never instantiated; only the static handlers are used.
     */
    private PeireneEvents() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases each tick, so filtering on END runs
        // PeireneTrials.tick exactly once per tick.
        if (event.phase == TickEvent.Phase.END) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // The guard skips the tick when the lifecycle hooks report no current server.
            if (server != null) PeireneTrials.tick(server);
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        PeireneTrials.recover(event.getServer());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        PeireneTrials.shutdown(event.getServer());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match skips any non-ServerPlayer entity, so PeireneTrials only ever sees
        // server-side players.
        if (event.getEntity() instanceof ServerPlayer player) PeireneTrials.login(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn is treated like a fresh login, so whatever PeireneTrials.login prepares is
        // redone for the new player entity.
        if (event.getEntity() instanceof ServerPlayer player) PeireneTrials.login(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logging out ends the trial with the same false flag and "failed" reason that death
            // uses.
            PeireneTrials.end(player.f_8924_, player.m_20148_(),
                    false, "failed");
        }
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change ends the trial under the separate reason "illegal" rather than
            // "failed".
            PeireneTrials.end(player.f_8924_, player.m_20148_(),
                    false, "illegal");
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // LivingDeathEvent fires for every living entity, but only a ServerPlayer death ends a
        // trial here; a dying trial pegasus does not.
        if (event.getEntity() instanceof ServerPlayer player) {
            PeireneTrials.end(player.f_8924_, player.m_20148_(),
                    false, "failed");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // The same test runs on the attack, hurt and damage events, and HIGHEST priority cancels
        // before normal listeners see the event. Example: a hit on a trial pegasus from a source
        // without the tag is cancelled at each stage, while a tagged source passes all three
        // unchanged.
        if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && ((event.getEntity() instanceof PegasusEntity pegasus
                && pegasus.isTrial())
                || (event.getEntity() instanceof ServerPlayer player
                && PeireneTrials.protectedPlayer(player)))) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        // Second of the three identical damage checks.
        if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && ((event.getEntity() instanceof PegasusEntity pegasus
                && pegasus.isTrial())
                || (event.getEntity() instanceof ServerPlayer player
                && PeireneTrials.protectedPlayer(player)))) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingDamageEvent event) {
        // Third of the three identical damage checks.
        if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && ((event.getEntity() instanceof PegasusEntity pegasus
                && pegasus.isTrial())
                || (event.getEntity() instanceof ServerPlayer player
                && PeireneTrials.protectedPlayer(player)))) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mount(EntityMountEvent event) {
        // Dismounting, where isMounting() is false, is never blocked.
        if (event.isMounting()
                && event.getEntityBeingMounted() instanceof PegasusEntity pegasus) {
            // A non-trial pegasus is always mountable. A trial pegasus needs the mounting entity's
            // m_20148_ to equal its m_21805_, plus either the level's f_46443_ flag or
            // PeireneTrials.valid accepting it.
            boolean allowed = !pegasus.isTrial()
                    || (event.getEntityMounting().m_20148_().equals(pegasus.m_21805_())
                    && (pegasus.m_9236_().f_46443_ || PeireneTrials.valid(pegasus)));
            if (!allowed) event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Forge fires EntityInteract and EntityInteractSpecific separately, so both hooks funnel
        // into protect to apply one rule.
        protect(event, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        protect(event, event.getTarget());
    }

    private static void protect(PlayerInteractEvent event, Entity entity) {
        if (entity instanceof PegasusEntity pegasus && pegasus.isTrial()) {
            // The owner passes only with a stack whose m_41619_ is true or that m_150930_ matches
            // the trial saddle; any other item, or any other player, is refused.
            boolean ownerEquipment = event.getEntity().m_20148_().equals(pegasus.m_21805_())
                    && (event.getItemStack().m_41619_() || event.getItemStack()
                    .m_150930_(PeireneModule.SADDLE.get()));
            if (!ownerEquipment) {
                // Besides cancelling, FAIL is set as the cancellation result on whichever of the
                // two interaction subtypes arrived.
                event.setCanceled(true);
                if (event instanceof PlayerInteractEvent.EntityInteract specific) {
                    specific.setCancellationResult(InteractionResult.FAIL);
                }
                if (event instanceof PlayerInteractEvent.EntityInteractSpecific specific) {
                    specific.setCancellationResult(InteractionResult.FAIL);
                }
            }
        }
    }
}
