/*
 * Builds tooltip lines for the staff: imitation stacks show remaining durability and divine stacks
 * show the owner's cooldown in seconds. On the server, remaining reads ThyrsusCooldowns directly.
 * On the client, mirror keeps the owner's last status with the level and game time it arrived, and
 * remaining counts down from that snapshot.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.narrative.MythicTooltipStyle;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Tooltip lines for the staff, with a client-side mirror of the owner's cooldown. */
public final class ThyrsusText {
    private static ThyrsusNetwork.Status mirror;
    private static Object level;
    private static long received;

    private ThyrsusText() { }

    public static void mirror(ThyrsusNetwork.Status status, Player player) {
        if (player == null || !status.owner().equals(player.m_20148_())) return;
        mirror = status;
        level = player.m_9236_();
        received = player.m_9236_().m_46467_();
    }

    public static int remaining(Player player) {
        if (player instanceof ServerPlayer sp)
            return (int) ThyrsusCooldowns.get(sp.f_8924_).remaining(sp);
        // No snapshot, a different level since it arrived, or another player's snapshot all yield
        // zero.
        if (player == null || mirror == null || player.m_9236_() != level
                || !mirror.owner().equals(player.m_20148_())) return 0;
        // Example: ticks 100 received at time 1000, now 1030, gives 70 ticks, shown as 3.5
        // seconds.
        return (int) Math.max(0L, mirror.ticks() - Math.max(0L, player.m_9236_().m_46467_() - received));
    }

    public static void state(ItemStack stack, Player player, List<Component> lines) {
        int color = MythicTooltipStyle.palette(stack).muted();
        if (ThyrsusData.imitation(stack)) {
            // Durability counts down from 99 as damage rises and never shows below zero.
            lines.add(Component.m_237110_("tooltip.belnerix.thyrsus.durability",
                    Math.max(0, 99 - stack.m_41773_()))
                    .m_130938_(style -> style.m_178520_(color)));
        } else if (ThyrsusData.divine(stack)) {
            lines.add(Component.m_237110_("tooltip.belnerix.thyrsus.cooldown",
                    String.format(Locale.ROOT, "%.1f", remaining(player) / 20D))
                    .m_130938_(style -> style.m_178520_(color)));
        }
    }
}
