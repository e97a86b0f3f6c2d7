/*
 * Awards fourth oracle fragments for two overworld night rituals, driven by tick for each player.
 * A sleep session opens when a player sleeps at night near temples of Hebe, Achilles or Artemis;
 * finished or wake approves the morning that sleep skips to, and the first tick after the player
 * stops sleeping pays each temple still in range. A watch pays the Ares fragment for staying awake
 * near its temple from phase 13000 to 23000 while time advances one tick at a time. Both keep
 * per-UUID state in static maps that are cleared once the player is no longer eligible.
 */
package dev.belnerix.oracle;

import dev.belnerix.faith.FaithPatron;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class FourOracleSleep {
    /**
     * lastDay follows each sleeping tick, authorizedMorning stays -1 until a skip is approved, and
     * roots loses every temple the player moves out of range of.
     */
    private static final class Sleep {
        final ServerLevel level; final long day; final long start; boolean waking;
        long lastDay;
        long authorizedMorning = -1L;
        final Map<FaithPatron, BlockPos> roots = new EnumMap<>(FaithPatron.class);
        Sleep(ServerPlayer p) { level = p.m_284548_(); day = level.m_46468_();
            lastDay = day;
            start = level.m_46467_(); }
    }
    /**
     * lastDay and lastGame detect a natural one-tick advance; root, start and active describe a
     * night already begun near the Ares temple.
     */
    private static final class Watch {
        final ServerLevel level;
        long lastDay; long lastGame; long start; BlockPos root; boolean active;
        Watch(ServerPlayer p) {
            level = p.m_284548_();
            lastDay = level.m_46468_();
            lastGame = level.m_46467_();
        }
    }
    private static final Map<UUID, Sleep> SLEEPS = new HashMap<>();
    private static final Map<UUID, Watch> WATCHES = new HashMap<>();

    public static void tick(ServerPlayer p) {
        if (!FourGodOracleProgress.eligible(p)) { clear(p); return; }
        sleepTick(p); watchTick(p);
    }

    private static void sleepTick(ServerPlayer p) {
        Sleep s = SLEEPS.get(p.m_20148_()); long time = p.m_284548_().m_46468_();
        long game = p.m_284548_().m_46467_();
        if (p.m_5803_()) {
            if (s == null) {
                // Sessions open only for phases 13000 to 22999; for example day time 37000 has
                // phase 13000 and qualifies, while 47000 has phase 23000 and does not.
                long phase = Math.floorMod(time, 24000);
                if (!p.m_284548_().m_46472_().equals(Level.f_46428_) || phase < 13000L
                        || phase >= 23000L) return;
                s = new Sleep(p); for (FaithPatron patron : List.of(FaithPatron.HEBE,
                        FaithPatron.ACHILLES, FaithPatron.ARTEMIS)) {
                    BlockPos root = TempleOracleLocator.near(p, patron);
                    if (root != null) s.roots.put(patron, root);
                }
                // With no temple nearby no session is stored, so the check runs again on the next
                // sleeping tick.
                if (s.roots.isEmpty()) return;
                SLEEPS.put(p.m_20148_(), s);
            }
            // Any time jump other than the authorized sleep skip breaks the session.
            if (s.level != p.m_284548_() || time - s.lastDay < 0
                    || (time - s.lastDay > 1
                    && time != s.authorizedMorning)) {
                SLEEPS.remove(p.m_20148_());
                return;
            }
            // A temple left once stays dropped; if roots becomes empty the session continues but
            // pays nothing.
            for (var it = s.roots.entrySet().iterator(); it.hasNext();) {
                var e = it.next();
                if (!TempleOracleLocator.within(p, e.getValue(), e.getKey())) it.remove();
            }
            s.lastDay = time;
        } else if (s != null) {
            SLEEPS.remove(p.m_20148_());
            // Pays only after wake set waking, at least 100 game ticks after the start, within two
            // ticks of the approved morning and at a phase below 1000; for example an approved
            // 48000 seen at 48001 pays.
            if (s.waking && s.level == p.m_284548_() && game - s.start >= 100
                    && s.authorizedMorning >= 0
                    && time >= s.authorizedMorning && time <= s.authorizedMorning + 2
                    && Math.floorMod(time, 24000) < 1000) {
                for (var e : s.roots.entrySet())
                    if (TempleOracleLocator.within(p, e.getValue(), e.getKey()))
                        FourGodOracleProgress.earn(p, e.getKey(), 4);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finished(SleepFinishedTimeEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        long before = level.m_46468_(); long after = event.getNewTime();
        // The skip must start at night and land on the next multiple of 24000; from 37500 only
        // 48000 is accepted.
        if (Math.floorMod(before, 24000) < 13000
                || Math.floorMod(before, 24000) >= 23000
                || after != (before / 24000 + 1) * 24000) return;
        for (ServerPlayer p : level.m_6907_()) {
            Sleep s = SLEEPS.get(p.m_20148_());
            // Approval also needs m_36317_, at least 99 game ticks of sleep, no gap since the last
            // sleeping tick and the same day as the session start.
            if (s != null && s.level == level && FourGodOracleProgress.eligible(p)
                    && p.m_36317_() && level.m_46467_() - s.start >= 99
                    && before - s.lastDay >= 0 && before - s.lastDay <= 1
                    && s.day / 24000 == before / 24000) s.authorizedMorning = after;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void wake(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Sleep s = SLEEPS.get(p.m_20148_());
        if (s == null) return;
        long time = p.m_284548_().m_46468_();
        if (!FourGodOracleProgress.eligible(p) || event.wakeImmediately()
                || s.level != p.m_284548_()) {
            SLEEPS.remove(p.m_20148_());
            return;
        }
        // When finished approved nothing, a wake in the first 1000 ticks of the following day,
        // with no gap and m_36318_ of at least 100, approves the current time instead.
        if (s.authorizedMorning < 0 && Math.floorMod(time, 24000) < 1000
                && time / 24000 == s.day / 24000 + 1
                && time - s.lastDay >= 0 && time - s.lastDay <= 1
                && p.m_36318_() >= 100) s.authorizedMorning = time;
        // The session survives only when the approved morning equals now, and waking tells the
        // next sleepTick to pay.
        if (s.authorizedMorning != time || p.m_36318_() < 100) {
            SLEEPS.remove(p.m_20148_());
        }
        else s.waking = true;
    }

    // Tracks a full night spent awake near the Ares temple, from dusk (13000) to dawn (23000).
    private static void watchTick(ServerPlayer p) {
        // Once the Ares fragment is earned, watching stops for good.
        if (OracleProgression.fragmentEarned(p, FourGodOracleProgress.id(FaithPatron.ARES, 4))) {
            WATCHES.remove(p.m_20148_());
            return;
        }
        if (!p.m_284548_().m_46472_().equals(Level.f_46428_)) {
            WATCHES.remove(p.m_20148_());
            return;
        }
        long day = p.m_284548_().m_46468_();
        long game = p.m_284548_().m_46467_();
        long phase = Math.floorMod(day, 24000);
        Watch w = WATCHES.get(p.m_20148_());
        if (w != null && w.level == p.m_284548_()) {
            if (day == w.lastDay && game == w.lastGame) return;
            // Both clocks must advance by exactly one; a time jump, sleeping, or
            // GameRules.f_46140_ being off resets the watch until the next dusk.
            boolean natural = day - w.lastDay == 1 && game - w.lastGame == 1;
            w.lastDay = day; w.lastGame = game;
            if (!natural || p.m_5803_() || !p.m_284548_().m_46469_()
                    .m_46207_(GameRules.f_46140_)) {
                w.active = false; w.root = null; return;
            }
            if (w.active) {
                if (!TempleOracleLocator.within(p, w.root, FaithPatron.ARES)
                        || day - w.start > 10000 || day - w.start < 0) {
                    w.active = false; return;
                }
                // A watch starting at phase 13000 reaches 23000 exactly 10000 day ticks later,
                // which is when the reward is paid.
                if (day - w.start == 10000 && phase == 23000) {
                    FourGodOracleProgress.earn(p, FaithPatron.ARES, 4);
                    WATCHES.remove(p.m_20148_());
                }
                return;
            }
            // A watch starts only at phase 13000 exactly, so arriving mid-night means waiting for
            // the next dusk.
            if (phase == 13000) {
                BlockPos root = TempleOracleLocator.near(p, FaithPatron.ARES);
                if (root != null) { w.root = root; w.start = day; w.active = true; }
            }
            return;
        }
        // A first or changed-level visit only records a baseline, and progress begins on the
        // following tick.
        w = new Watch(p); WATCHES.put(p.m_20148_(), w);
    }

    public static void clear(ServerPlayer p) { SLEEPS.remove(p.m_20148_());
        WATCHES.remove(p.m_20148_()); }
    public static void clearAll() { SLEEPS.clear(); WATCHES.clear(); }

    private FourOracleSleep() {}
}
