/*
 * builds the cornucopia tooltip lines and keeps a client-side copy of the last Status message so
 * cooldowns can be shown without asking the server. mirror stores a message only when it belongs
 * to the given player, along with that player's level and the game time on arrival. remaining
 * reads the real cooldown store on the server and otherwise counts the copy down. state adds mode,
 * tier and ready lines, plus a yield line above tier zero, all in the palette's muted colour.
 */
package dev.belnerix.cornucopia;

import dev.belnerix.narrative.MythicTooltipStyle;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CornucopiaText {
    private static CornucopiaNetwork.Status mirror;
    /**
     * the level the copy was taken in; a different level instance, as after a dimension change,
     * makes remaining report zero until a new message arrives.
     */
    private static Object mirrorLevel;
    private static long received;

    public static void mirror(CornucopiaNetwork.Status s, Player p) {
        if (p != null && p.m_20148_().equals(s.owner())) {
            mirror = s; mirrorLevel = p.m_9236_(); received = p.m_9236_().m_46467_();
        }
    }
    // client side counts the mirrored cooldown down by the game time elapsed since it arrived
    public static int remaining(Player p, boolean harvest) {
        if (p instanceof ServerPlayer s) return (int) CornucopiaCooldowns.get(s.f_8924_).remaining(s.f_8924_, s.m_20148_(), harvest);
        if (p == null || mirror == null || p.m_9236_() != mirrorLevel || !p.m_20148_().equals(mirror.owner())) return 0;
        // e.g. a growth of 600 received at time 1000 and read at 1150 gives 450; a clock reading
        // behind received counts as zero elapsed, and the result never drops below zero.
        return (int) Math.max(0, (harvest ? mirror.harvest() : mirror.growth()) - Math.max(0, p.m_9236_().m_46467_() - received));
    }

    public static void state(ItemStack s, Player p, List<Component> lines) {
        if (!CornucopiaData.horn(s)) return;
        int color = MythicTooltipStyle.palette(s).muted(); int tier = CornucopiaData.tier(s);
        lines.add(Component.m_237110_("tooltip.belnerix.cornucopia.mode",
                Component.m_237115_(CornucopiaData.harvest(s)
                        ? "item.belnerix.cornucopia.harvest" : "item.belnerix.cornucopia")).m_130938_(v -> v.m_178520_(color)));
        lines.add(Component.m_237110_("tooltip.belnerix.cornucopia.tier", CornucopiaData.roman(tier)).m_130938_(v -> v.m_178520_(color)));
        lines.add(Component.m_237110_("tooltip.belnerix.cornucopia.ready",
                seconds(remaining(p, false)), seconds(remaining(p, true))).m_130938_(v -> v.m_178520_(color)));
        // the chance is shown as a whole percent, with a count of 3 at tier 4 and 2 otherwise;
        // e.g. a chance of 0.25 renders as 25.
        if (tier > 0) lines.add(Component.m_237110_("tooltip.belnerix.cornucopia.yield",
                CornucopiaData.roman(tier), (int) Math.round(CornucopiaData.chance(tier) * 100), tier == 4 ? 3 : 2).m_130938_(v -> v.m_178520_(color)));
    }
    /**
     * ticks become seconds at 20 per second with one decimal, e.g. 450 gives 22.5; Locale.ROOT
     * keeps the dot separator whatever the user's locale.
     */
    private static String seconds(int ticks) { return String.format(Locale.ROOT, "%.1f", ticks / 20.0); }
    private CornucopiaText() {}
}
