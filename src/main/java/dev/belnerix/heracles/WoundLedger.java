/*
 * Keeps a saved, per-server ledger of "wound that cannot heal" afflictions, one entry per target
 * keyed by its UUID. It tracks the healing each target tried to receive during a fixed window and
 * later deals that amount back as damage. Arrow hits reach apply, which records the entry and
 * shows a visual effect. Heal attempts feed record, which adds temporary marsh layers and, for
 * titan wounds, settles early in threshold-sized chunks. A lowest-priority living tick expires
 * finished wounds, settling the rest, and keeps the visual effect's duration matched to the
 * ledger; death, death clones and shared protection drop entries with nothing settled.
 */
package dev.belnerix.heracles;

import dev.belnerix.ModEffects;
import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.OwnedAfflictions;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.hebe.HebeEffectState;
import dev.belnerix.hydra.HydraNetwork;
import dev.belnerix.hydra.LernaeanMarsh;
import dev.belnerix.hydra.MarshDisplay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class WoundLedger extends SavedData {
    public static final int DURATION = 600;
    public static final int STACK_INTERVAL = 60;
    /**
     * Ticks between marsh layers: titan 2 gives 30, titan 1 gives 40, and anything else gives the
     * 60-tick default.
     */
    private static int stackInterval(int titan) { return titan == 2 ? 30 : titan == 1 ? 40 : STACK_INTERVAL; }
    private static final Logger LOG = LoggerFactory.getLogger("belnerix/Heracles");

    /**
     * Mutable state of one wound. All times are server overworld-clock ticks, end is exclusive,
     * and titan is clamped to 0..2.
     */
    private static final class Entry {
        UUID target;
        UUID owner;
        UUID shot;
        String dimension;
        long first;
        long end;
        long lastStack;
        double attempted;
        int titan;
        /**
         * Set only while settle runs from record, so a nested record for the same entry cannot
         * start a second early settlement.
         */
        boolean settling;
    }

    /** Read-only view of a persistent entry. */
    public record Snapshot(
            UUID target, UUID owner, UUID shot, String dimension,
            long first, long end, long lastStack, double attempted) {}

    /** Receipt left by a wound settlement. */
    public record Settlement(
            UUID target, UUID owner, long at, double raw,
            float healthLost, float absorptionSpent, boolean accepted) {}

    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * Weak keys let receipts go when their entity is no longer referenced, so nothing needs to
     * remove them.
     */
    private static final Map<LivingEntity, Settlement> LAST = new WeakHashMap<>();
    /**
     * Process-wide counters that are never persisted; they count wounds applied, heal requests
     * recorded, expiries and marsh layers added.
     */
    public static long applied;
    public static long requests;
    public static long settled;
    public static long stacked;

    /**
     * The ledger is stored once per server under a single saved-data name, so wounds follow the
     * entity across dimensions.
     */
    public static WoundLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                WoundLedger::load, WoundLedger::new, "belnerix_heracles_wounds");
    }

    /**
     * Reads the clock from the server's overworld rather than the entity's level, so first, end
     * and lastStack stay comparable after a dimension change.
     */
    public static long now(LivingEntity entity) {
        return entity.m_20194_().m_129783_().m_46467_();
    }

    /**
     * Returns null on the client, with no server, or when the target has no entry; the record is a
     * copy, so callers cannot change the ledger through it.
     */
    public static Snapshot snapshot(LivingEntity entity) {
        if (entity.m_9236_().f_46443_ || entity.m_20194_() == null) return null;
        Entry entry = get(entity.m_20194_()).entries.get(entity.m_20148_());
        return entry == null ? null : new Snapshot(
                entry.target, entry.owner, entry.shot, entry.dimension,
                entry.first, entry.end, entry.lastStack, entry.attempted);
    }

    public static boolean titanWound(LivingEntity e) {
        if (e.m_9236_().f_46443_ || e.m_20194_() == null) return false;
        Entry entry = get(e.m_20194_()).entries.get(e.m_20148_());
        return entry != null && entry.titan > 0;
    }
    /**
     * Records only the health actually gained since before; a loss is clamped to zero, which
     * record then ignores.
     */
    public static void actualRecovery(LivingEntity e, double before) {
        if (titanWound(e)) record(e, Math.max(0D, e.m_21223_() - before), "actual_recovery");
    }
    public static Settlement last(LivingEntity entity) { return LAST.get(entity); }

    /**
     * Refuses on the client, for arrows lacking the poison ammo or the mark, and for a dead or
     * removed target.
     */
    public static boolean hit(AbstractArrow arrow, LivingEntity target) {
        if (arrow.m_9236_().f_46443_ || !HeraclesAmmo.enabled(arrow, "heracles.poison") || !HeraclesAmmo.marked(arrow)
                || !target.m_6084_() || target.m_213877_()) return false;
        CompoundTag mark = arrow.getPersistentData().m_128469_("belnerix:heracles_arrow");
        // Only the marked shooter may wound, and never itself or an ally.
        if (!(arrow.m_19749_() instanceof LivingEntity owner) || !mark.m_128403_("Owner")
                || !owner.m_20148_().equals(mark.m_128342_("Owner"))
                || owner == target || owner.m_7307_(target)) return false;
        // Between two players, both the attacker-to-victim check and the server-wide check must
        // pass.
        if (target instanceof Player victim && owner instanceof Player attacker
                && (!attacker.m_7099_(victim) || !attacker.m_20194_().m_129799_())) return false;
        return apply(target, owner.m_20148_(), arrow.m_20148_(), HeraclesAmmo.titan(arrow));
    }

    public static boolean apply(LivingEntity target, UUID owner, UUID shot) { return apply(target, owner, shot, 0); }
    /**
     * Grants at most one wound per target; returns true only when the effect was added and the
     * entry stored.
     */
    public static boolean apply(LivingEntity target, UUID owner, UUID shot, int titan) {
        if (target.m_9236_().f_46443_ || !target.m_6084_() || target.m_213877_() || target.m_5833_()) return false;
        if (target instanceof Player p && p.m_7500_()) return false;
        if (!OwnedAfflictions.allows(target, ModEffects.WOUND_THAT_CANNOT_HEAL.get())) return false;
        // Expiring first lets a wound whose window has just ended settle and make room, because a
        // live entry makes the snapshot check below refuse.
        expire(target);
        if (!target.m_6084_() || snapshot(target) != null) return false;

        // Titan 2 runs 900 ticks and every other level runs 600, matching the end computed below
        // and the span that load checks.
        MobEffectInstance visual = new MobEffectInstance(ModEffects.WOUND_THAT_CANNOT_HEAL.get(),
                titan == 2 ? 900 : DURATION, 0, false, false, true);
        ((HebeEffectState) visual).hebe$mark();
        ((HebeEffectState) visual).hebe$fixLevel();
        // Forced targets get the effect added natively; otherwise the owned-affliction path may
        // refuse it, and then no entry is created.
        boolean added = ExAfflictions.forcing(target)
                ? ExAfflictions.forceNative(target, visual) : OwnedAfflictions.apply(target, visual);
        if (!added) return false;

        Entry entry = new Entry();
        entry.target = target.m_20148_();
        entry.owner = owner;
        entry.shot = shot;
        entry.dimension = target.m_9236_().m_46472_().m_135782_().toString();
        entry.titan = Math.max(0, Math.min(2, titan));
        entry.first = now(target);
        entry.end = entry.first + (entry.titan == 2 ? 900 : DURATION);
        // Back-dating lastStack by one interval lets the first heal stack at once: titan 0 with
        // first 1000 gives lastStack 940, and a request at 1000 passes 1000-940 >= 60.
        entry.lastStack = entry.first - stackInterval(entry.titan);
        WoundLedger ledger = get(target.m_20194_());
        ledger.entries.put(entry.target, entry);
        ledger.m_77762_();
        applied++;
        HydraNetwork.relicCue(target, 1, target.m_20191_().m_82399_(), Vec3.f_82478_,
                entry.first ^ entry.target.getLeastSignificantBits());
        trace("APPLY", target, "first=" + entry.first + " end=" + entry.end
                + " owner=" + owner + " shot=" + shot);
        return true;
    }

    /**
     * Ignores client calls, dead targets, non-positive or non-finite amounts, and targets without
     * a live entry.
     */
    public static void record(LivingEntity target, double amount, String source) {
        if (target.m_9236_().f_46443_ || !target.m_6084_() || amount <= 0 || !Double.isFinite(amount)) {
            return;
        }
        WoundLedger ledger = get(target.m_20194_());
        Entry entry = ledger.entries.get(target.m_20148_());
        if (entry == null || now(target) >= entry.end) return;

        entry.attempted += amount;
        requests++;
        // The layer is counted, and the interval restarts, only when the marsh actually accepts
        // it.
        if (now(target) - entry.lastStack >= stackInterval(entry.titan)
                && LernaeanMarsh.addTemporaryLayer(target, false)) {
            entry.lastStack = now(target);
            stacked++;
            MarshDisplay.reconcile(target);
        }
        ledger.m_77762_();
        if (entry.titan > 0 && !entry.settling) {
            // Titan wounds settle early once attempted healing reaches 10% (titan 2) or 20% (titan
            // 1) of the value read here.
            double threshold = target.m_21233_() * (entry.titan == 2 ? 0.10D : 0.20D);
            if (threshold > 0) {
                // A few ulps of slack keep a sum that lands just below the threshold through float
                // rounding from missing it.
                double tolerance = Math.ulp(threshold) * 8D;
                if (entry.attempted + tolerance >= threshold) {
                    // Only whole thresholds are settled: with threshold 4 and 9 attempted, 8 is
                    // dealt now and 1 carries over to later requests or expiry.
                    double settlement = Math.floor((entry.attempted + tolerance) / threshold) * threshold;
                    entry.attempted = Math.max(0, entry.attempted - settlement);
                    ledger.m_77762_();
                    entry.settling = true;
                    // The finally block clears the guard even if settle throws, so later requests
                    // can still settle.
                    try { settle(target, entry, settlement); } finally { entry.settling = false; }
                }
            }
        }
        trace("HEAL_REQUEST", target, "source=" + source + " amount=" + amount
                + " accumulated=" + entry.attempted + " layers=" + LernaeanMarsh.layers(target));
    }

    /**
     * Does nothing before end. At or after end it removes the entry and effect, then settles the
     * whole remaining amount unless the target is dead or removed.
     */
    public static void expire(LivingEntity target) {
        if (target.m_9236_().f_46443_ || target.m_20194_() == null) {
            return;
        }
        WoundLedger ledger = get(target.m_20194_());
        Entry entry = ledger.entries.get(target.m_20148_());
        if (entry == null || now(target) < entry.end) {
            return;
        }
        ledger.entries.remove(entry.target);
        ledger.m_77762_();
        target.m_21195_(ModEffects.WOUND_THAT_CANNOT_HEAL.get());
        settled++;
        if (!target.m_6084_() || target.m_213877_()) {
            trace("TERMINATE", target, "dead_or_removed");
            return;
        }

        settle(target, entry, entry.attempted);
    }

    /**
     * Looks the owner up among players first, then in each loaded level; a missing owner still
     * passes its UUID to the damage source.
     */
    private static void settle(LivingEntity target, Entry entry, double raw) {
        float health = target.m_21223_();
        float absorption = target.m_6103_();
        boolean accepted = false;
        if (raw > 0) {
            Entity owner = target.m_20194_().m_6846_().m_11259_(entry.owner);
            if (owner == null) {
                for (ServerLevel level : target.m_20194_().m_129785_()) {
                    owner = level.m_8791_(entry.owner);
                    if (owner != null) break;
                }
            }
            HeraclesWoundSource source = new HeraclesWoundSource(target, owner, entry.owner, raw);
            accepted = target.m_6469_(source, (float) raw);
            // Cues only when there is damage to deal (raw > 0).
            HydraNetwork.relicCue(target, 5, target.m_20191_().m_82399_(), Vec3.f_82478_,
                    entry.end ^ entry.target.getLeastSignificantBits());
        }
        // Losses are measured as before minus after and clamped at zero, so a settlement that
        // heals or is refused reports 0.
        Settlement receipt = new Settlement(entry.target, entry.owner, now(target), raw,
                Math.max(0F, health - target.m_21223_()), Math.max(0F, absorption - target.m_6103_()),
                accepted);
        LAST.put(target, receipt);
        trace("SETTLE", target, "raw=" + raw + " hp_loss=" + receipt.healthLost()
                + " absorption=" + receipt.absorptionSpent() + " accepted=" + accepted
                + " first_owner=" + entry.owner);
    }

    /**
     * Drops the entry and the visual effect without settling anything.
     */
    public static void clear(LivingEntity target) {
        if (!target.m_9236_().f_46443_ && target.m_20194_() != null) {
            WoundLedger ledger = get(target.m_20194_());
            if (ledger.entries.remove(target.m_20148_()) != null) ledger.m_77762_();
            target.m_21195_(ModEffects.WOUND_THAT_CANNOT_HEAL.get());
        }
    }

    /**
     * Rebuilds the visual effect only when its duration is more than one tick away from the
     * ledger's remaining time, which is at least 1, so the effect never runs out before expire
     * removes it.
     */
    private static void mirror(LivingEntity target, Entry entry) {
        int remaining = (int) Math.max(1, entry.end - now(target));
        MobEffect effect = ModEffects.WOUND_THAT_CANNOT_HEAL.get();
        MobEffectInstance current = OwnedEffectStorage.get(target, effect);
        if (current != null && Math.abs(current.m_19557_() - remaining) <= 1) return;
        MobEffectInstance visual = new MobEffectInstance(effect, remaining, 0, false, false, true);
        ((HebeEffectState) visual).hebe$mark(); ((HebeEffectState) visual).hebe$fixLevel();
        // Prevent a normal clear-all curative from making the authoritative ledger stale.
        visual.setCurativeItems(java.util.List.of());
        OwnedEffectStorage.replace(target, visual, false);
    }

    /**
     * Lowest priority lets other listeners act on the entity first in the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(LivingEvent.LivingTickEvent e) {
        LivingEntity target = e.getEntity();
        if (!target.m_9236_().f_46443_ && target.m_20194_() != null) {
            WoundLedger ledger = get(target.m_20194_());
            Entry entry = ledger.entries.get(target.m_20148_());
            if (entry == null) {
                return;
            }
            if (!target.m_6084_() || ExProtectionRules.hasSharedProtection(target)) {
                clear(target);
                return;
            }
            // expire may remove the entry, so the map is read again before the entry is used.
            expire(target);
            entry = ledger.entries.get(target.m_20148_());
            if (entry == null) return;
            String dimension = target.m_9236_().m_46472_().m_135782_().toString();
            // The stored dimension follows the target, and the ledger is marked for saving only
            // when it changes.
            if (!dimension.equals(entry.dimension)) { entry.dimension = dimension; ledger.m_77762_(); }
            mirror(target, entry);
        }
    }

    /**
     * Canceled deaths are delivered but ignored, so a prevented death keeps the wound.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent e) {
        if (!e.isCanceled()) {
            clear(e.getEntity());
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // Only clones made after a death clear the old entity's wound; other clones leave it
        // alone.
        if (e.isWasDeath()) {
            clear(e.getOriginal());
        }
    }

    private static void trace(String action, LivingEntity target, String detail) {
        // Logging is off unless the JVM system property is true.
        if (Boolean.getBoolean("belnerix.heracles.trace")) {
            LOG.info("HERACLES {} target={} tick={} {}", action,
                    target.m_20148_(), now(target), detail);
        }
    }

    private static WoundLedger load(CompoundTag root) {
        WoundLedger result = new WoundLedger();
        // Reads only compound tags from the list.
        for (Tag tag : root.m_128437_("Wounds", 10)) {
            CompoundTag nbt = (CompoundTag) tag;
            if (!nbt.m_128403_("Target") || !nbt.m_128403_("Owner")
                    || !nbt.m_128403_("Shot")) continue;
            double attempted = nbt.m_128459_("Attempted");
            long first = nbt.m_128454_("First");
            long end = nbt.m_128454_("End");
            int duration = nbt.m_128451_("Titan") == 2 ? 900 : DURATION;
            // Rejects entries whose attempted amount is negative or not finite, or whose end minus
            // first differs from the duration implied by Titan (900 for 2, otherwise 600).
            if (!Double.isFinite(attempted) || attempted < 0 || end - first != duration) continue;
            Entry entry = new Entry();
            entry.target = nbt.m_128342_("Target");
            entry.owner = nbt.m_128342_("Owner");
            entry.shot = nbt.m_128342_("Shot");
            entry.dimension = nbt.m_128461_("Dimension");
            entry.first = first;
            entry.end = end;
            entry.lastStack = nbt.m_128454_("LastStack");
            entry.attempted = attempted;
            entry.titan = Math.max(0, Math.min(2, nbt.m_128451_("Titan")));
            result.entries.put(entry.target, entry);
        }
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        entries.values().forEach(entry -> {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128362_("Target", entry.target);
            nbt.m_128362_("Owner", entry.owner);
            nbt.m_128362_("Shot", entry.shot);
            nbt.m_128359_("Dimension", entry.dimension);
            nbt.m_128356_("First", entry.first);
            nbt.m_128356_("End", entry.end);
            nbt.m_128356_("LastStack", entry.lastStack);
            nbt.m_128347_("Attempted", entry.attempted);
            nbt.m_128405_("Titan", entry.titan);
            list.add(nbt);
        });
        root.m_128365_("Wounds", list);
        return root;
    }
}
