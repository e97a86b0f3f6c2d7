/*
 * Keeps a per-thread stack of frames, keyed by player and damage source identity, so each lethal
 * hit gets at most one HebeSystem protection attempt and then at most one HermesReturn rescue.
 * Callers push a frame with begin, call beforeLyre and then afterLyre, and pop it with end.
 */
package dev.belnerix.hebe;

import dev.belnerix.hermes.HermesReturn;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public final class LethalOrder {
    private static final class Frame {
        final ServerPlayer player; final DamageSource source; boolean attempted; boolean hermesAttempted; boolean handled;
        Frame(ServerPlayer p, DamageSource s) { player = p; source = s; }
    }
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    public static void begin(ServerPlayer p, DamageSource s) { FRAMES.get().push(new Frame(p, s)); }
    private static Frame frame(ServerPlayer p, DamageSource s) {
        // Matches by reference, newest frame first, and returns null when begin was never called
        // for this pair.
        for (Frame f : FRAMES.get()) if (f.player == p && f.source == s) return f; return null;
    }
    public static boolean beforeLyre(ServerPlayer p, DamageSource s, float damage) {
        // Proceeds only for finite, positive damage of at least p.m_21223_(): for example, 5.0
        // against 5.0 proceeds, while 4.9 returns false.
        if (!Float.isFinite(damage) || damage < p.m_21223_() || damage <= 0) return false;
        Frame f = frame(p, s); if (f == null || f.attempted) return false;
        // The frame is marked attempted before the call, so a repeat call returns false even if
        // protection failed.
        f.attempted = true; f.handled = HebeSystem.tryProtection(p) != HebeSystem.Protection.NONE;
        return f.handled;
    }
    public static boolean afterLyre(ServerPlayer p, DamageSource s, float damage) {
        if (!Float.isFinite(damage) || damage <= 0 || damage < p.m_21223_()) return false;
        // Skipped once either stage succeeded, so a hit is never rescued twice.
        Frame f = frame(p, s); if (f == null || f.handled || f.hermesAttempted) return false;
        f.hermesAttempted = true; f.handled = HermesReturn.rescue(p, s, damage); return f.handled;
    }
    public static boolean cupAttempted(ServerPlayer p, DamageSource s) {
        Frame f = frame(p, s); return f != null && f.attempted;
    }
    public static void end(ServerPlayer p, DamageSource s) {
        Deque<Frame> q = FRAMES.get(); Frame f = q.peek();
        // Pops only a matching top frame; clearing the emptied ThreadLocal releases the deque.
        if (f != null && f.player == p && f.source == s) q.pop(); if (q.isEmpty()) FRAMES.remove();
    }
    private LethalOrder() { }
}
