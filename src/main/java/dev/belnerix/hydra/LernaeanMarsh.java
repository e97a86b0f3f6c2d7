/*
 * Tracks a stacking marsh affliction on living entities in a sub-compound of their persistent
 * data, which holds the layer count, the tick counters (dot, erosion, auto, temporary, hebeTicks),
 * a damage credit and flags. infect, infectEx, deepen, addTemporaryLayer and venom add layers, and
 * purify, credit and clear remove them. The server tick handler advances the counters: permanent
 * layers grow every 200 ticks, and every 20 ticks a damage-over-time strike lands. The chalice or
 * a recent drink caps layers at 2 and purges one every 100 ticks. Heals are scaled down by layers,
 * and state changes go through sync to the player's client and to MarshDisplay.
 */
package dev.belnerix.hydra;

import dev.belnerix.ModItems;
import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.OwnedAfflictions;
import dev.belnerix.heracles.HealingRequests;
import dev.belnerix.orpheus.LyrePower;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class LernaeanMarsh {
    /**
     * The presence of this sub-compound is also what the tick handler and MarshDisplay test before
     * doing any work.
     */
    public static final String KEY = "belnerix:lernaean_marsh";
    /**
     * VENOM tags a direct hit and TOXIN the periodic tick damage; isVenom treats both as one
     * family.
     */
    public static final ResourceKey<DamageType> VENOM = key("hydra_venom");
    public static final ResourceKey<DamageType> TOXIN = key("hydra_toxin");
    public static final int MAX_LAYERS = 5;
    /**
     * Default ceiling for temporary layers; a caller can request a higher one, up to MAX_LAYERS.
     */
    public static final int TEMPORARY_MAX_LAYERS = 3;
    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", name));
    }

    /**
     * Creates the empty sub-compound on first access, so writes to the returned tag land in
     * persistent data; layers and exPersistent read without creating it, so querying alone does
     * not make the tick handler start processing an entity.
     */
    public static CompoundTag data(LivingEntity e) {
        CompoundTag root = e.getPersistentData();
        if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
        return root.m_128469_(KEY);
    }

    /**
     * Clamped, so a stored 7 reads as 5 and a missing or negative value reads as 0.
     */
    public static int layers(LivingEntity e) {
        return Mth.m_14045_(e.getPersistentData().m_128469_(KEY).m_128451_("layers"), 0, MAX_LAYERS);
    }

    /**
     * Independent of the layer count: every permanent layer waits 200 ticks before the next one
     * grows.
     */
    public static int erosionTicks(int layers) { return 200; }

    /**
     * Five or more layers fall to the default and block healing entirely; at 3 layers a heal keeps
     * 30%.
     */
    public static float healingMultiplier(int layers) {
        return switch (layers) { case 0 -> 1F; case 1 -> .7F; case 2 -> .5F; case 3 -> .3F; case 4 -> .1F; default -> 0F; };
    }

    /**
     * The larger of 5% of max health per layer and a flat 2 per layer: max 20 at 3 layers gives
     * max(3, 6) = 6, and max 100 gives max(15, 6) = 15.
     */
    public static float damage(float max, int layers) { return Math.max(max * .05F * layers, 2F * layers); }
    public static boolean isVenom(DamageSource source) { return source.m_276093_(VENOM) || source.m_276093_(TOXIN); }
    /**
     * Lets handlers recognise marsh damage by its class; ex is fixed at construction and is true
     * only for tick damage against an ExPersistent target.
     */
    private static final class MarshSource extends DamageSource {
        final boolean ex;
        MarshSource(LivingEntity target, LivingEntity owner, boolean dot) {
            super(target.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(dot ? TOXIN : VENOM), owner);
            this.ex = dot && exPersistent(target);
        }
    }
    public static DamageSource source(LivingEntity target, LivingEntity owner, boolean dot) {
        return new MarshSource(target, owner, dot);
    }
    public static boolean isMarshDamage(DamageSource source) {
        return source instanceof MarshSource;
    }
    public static boolean isExMarshDamage(DamageSource source) {
        return source instanceof MarshSource marsh && marsh.ex;
    }
    public static boolean exPersistent(LivingEntity e) { return e.getPersistentData().m_128469_(KEY).m_128471_("ExPersistent"); }
    /**
     * Acts only on a living, server-side entity that ExAfflictions.forcing accepts. It starts one
     * layer with fresh counters if none exist, otherwise keeps the current layers, drops any
     * temporary timer so the layers become permanent, and sets ExPersistent, which makes clear and
     * purify refuse while the entity lives without shared protection.
     */
    public static boolean infectEx(LivingEntity e) {
        if (!ExAfflictions.forcing(e) || !e.m_6084_() || e.m_9236_().f_46443_) return false;
        if (layers(e) <= 0) {
            CompoundTag d = data(e);
            d.m_128405_("layers", 1); d.m_128405_("dot", 0); d.m_128405_("erosion", 0);
            d.m_128405_("auto", 0); d.m_128350_("credit", 0F);
        }
        data(e).m_128473_("temporary");
        data(e).m_128379_("ExPersistent", true);
        sync(e, 0);
        return true;
    }

    /**
     * Checks slots 0 to 35 (main inventory and hotbar), then the offhand item.
     */
    public static boolean trueCup(Player p) {
        Inventory inv = p.m_150109_();
        for (int i = 0; i < 36; i++) if (inv.m_8020_(i).m_150930_(ModItems.HEBE_CHALICE.get())) return true;
        return p.m_21206_().m_150930_(ModItems.HEBE_CHALICE.get());
    }

    /**
     * Suppression applies only to players without ExPersistent who carry the chalice or have
     * hebeTicks left from drank.
     */
    public static boolean suppressed(LivingEntity e) {
        return !exPersistent(e) && e instanceof Player p && (trueCup(p) || data(e).m_128451_("hebeTicks") > 0);
    }

    /**
     * Forced entities need only be server-side, alive and not removed; all others must also pass
     * HydraCombat.valid, not be a hydra or a lyre-protected player, and be allowed the marsh
     * effect by OwnedAfflictions.
     */
    public static boolean eligible(LivingEntity e) {
        if (ExAfflictions.forcing(e))
            return !e.m_9236_().f_46443_ && e.m_6084_() && !e.m_213877_();
        return !e.m_9236_().f_46443_ && HydraCombat.valid(e) && !(e instanceof HydraEntity)
                && !(e instanceof Player p && LyrePower.protectedNow(p))
                && OwnedAfflictions.allows(e, HydraModule.MARSH.get());
    }

    /**
     * Only starts an infection, so it returns false on an entity that already has layers, and
     * repeated venom hits never stack.
     */
    public static boolean infect(LivingEntity e) {
        if (!eligible(e) || layers(e) > 0) return false;
        CompoundTag d = data(e);
        d.m_128405_("layers", 1); d.m_128405_("dot", 0); d.m_128405_("erosion", 0);
        d.m_128405_("auto", 0); d.m_128350_("credit", 0F); sync(e, 0);
        return true;
    }

    /**
     * The cap is 2 under suppression, otherwise MAX_LAYERS. Removing the temporary keys turns a
     * temporary infection permanent, and resetting erosion makes the next natural growth wait a
     * full interval.
     */
    public static boolean deepen(LivingEntity e) {
        if (!eligible(e)) return false;
        int before = layers(e);
        int cap = suppressed(e) ? 2 : MAX_LAYERS;
        if (before >= cap) return false;
        if (before == 0) return infect(e);
        CompoundTag d = data(e);
        d.m_128473_("temporary"); d.m_128473_("temporaryCap");
        d.m_128405_("layers", before + 1);
        d.m_128405_("erosion", 0); sync(e, 3); return true;
    }

    public static boolean temporary(LivingEntity e) { return data(e).m_128451_("temporary") > 0; }

    public static boolean infectTemporary(LivingEntity e) {
        return addTemporaryLayer(e, true);
    }

    public static boolean addTemporaryLayer(LivingEntity e, boolean refreshAtCap) {
        return addTemporaryLayer(e, refreshAtCap, TEMPORARY_MAX_LAYERS);
    }

    /**
     * Refuses when permanent layers exist. The cap is 2 under suppression; otherwise it is the
     * largest of 3, the request clamped to 5, and the cap stored by earlier calls, so it never
     * shrinks during one temporary infection: a request of 4 against a stored 3 gives 4.
     */
    public static boolean addTemporaryLayer(LivingEntity e, boolean refreshAtCap, int requestedCap) {
        if (!eligible(e)) return false;
        int before = layers(e);
        if (before > 0 && !temporary(e)) return false;
        int cap = suppressed(e) ? 2 : Math.max(TEMPORARY_MAX_LAYERS, Math.max(
                Math.min(MAX_LAYERS, requestedCap), data(e).m_128451_("temporaryCap")));
        // At the cap with refreshAtCap set, the layer count stays, but the timer and erosion below
        // are still refreshed.
        if (before >= cap && !refreshAtCap) return false;
        CompoundTag d = data(e);
        if (before == 0) {
            d.m_128405_("dot", 0); d.m_128405_("auto", 0); d.m_128350_("credit", 0F);
        }
        d.m_128405_("layers", Math.min(cap, before + 1));
        d.m_128405_("temporaryCap", cap);
        // The timer is 600 ticks once layers reach MAX_LAYERS, otherwise 160. Taking the max keeps
        // a longer remaining timer, so 100 left at 2 layers becomes 160.
        d.m_128405_("temporary", Math.max(d.m_128451_("temporary"),
                d.m_128451_("layers") == MAX_LAYERS ? 600 : 160));
        d.m_128405_("erosion", 0);
        sync(e, 0);
        return true;
    }

    /**
     * Zeroes the target's hurt cooldown so marsh damage lands right after another hit, and in
     * finally restores the larger of the old and new values so the hit cannot shorten an existing
     * cooldown. Hydras are only hit when ExPersistent. Tick damage uses damage(); a direct hit
     * deals 10% of max health.
     */
    public static boolean strike(LivingEntity target, LivingEntity owner, boolean dot) {
        if (target.m_9236_().f_46443_ || !target.m_6084_()) return false;
        if (target instanceof HydraEntity && !exPersistent(target)) return false;
        int cooldown = target.f_19802_;
        target.f_19802_ = 0;
        try {
            return target.m_6469_(source(target, owner, dot), dot ? damage(target.m_21233_(), layers(target)) : target.m_21233_() * .1F);
        } finally { target.f_19802_ = Math.max(cooldown, target.f_19802_); }
    }

    /**
     * Infection follows only a hit that landed on a target that survived it.
     */
    public static boolean venom(LivingEntity target, HydraEntity owner) {
        boolean hit = strike(target, owner, false);
        if (hit && target.m_6084_()) infect(target);
        return hit;
    }

    /**
     * 3600 ticks of suppression, counted down one per tick in the tick handler.
     */
    public static void drank(ServerPlayer p) { data(p).m_128405_("hebeTicks", 3_600); sync(p, 0); }

    /**
     * Refused on a living ExPersistent entity without shared protection. Layers stop at 0, and
     * reaching 0 wipes temporary state and counters but keeps hebeTicks. reason goes to sync:
     * credit passes 1 and suppression passes 2.
     */
    public static boolean purify(LivingEntity e, int amount, int reason) {
        if (exPersistent(e) && e.m_6084_() && !ExProtectionRules.hasSharedProtection(e)) return false;
        CompoundTag d = data(e); int before = d.m_128451_("layers");
        if (before <= 0 || amount <= 0) return false;
        int after = Math.max(0, before - amount);
        d.m_128405_("layers", after); d.m_128405_("erosion", 0);
        if (after == 0) {
            d.m_128473_("temporary"); d.m_128473_("temporaryCap");
            d.m_128405_("dot", 0); d.m_128405_("auto", 0); d.m_128350_("credit", 0F);
        }
        sync(e, reason); return true;
    }

    /**
     * An afflicted player's damage to a hydra, dealt in person or by the player's own projectile,
     * accumulates; each 20% of the hydra's max health purges one layer. With max 500 the threshold
     * is 100, so a credit of 30 plus a loss of 180 gives 210, removes two layers and leaves 10.
     */
    public static void credit(HydraEntity target, DamageSource source, float actualLoss) {
        if (!(source.m_7639_() instanceof ServerPlayer p) || actualLoss <= 0 || !Float.isFinite(actualLoss) || layers(p) == 0) return;
        Entity direct = source.m_7640_();
        // Hits delivered by another living entity, or by a projectile someone else owns, earn no
        // credit.
        if (direct instanceof LivingEntity && direct != p) return;
        if (direct instanceof Projectile shot && shot.m_19749_() != p) return;
        CompoundTag d = data(p); float threshold = target.m_21233_() * .2F;
        float credit = d.m_128457_("credit") + actualLoss;
        // The small epsilon lets a credit that falls a rounding error short of the threshold still
        // count.
        while (credit + .00001 >= threshold && layers(p) > 0) { credit -= threshold; purify(p, 1, 1); }
        // Leftover credit is discarded once no layers remain.
        d.m_128350_("credit", layers(p) > 0 ? Math.max(0F, credit) : 0F); sync(p, 0);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().f_46443_ || !e.getPersistentData().m_128441_(KEY)) return;
        CompoundTag d = data(e);
        // Shared protection wipes everything, including ExPersistent; a dead entity is cleared.
        if (ExProtectionRules.hasSharedProtection(e)) { clearForImmunity(e); return; }
        if (!e.m_6084_()) { if (layers(e) > 0) clear(e); return; }
        boolean protectedCup = suppressed(e);
        // The value read before the decrement lets the uninfected branch below sync once, on the
        // tick suppression runs out.
        int hebe = d.m_128451_("hebeTicks"); if (hebe > 0) d.m_128405_("hebeTicks", hebe - 1);
        int temporary = d.m_128451_("temporary");
        // In the temporary branch there is no erosion growth, the layers stay between 1 and the
        // temporary cap, and every path returns early.
        if (temporary > 0) {
            d.m_128405_("temporary", temporary - 1); d.m_128405_("erosion", 0);
            d.m_128405_("layers", Mth.m_14045_(layers(e), 1,
                    protectedCup ? 2 : Math.max(TEMPORARY_MAX_LAYERS, Math.min(MAX_LAYERS, d.m_128451_("temporaryCap")))));
            if (protectedCup) {
                int auto = d.m_128451_("auto") + 1; d.m_128405_("auto", auto);
                // Under suppression, every 100 ticks one layer is purged.
                if (auto >= 100) {
                    d.m_128405_("auto", 0); purify(e, 1, 2);
                    if (layers(e) <= 0) { MarshDisplay.reconcile(e); return; }
                }
            } else d.m_128405_("auto", 0);
            int dot = d.m_128451_("dot") + 1; d.m_128405_("dot", dot);
            if (dot >= 20) { d.m_128405_("dot", 0); strike(e, null, true); if (!e.m_6084_()) clear(e); }
            // A timer read as 1 reaches zero on this tick, which ends the infection.
            if (temporary == 1) { clear(e); MarshDisplay.reconcile(e); return; }
            // Syncing every 10 ticks keeps the client close without sending on every tick; the
            // display is reconciled on every tick.
            if (e.f_19797_ % 10 == 0) sync(e, 0); MarshDisplay.reconcile(e); return;
        }
        if (layers(e) <= 0) { if (hebe == 1) sync(e, 0); return; }
        // Excess over the suppression cap goes at once: 5 layers when the chalice is picked up
        // purge 3, leaving 2.
        if (protectedCup && layers(e) > 2) purify(e, layers(e) - 2, 2);
        if (protectedCup) {
            int auto = d.m_128451_("auto") + 1; d.m_128405_("auto", auto);
            if (auto >= 100) { d.m_128405_("auto", 0); purify(e, 1, 2); }
        } else d.m_128405_("auto", 0);
        if (layers(e) <= 0) return;
        // Every 200 ticks adds one layer, up to the cap; MarshDisplay derives the shown countdown
        // from this counter.
        int erosion = d.m_128451_("erosion") + 1;
        if (erosion >= erosionTicks(layers(e))) {
            erosion = 0; d.m_128405_("erosion", 0);
            d.m_128405_("layers", Math.min(protectedCup ? 2 : MAX_LAYERS, layers(e) + 1));
            sync(e, 3);
        }
        d.m_128405_("erosion", erosion);
        int dot = d.m_128451_("dot") + 1; d.m_128405_("dot", dot);
        // Periodic strikes have no owner; a strike that kills clears the state.
        if (dot >= 20) { d.m_128405_("dot", 0); strike(e, null, true); if (!e.m_6084_()) clear(e); }
        if (e.f_19797_ % 10 == 0) sync(e, 0);
        MarshDisplay.reconcile(e);
    }

    /**
     * Runs after other heal handlers and passes HealingRequests the multiplier for the current
     * layers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void heal(LivingHealEvent event) {
        int n = layers(event.getEntity()); if (n > 0 && !event.getEntity().m_9236_().f_46443_)
            HealingRequests.suppress(event, healingMultiplier(n));
    }

    /**
     * Removing ExPersistent first lets clear get past its guard.
     */
    public static void clearForImmunity(LivingEntity e) {
        data(e).m_128473_("ExPersistent");
        clear(e);
    }

    /**
     * Blocked on a living ExPersistent entity without shared protection; hebeTicks is kept (never
     * negative) so suppression outlasts the cure.
     */
    public static void clear(LivingEntity e) {
        if (exPersistent(e) && e.m_6084_()
                && !ExProtectionRules.hasSharedProtection(e)) return;
        CompoundTag d = data(e); d.m_128473_("ExPersistent");
        int remaining = d.m_128451_("hebeTicks");
        d.m_128473_("temporary"); d.m_128473_("temporaryCap");
        d.m_128405_("layers", 0); d.m_128405_("dot", 0); d.m_128405_("erosion", 0);
        d.m_128405_("auto", 0); d.m_128350_("credit", 0F);
        d.m_128405_("hebeTicks", Math.max(0, remaining));
        sync(e, 0);
    }
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the old player's compound to the new player; after a death the affliction is
        // wiped, but hebeTicks survives.
        CompoundTag old = event.getOriginal().getPersistentData().m_128469_(KEY).m_6426_();
        event.getEntity().getPersistentData().m_128365_(KEY, old);
        if (event.isWasDeath()) clearForImmunity(event.getEntity());
    }
    /**
     * Login, respawn and dimension change each resend the full state to the client.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { sync(e.getEntity(), 0); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { sync(e.getEntity(), 0); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { sync(e.getEntity(), 0); }
    private static void sync(LivingEntity e, int reason) {
        // Only server players get the network message, carrying the reason code; the display is
        // reconciled for every entity.
        if (e instanceof ServerPlayer p) HydraNetwork.marsh(p, data(e), reason);
        MarshDisplay.reconcile(e);
    }
    private LernaeanMarsh() {}
}
