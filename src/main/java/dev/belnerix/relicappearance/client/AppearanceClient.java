/*
 * Keeps the client's copy of each player's relic State and the game times of their last seal and
 * marrow pulses, keyed by UUID and filled by RelicAppearance's packet handlers. Every entry point
 * first calls world(), which wipes both maps whenever the client level object changes. Render code
 * reads state, fleece and pulse, and pulse turns a stored start time into a fading strength. A
 * periodic tick drops entries for players missing from the current level.
 */
package dev.belnerix.relicappearance.client;

import static dev.belnerix.relicappearance.RelicAppearance.FLEECE;
import static dev.belnerix.relicappearance.RelicAppearance.MARROW;
import static dev.belnerix.relicappearance.RelicAppearance.SEAL;

import dev.belnerix.relicappearance.RelicAppearance.Pulse;
import dev.belnerix.relicappearance.RelicAppearance.State;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bounded client replica. Disconnection and world change discard every copy before a new world can read it. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class AppearanceClient {
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Index 0 holds the seal pulse start and index 1 the marrow pulse start; Long.MIN_VALUE means
     * there is no pulse.
     */
    private static final Map<UUID, long[]> PULSES = new HashMap<>();
    /**
     * The level the maps belong to, or null when there is none.
     */
    private static ClientLevel world;
    public static long received, receivedPulses;

    private static void world() {
        ClientLevel now = Minecraft.m_91087_().f_91073_;
        // Levels are compared by identity, so any new level object discards all copies.
        if (now != world) { STATES.clear(); PULSES.clear(); world = now; }
    }
    public static void receive(State state) {
        world(); STATES.put(state.owner(), state);
        // An empty state removes all pulse times. Otherwise, a kind whose flag is gone has its
        // pulse cancelled, so it cannot fade in after the item is dropped.
        if (state.empty()) PULSES.remove(state.owner());
        else {
            long[] pulse = PULSES.get(state.owner());
            if (pulse != null) {
                if (!state.has(SEAL)) pulse[0] = Long.MIN_VALUE;
                if (!state.has(MARROW)) pulse[1] = Long.MIN_VALUE;
            }
        }
        received++;
    }
    public static void receive(Pulse pulse) {
        world();
        // Pulses are dropped when no level is loaded or the kind is unknown.
        if (world == null || (pulse.kind() != SEAL && pulse.kind() != MARROW)) return;
        long[] times = PULSES.computeIfAbsent(pulse.owner(), ignored -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
        // The start is stamped with the client's own game time, so age is measured on the same
        // clock pulse reads.
        times[pulse.kind() == SEAL ? 0 : 1] = world.m_46467_(); receivedPulses++;
    }
    public static double pulse(Player p, int kind, float partial) {
        State state = state(p);
        if (world == null || state == null || !state.has(kind) || !p.m_6084_()
                || p.m_20145_() || p.m_5833_()) return 0;
        long[] times = PULSES.get(p.m_20148_());
        if (times == null || (kind != SEAL && kind != MARROW)) return 0;
        long started = times[kind == SEAL ? 0 : 1];
        if (started == Long.MIN_VALUE) return 0;
        // Adding the partial tick makes the fade advance smoothly between ticks.
        double age = (double) world.m_46467_() - started + partial;
        double duration = kind == SEAL ? 12.0 : 18.0;
        // Strength is the squared remaining fraction. A seal pulse 6 ticks old gives c = 0.5 and a
        // strength of 0.25; marrow lasts 18 ticks instead of 12.
        if (age < 0 || age >= duration) return 0;
        double c = 1.0 - age / duration; return c * c;
    }
    public static State state(Player p) { world(); return STATES.get(p.m_20148_()); }
    public static boolean fleece(Player p) {
        // Requires the FLEECE flag and both player checks to pass.
        State s = state(p); return s != null && s.has(FLEECE) && !p.m_20145_() && !p.m_5833_();
    }

    /** A safety audit, not a transport mechanism: it removes states for players no longer tracked. */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return; world();
        // The audit runs only on game times that are multiples of 100.
        if (world == null || world.m_46467_() % 100L != 0L) return;
        HashSet<UUID> tracked = new HashSet<>();
        for (AbstractClientPlayer p : world.m_6907_()) tracked.add(p.m_20148_());
        // Both maps lose any UUID not among the level's current players.
        STATES.keySet().removeIf(id -> !tracked.contains(id)); PULSES.keySet().removeIf(id -> !tracked.contains(id));
    }
    private AppearanceClient() {}
}
