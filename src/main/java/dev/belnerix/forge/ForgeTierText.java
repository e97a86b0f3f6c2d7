/*
 * Chooses tooltip text for a divine-forge item. Unforged stacks get the given translation key as
 * is. Forged stacks swap known keys for tier keys filled with values that ForgeTierBalance gives
 * for the stack's level. Unknown keys fall through unchanged at any level.
 */
package dev.belnerix.forge;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class ForgeTierText {
    public static MutableComponent text(ItemStack stack, String revised) {
        int level=DivineForgeProgress.level(stack);
        if (level == 0) return Component.m_237115_(revised);
        String prefix="forge.belnerix.tier.";
        // Fractions go through pct, so a balance value of 0.35 shows as 35.
        return switch (revised) {
            case "tooltip.belnerix.understanding.spear_forged.legacy.known" ->
                Component.m_237110_(prefix+"spear_base", ForgeTierBalance.spearDamage(level));
            case "tooltip.belnerix.understanding.spear_forged.thrust.known" ->
                Component.m_237110_(prefix+"spear_thrust", pct(ForgeTierBalance.penetration(level)),
                    pct(ForgeTierBalance.spearChance(level)), pct(ForgeTierBalance.spearCritical(level)));
            case "tooltip.belnerix.understanding.spear_forged.sweep.known" ->
                Component.m_237110_(prefix+"spear_sweep",
                    number(ForgeTierBalance.sweepFraction(level) * 100.0F));
            case "tooltip.belnerix.understanding.ares_forged.body.known" ->
                Component.m_237110_(prefix+"ares_body", pct(ForgeTierBalance.armorBoost(level)),
                    switch (level) { case 1 -> "II"; case 2 -> "III"; default -> "IV"; });
            case "tooltip.belnerix.understanding.ares_forged.shatter.known" ->
                Component.m_237110_(prefix+"ares_shatter", 10 * ForgeTierBalance.shatterCap(level));
            case "tooltip.belnerix.understanding.bow_false.legacy.known" ->
                Component.m_237110_(prefix+"bow_base", ForgeTierBalance.bowBonus(level));
            case "tooltip.belnerix.understanding.bow_false.critical.known" ->
                Component.m_237110_(prefix+"bow_critical", pct(ForgeTierBalance.bowChance(level)),
                    pct(ForgeTierBalance.bowCritical(level)));
            case "tooltip.belnerix.understanding.hebe_false.wine.known" ->
                Component.m_237110_(prefix+"hebe_wine", ForgeTierBalance.blessings(level),
                    ForgeTierBalance.cooldown(level) / 1200);
            case "tooltip.belnerix.hebe.forged.shelter.known" ->
                Component.m_237110_(prefix+"hebe_shelter", pct(ForgeTierBalance.revival(level)));
            case "tooltip.belnerix.hebe.forged.effect" ->
                Component.m_237110_(prefix+"hebe_food", ForgeTierBalance.foodTicks(level) / 1200);
            // The rite key changes only at level 3, while the suppression key below is always
            // replaced, with its own level-3 variant.
            case "tooltip.belnerix.understanding.hebe_false.rite.known" ->
                Component.m_237115_(level == 3
                    ? "tooltip.belnerix.revised.hebe.rite_III" : revised);
            case "tooltip.belnerix.understanding.ares_false.suppression.known" ->
                Component.m_237115_(level == 3
                    ? "tooltip.belnerix.revised.ares.suppression_III"
                    : "tooltip.belnerix.revised.ares.suppression_forged");
            default -> Component.m_237115_(revised);
        };
    }

    private static int pct(double value) {
        // Math.round rounds halves up, so 0.125 becomes 13.
        return (int) Math.round(value * 100);
    }

    // One decimal place, with a trailing ".0" dropped.
    private static String number(float value) {
        // Locale.ROOT keeps the decimal point a dot in every locale; 12.46 becomes "12.5" and 25.0
        // becomes "25".
        return String.format(Locale.ROOT, "%.1f", value)
            .replaceAll("\\.0$", "");
    }
    private ForgeTierText() {}
}
