/*
 * Stores, per living entity, when it last received swing, critical, settled and release cues. view
 * turns the elapsed times into ExRuleTiming.pulse strengths. cue resolves the owner id in the
 * current client level and stamps the times. view also blends in ExCombatAnimation state for
 * players. Keys are held weakly, so entities no longer referenced elsewhere leave the map.
 */
package dev.belnerix.client.vfx;

import dev.belnerix.effects.WeaponFxNetwork;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Per-entity memory of recent combat cues, read back as timed pulse values. */
public final class ExRuleState {
    private static final WeakHashMap<LivingEntity, Memory> STATES = new WeakHashMap<>();
    public static long criticalCues, settledCues, releaseCues;

    private ExRuleState() {}

    private static final class Memory {
        /**
         * With a non-negative clock, -100 keeps every pulse and the empowered windows at zero
         * until a real cue arrives.
         */
        double swing = -100, critical = -100, settled = -100, release = -100;
        int swingId = -1, settledId = -1, releaseId = -1;
    }

    public record View(float wind, float swing, float critical, float settled, float release, float phase) {
        public float power() { return Math.min(1f, Math.max(Math.max(swing * .65f, critical), Math.max(settled, release))); }
    }

    private static double now() { return WeaponVfxManager.tickClock() + Minecraft.m_91087_().m_91296_(); }

    public static void cue(WeaponFxNetwork.Cue c) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(c.ownerEntityId()) instanceof LivingEntity owner)) return;
        Memory m = STATES.computeIfAbsent(owner, k -> new Memory()); double t = now();
        // Swing, settled and release stamp only once per swing id. A critical kind-4 cue restamps
        // on every cue.
        if (c.kind() == 1 && m.swingId != c.swingId()) { m.swing = t; m.swingId = c.swingId(); }
        if (c.kind() == 4 && c.critical()) { m.critical = t; criticalCues++; }
        if (c.kind() == 5 && m.settledId != c.swingId()) { m.settled = t; m.settledId = c.swingId(); settledCues++; }
        if (c.kind() == 6 && m.releaseId != c.swingId()) { m.release = t; m.releaseId = c.swingId(); releaseCues++; }
    }

    public static View view(LivingEntity owner, ItemStack stack, float ticks) {
        float winding = 0, active = 0;
        if (owner != null) {
            ExCombatAnimation.State c = owner instanceof AbstractClientPlayer player ? ExCombatAnimation.state(player, stack, Minecraft.m_91087_().m_91296_()) : null;
            // Without controlled animation state, activity comes from the entity itself. A
            // cancelled or token-less controlled state leaves wind and active at zero, and an
            // inactive one winds at 0.32.
            if (c == null || !c.controlled()) active = owner.m_21324_(Minecraft.m_91087_().m_91296_()) > 0 ? 1 : 0;
            else if (!c.cancelled() && c.token() != null) { winding = c.active() ? 0 : .32f; active = c.active() ? 1 : 0; }
        }
        Memory m = owner == null ? null : STATES.get(owner); double t = now();
        // Pulses last 7, 9 and 10 units; the swing pulse below lasts 6.
        float crit = m == null ? 0 : ExRuleTiming.pulse(t - m.critical, 7), settle = m == null ? 0 : ExRuleTiming.pulse(t - m.settled, 9), release = m == null ? 0 : ExRuleTiming.pulse(t - m.release, 10);
        if (m != null) active = Math.max(active, ExRuleTiming.pulse(t - m.swing, 6));
        // Normally a slow 220-tick cycle. Within 10 units of a release it counts down from 1
        // instead (4 units after gives 0.6), and otherwise it counts down over 9 units after a
        // settle.
        float phase = (ticks / 220f) % 1f; if (m != null && t - m.release < 10) phase = 1 - (float) (t - m.release) / 10f; else if (m != null && t - m.settled < 9) phase = 1 - (float) (t - m.settled) / 9f;
        return new View(winding, active, crit, settle, release, Math.max(0, phase));
    }

    /**
     * These windows run 9 units after a critical cue and 10 after a settle.
     */
    public static boolean empowered(LivingEntity owner) { Memory m = STATES.get(owner); return m != null && (now() - m.critical < 9 || now() - m.settled < 10); }
    public static void clear() { STATES.clear(); }
}
