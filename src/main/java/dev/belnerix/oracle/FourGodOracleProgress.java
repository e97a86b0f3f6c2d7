/*
 * Awards each patron's numbered oracle fragments from server-side player events and keeps
 * per-player progress in a PROGRESS compound inside the oracle state. The END-phase player tick
 * does four jobs: it runs the Hebe low-health check, advances sleep tracking, grants ordinal 1
 * near temples every 20 ticks and prunes fights every 1200 ticks. wounded builds fight records
 * keyed by enemy UUID, and killed reads and then discards them for Ares, alongside the Achilles
 * and Artemis checks. died clears the per-life values on a death respawn, while logout, dimension
 * change and server stop clear only the sleep and bow helpers.
 */
package dev.belnerix.oracle;

import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.faith.FaithTrials;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks and grants progress for the four god Oracle stories on the server. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class FourGodOracleProgress {
    public static final String PROGRESS = "four_gods";
    /**
     * Flag written into the slain entity's persistent data, so a second killed call for the same
     * target counts nothing.
     */
    private static final String COUNTED = "belnerix:four_oracles_accepted_kill";
    /**
     * Cap on tracked fights per player; at the cap, a new enemy evicts the fight with the smallest
     * last time.
     */
    private static final int MAX_FIGHTS = 128;
    /**
     * 168000 ticks is seven 24000-tick game days, or 140 minutes at 20 ticks per second; prune
     * drops fights that have been idle for longer.
     */
    private static final long STALE_FIGHT_TICKS = 168000L;

    /**
     * Every grant through earn passes this check, so fake players and players who have not decoded
     * or are not trial-eligible never gain fragments.
     */
    public static boolean eligible(ServerPlayer p) {
        return !(p instanceof FakePlayer) && FaithTrials.eligible(p) && OracleProgression.isDecoded(p);
    }

    public static CompoundTag progress(ServerPlayer p) {
        // Undecoded players get a fresh tag that is stored nowhere, so anything written to it is
        // lost.
        if (!OracleProgression.isDecoded(p)) return new CompoundTag();
        var root = OracleProgression.state(p);
        // 10 is the compound tag type id
        if (!root.m_128425_(PROGRESS, 10)) root.m_128365_(PROGRESS, new CompoundTag());
        return root.m_128469_(PROGRESS);
    }

    public static ResourceLocation id(FaithPatron patron, int ordinal) {
        // An unknown patron and ordinal pair throws from FourGodOracles.page.
        return FourGodOracles.page(patron, ordinal).id();
    }

    private static boolean earned(ServerPlayer p, FaithPatron patron, int ordinal) {
        return OracleProgression.fragmentEarned(p, id(patron, ordinal));
    }

    public static void earn(ServerPlayer p, FaithPatron patron, int ordinal) {
        // Skips players who already hold the fragment, so callers may repeat this every tick.
        if (eligible(p) && !earned(p, patron, ordinal))
            OracleProgression.earnFragment(p, id(patron, ordinal));
    }

    /** Migration grants nothing retroactively; it only allocates the schema. */
    public static void unlocked(ServerPlayer p) {
        // The version marker makes this one-time, because later calls return at version 1. The
        // initial hebe_low and hebe_proof snapshot means a player who is already low with proof at
        // migration does not earn Hebe 2 on the first healthChanged.
        if (!OracleProgression.isDecoded(p)) return;
        var n = progress(p);
        if (n.m_128451_("version") >= 1) return;
        n.m_128405_("version", 1);
        n.m_128379_("hebe_low", low(p));
        n.m_128379_("hebe_proof", proof(p));
        updateMaximum(p, n);
        FourOracleSleep.clear(p);
        FourOracleBow.clear(p);
    }

    private static boolean proof(ServerPlayer p) {
        return FaithTrialData.patron(p, FaithPatron.HEBE).m_128471_("proof_granted");
    }

    private static boolean low(ServerPlayer p) {
        // Alive and under a tenth of max health: with a max of 20, health 1.5 counts, while 2.0
        // and 0 do not.
        return p.m_21223_() > 0 && p.m_21223_() < p.m_21233_() * 0.10;
    }

    private static void updateMaximum(ServerPlayer p, CompoundTag n) {
        double maximum = p.m_21233_();
        // Only raises the stored maximum, and only with a finite positive value, so it holds the
        // highest max health seen since died last removed it.
        if (Double.isFinite(maximum) && maximum > 0 && maximum > n.m_128459_("life_max_health"))
            n.m_128347_("life_max_health", maximum);
    }

    public static void healthChanged(ServerPlayer p) {
        if (!eligible(p)) return;
        unlocked(p);
        var n = progress(p);
        updateMaximum(p, n);
        if (!earned(p, FaithPatron.HEBE, 2)) {
            boolean isLow = low(p);
            boolean hasProof = proof(p);
            // Grants on a rising edge only, when low with proof holds now but the two did not both
            // hold at the previous check.
            if (isLow && hasProof && (!n.m_128471_("hebe_low") || !n.m_128471_("hebe_proof"))) {
                earn(p, FaithPatron.HEBE, 2);
            }
            // The snapshot is stored after the check, so the next call compares against this one.
            n.m_128379_("hebe_low", isLow);
            n.m_128379_("hebe_proof", hasProof);
        }
    }

    public static void wounded(ServerPlayer p, DamageSource source, double healthLost, float maxAtHit,
            boolean acceptedDeath) {
        if (acceptedDeath || !eligible(p) || !Double.isFinite(healthLost) || healthLost <= 0 || earned(p, FaithPatron.ARES, 2)
                || !(source.m_7639_() instanceof LivingEntity enemy) || !FaithTrials.hostile(p, enemy)) return;
        unlocked(p);
        var n = progress(p);
        updateMaximum(p, n);
        // The caller's maxAtHit can raise the life maximum as well, whichever of the two values is
        // higher.
        if (Float.isFinite(maxAtHit) && maxAtHit > n.m_128459_("life_max_health"))
            n.m_128347_("life_max_health", maxAtHit);
        if (!n.m_128425_("ares_fights", 10)) n.m_128365_("ares_fights", new CompoundTag());
        var all = n.m_128469_("ares_fights");
        String key = enemy.m_20148_().toString();
        if (!all.m_128425_(key, 10)) {
            // With 128 fights stored, a 129th enemy first removes the fight with the smallest last
            // time.
            if (all.m_128440_() >= MAX_FIGHTS) {
                String oldest = all.m_128431_().stream()
                        .min(Comparator.comparingLong(k -> all.m_128469_(k).m_128454_("last"))).orElseThrow();
                all.m_128473_(oldest);
            }
            all.m_128365_(key, new CompoundTag());
        }
        var fight = all.m_128469_(key);
        double total = fight.m_128459_("health_lost") + healthLost;
        // A total that is no longer finite returns before anything is written, so the fight keeps
        // its earlier total.
        if (!Double.isFinite(total)) return;
        fight.m_128347_("health_lost", total);
        fight.m_128356_("last", now(p));
        // The enemy's dimension is stored so that prune can look the entity up in the right level.
        fight.m_128359_("dimension", enemy.m_9236_().m_46472_().m_135782_().toString());
        // Each fight keeps the highest life maximum seen while it lasted, and killed compares
        // against it.
        fight.m_128347_("maximum", Math.max(fight.m_128459_("maximum"), n.m_128459_("life_max_health")));
    }

    public static void killed(LivingEntity target, DamageSource source) {
        if (!(source.m_7639_() instanceof ServerPlayer p) || !eligible(p) || !FaithTrials.hostile(p, target)
                || target.getPersistentData().m_128471_(COUNTED)) return;
        // The flag is set before any grant, so a repeat call for this target returns at the check
        // above.
        target.getPersistentData().m_128379_(COUNTED, true);
        unlocked(p);
        var n = progress(p);
        updateMaximum(p, n);
        if (!earned(p, FaithPatron.ACHILLES, 2) && TempleOracleLocator.near(p, FaithPatron.ACHILLES) != null) {
            // Clamped to 0..5, so a negative stored count restarts from 0 and the fifth kill near
            // an Achilles temple oracle grants Achilles 2.
            int kills = Math.min(5, Math.max(0, n.m_128451_("achilles_kills")) + 1);
            n.m_128405_("achilles_kills", kills);
            if (kills == 5) earn(p, FaithPatron.ACHILLES, 2);
        }
        // Needs a target with over five times the player's max health, for example above 100
        // against 20, plus bow credit from FourOracleBow.
        if (!earned(p, FaithPatron.ARTEMIS, 2) && target.m_21233_() > p.m_21233_() * 5
                && FourOracleBow.credited(p, target, source)) earn(p, FaithPatron.ARTEMIS, 2);
        var all = n.m_128469_("ares_fights");
        String key = target.m_20148_().toString();
        var fight = all.m_128469_(key);
        // Ares 2 needs more than 90% of the larger maximum lost within this one fight: against 20,
        // a loss of 18.5 earns it, while exactly 18 does not.
        double maximum = Math.max(n.m_128459_("life_max_health"), fight.m_128459_("maximum"));
        if (!earned(p, FaithPatron.ARES, 2) && maximum > 0 && fight.m_128459_("health_lost") > maximum * 0.90)
            earn(p, FaithPatron.ARES, 2);
        // The fight ends with the kill either way; once Ares 2 is earned, the whole fight table is
        // removed.
        all.m_128473_(key);
        if (earned(p, FaithPatron.ARES, 2)) n.m_128473_("ares_fights");
    }

    public static void offeringReceived(ServerPlayer p, FaithPatron patron) {
        // Ordinal 3 is granted only once the patron's trial data carries legal_replica_received.
        if (eligible(p) && FaithTrialData.patron(p, patron).m_128471_("legal_replica_received"))
            earn(p, patron, 3);
    }

    public static void died(ServerPlayer p) {
        // Removes the per-life values so the next life starts its fights, maximum and Hebe low
        // snapshot afresh, while version, hebe_proof and achilles_kills are kept.
        if (OracleProgression.isDecoded(p)) {
            var n = progress(p);
            n.m_128473_("ares_fights");
            n.m_128473_("life_max_health");
            n.m_128473_("hebe_low");
        }
        FourOracleSleep.clear(p);
        FourOracleBow.clear(p);
    }

    private static long now(ServerPlayer p) {
        return p.m_20194_().m_129783_().m_46467_();
    }

    private static void prune(ServerPlayer p) {
        var all = progress(p).m_128469_("ares_fights");
        long time = now(p);
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String key : List.copyOf(all.m_128431_())) {
            var fight = all.m_128469_(key);
            long elapsed = time - fight.m_128454_("last");
            // Negative elapsed time, from a last time ahead of the clock, drops the fight as well.
            if (elapsed < 0 || elapsed > STALE_FIGHT_TICKS) {
                all.m_128473_(key);
                continue;
            }
            // A malformed key makes UUID.fromString throw IllegalArgumentException, which drops
            // the fight.
            try {
                var dimension = ResourceKey.m_135785_(Registries.f_256858_,
                        new ResourceLocation(fight.m_128461_("dimension")));
                var level = p.m_20194_().m_129880_(dimension);
                var entity = level == null ? null : level.m_8791_(UUID.fromString(key));
                // Drops the fight when the entity is found but fails m_6084_; an entity that is
                // not found, or a level that is null, keeps it until it goes stale.
                if (entity != null && !entity.m_6084_()) all.m_128473_(key);
            } catch (IllegalArgumentException ignored) {
                all.m_128473_(key);
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at END, and ineligible players have their sleep and bow state cleared
        // on every tick.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer p) {
            if (!eligible(p)) {
                FourOracleSleep.clear(p);
                FourOracleBow.clear(p);
                return;
            }
            healthChanged(p);
            FourOracleSleep.tick(p);
            // Every 20 ticks, once a second, each patron whose temple oracle is near grants its
            // ordinal 1.
            if (p.f_19797_ % 20 == 0) {
                for (FaithPatron patron : FaithPatron.values()) {
                    if (!earned(p, patron, 1) && TempleOracleLocator.near(p, patron) != null)
                        earn(p, patron, 1);
                }
            }
            // Every 1200 ticks, once a minute, stale or finished fights are pruned.
            if (p.f_19797_ % 1200 == 0) prune(p);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            FourOracleSleep.clear(p);
            FourOracleBow.clear(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            FourOracleSleep.clear(p);
            FourOracleBow.clear(p);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // Only death respawns reset the per-life values; clones that are not deaths keep them.
        if (!e.isWasDeath()) return;
        // Both the original and the new player are cleared, so whichever one holds the state is
        // reset.
        if (e.getOriginal() instanceof ServerPlayer old) died(old);
        if (e.getEntity() instanceof ServerPlayer p) died(p);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Clears the static helper state so that nothing carries into a later server started in
        // the same process.
        FourOracleSleep.clearAll();
        FourOracleBow.clearAll();
        TempleOracleLocator.clear();
    }

    private FourGodOracleProgress() {}
}
