/*
 * Keeps a client-side copy of the local player's lyre cooldown. receive records the end time
 * against the current client world, and only when the status names the local player. remaining
 * reports the ticks left, or 0 once the world or the player differs.
 */
package dev.belnerix.orpheus.client;

import dev.belnerix.orpheus.LyreCooldownNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class LyreCooldownView {
    /**
     * Compared by identity in remaining, so after the world changes the stored cooldown reads as 0
     * without any reset.
     */
    private static Object level;
    private static UUID owner;
    private static long until;

    public static void receive(LyreCooldownNetwork.Status status) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !minecraft.f_91074_.m_20148_().equals(status.owner())) return;
        level = minecraft.f_91073_;
        owner = status.owner();
        // Store the cooldown end as client world time, with the reported ticks clamped to 0..1200.
        until = minecraft.f_91073_.m_46467_() + Math.max(0, Math.min(1200, status.ticks()));
    }

    public static int remaining() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == level
                && minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20148_().equals(owner)
                        ? (int)Math.max(0L, until - minecraft.f_91073_.m_46467_()) : 0;
    }

    private LyreCooldownView() {}
}
