/*
 * Holds the local player's mirror cooldown on the client as an absolute world-time deadline.
 * receive stores it from a status addressed to this player, and remaining counts down against the
 * current world time. It reports zero once the world object or player no longer matches.
 */
package dev.belnerix.mirror.client;

import dev.belnerix.mirror.MirrorNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class MirrorCooldownView {
    private static Object level;
    private static UUID owner;
    private static long until;

    public static void receive(MirrorNetwork.Status status) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Statuses for another player's id, or ones arriving before a player and world exist, are
        // ignored.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !minecraft.f_91074_.m_20148_().equals(status.owner())) return;
        level = minecraft.f_91073_;
        owner = status.owner();
        // Incoming ticks are clamped to 0..1200, the same 1200 the icon overlay divides by.
        until = minecraft.f_91073_.m_46467_() + Math.max(0, Math.min(1200, status.ticks()));
    }

    public static int remaining() {
        Minecraft minecraft = Minecraft.m_91087_();
        // After the deadline passes, the difference is floored at zero.
        return minecraft.f_91073_ == level && minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(owner) ? (int)Math.max(0, until - minecraft.f_91073_.m_46467_()) : 0;
    }

    private MirrorCooldownView() {}
}
