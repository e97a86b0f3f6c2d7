/*
 * Builds the core item's tooltip lines from values in CoreData, gated by the stack's level and by
 * whether the player knows the artifact's details. state adds one pressure-and-capacity line.
 * powers adds a heading for each power the level unlocks and, only when details are learned, the
 * lines beneath it. Both methods do nothing for any stack that is not the core item.
 */
package dev.belnerix.brazen;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanTooltip;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Minecraft-dependent tooltip rendering only; the values come from {@link CoreData}. */
public final class BrazenTooltip {
    public static String roman(int level) {
        return (new String[] {"I", "II", "III", "IV", "V"})[Math.max(0, Math.min(4, level - 1))];
    }

    /**
     * Non-finite input becomes 0. The value is rounded half-up to four decimals and trailing zeros
     * are dropped, so 0.123456 shows 0.1235 and 2.50 shows 2.5.
     */
    public static String number(double value) {
        return BigDecimal.valueOf(Double.isFinite(value) ? value : 0D)
                .setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static void line(List<Component> lines, String key, int color, Object... args) {
        // The prefix is added here, so callers pass short keys such as corrosion.detail along with
        // a raw RGB colour.
        lines.add(Component.m_237110_("tooltip.belnerix.brazen." + key, args)
                .m_130938_(style -> style.m_178520_(color)));
    }

    private static void heading(List<Component> lines, String key, boolean learned) {
        lines.add(ArtifactKnowledgeRegistry.heading(
                "tooltip.belnerix.brazen." + key + ".heading",
                "tooltip.belnerix.brazen." + key + ".flavor",
                learned));
    }

    /**
     * Uses one decimal instead of four, so 12.35 shows 12.4 and 8.0 shows 8.
     */
    private static String pressureText(double value) {
        return BigDecimal.valueOf(Double.isFinite(value) ? value : 0D)
                .setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    public static void state(ItemStack stack, Player player, List<Component> out) {
        if (!stack.m_150930_(BrazenModule.CORE.get())) return;
        line(out, "state", 0xD8C193, pressureText(CoreData.pressure(stack)),
                pressureText(CoreData.effectiveCapacity(stack, player)));
    }

    public static void powers(ItemStack stack, Player player, List<Component> out) {
        if (!stack.m_150930_(BrazenModule.CORE.get())) return;
        int level = CoreData.level(stack);
        boolean learned = ArtifactKnowledgeRegistry.detailsKnown(player, stack);
        // The heat heading always shows, whether or not details are learned.
        heading(out, "heat", learned);
        if (learned) out.add(TitanTooltip.text(stack, "tooltip.belnerix.brazen.heat.rate")
                .m_6881_().m_130938_(style -> style.m_178520_(0xCDD1DA)));
        // Levels 4 and 5 use a separate burst key outside the brazen prefix. Both keys take the
        // radius and the multiplier as a percentage, so 0.25 shows 25.
        String burst = level >= 4 ? "tooltip.belnerix.revised.brazen.heat.burst_high"
                : "tooltip.belnerix.brazen.heat.burst";
        if (learned) out.add(Component.m_237110_(burst,
                new Object[] {number(CoreData.radius(level)), number(CoreData.multiplier(level) * 100D)})
                .m_130938_(style -> style.m_178520_(0xCDD1DA)));
        if (learned) {
            TitanTooltip.additions(stack, "talos_brazen_core", "heat", out);
        }
        // Further powers unlock by level: corrosion from 2, erosion from 3, pursuit from 4 and the
        // shield only at 5.
        if (level >= 2) {
            heading(out, "corrosion", learned);
            if (learned) line(out, "corrosion.detail", 0xCDD1DA, CoreData.corrosionSeconds(level));
        }
        if (level >= 3) {
            heading(out, "erosion", learned);
            if (learned) {
                // When TitanForgeLevel.level is above 0, only the duration is passed; otherwise
                // the erosion percentage is shown too. Durations use integer division by 20, so 70
                // ticks reads as 3.
                if (TitanForgeLevel.level(stack) > 0) out.add(TitanTooltip.text(stack,
                        "tooltip.belnerix.brazen.erosion.detail", CoreData.erosionTicks(level) / 20)
                        .m_6881_().m_130938_(style -> style.m_178520_(0xCDD1DA)));
                else line(out, "erosion.detail", 0xCDD1DA,
                        number(CoreData.erosion(level) * 100D), CoreData.erosionTicks(level) / 20);
            }
        }
        if (level >= 4) {
            heading(out, "pursuit", learned);
            if (learned) out.add(TitanTooltip.text(stack, "tooltip.belnerix.brazen."
                    + (level == 5 ? "pursuit.detail_v" : "pursuit.detail"))
                    .m_6881_().m_130938_(style -> style.m_178520_(0xCDD1DA)));
        }
        if (level == 5) {
            heading(out, "shield", learned);
            if (learned) out.add(TitanTooltip.text(stack, "tooltip.belnerix.brazen.shield.detail")
                    .m_6881_().m_130938_(style -> style.m_178520_(0xCDD1DA)));
        }
    }

    private BrazenTooltip() {
    }
}
