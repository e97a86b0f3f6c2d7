/*
 * Declares the dragon_teeth config section read by CursePlan.prepare: the curse list, the curse
 * duration in ticks and the amplifier cap.
 */
package dev.belnerix.colchis;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TeethConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CURSES;
    public static final ForgeConfigSpec.IntValue DURATION;
    public static final ForgeConfigSpec.IntValue MAX_AMPLIFIER;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("dragon_teeth");
        // Only strings starting with minecraft: pass validation, and an empty list is allowed,
        // which leaves CursePlan with no curse to pick.
        CURSES = builder.comment("Vanilla harmful non-instant effects eligible for every third arrow.")
                .defineListAllowEmpty("curses", List.of(
                        "minecraft:slowness", "minecraft:weakness", "minecraft:mining_fatigue",
                        "minecraft:poison", "minecraft:nausea", "minecraft:hunger", "minecraft:blindness"),
                        value -> value instanceof String text && text.startsWith("minecraft:"));
        DURATION = builder.defineInRange("curse_ticks", 200, 20, 1200);
        // This cap bounds the stacking in CursePlan.prepare, so repeated curses never exceed level
        // III.
        MAX_AMPLIFIER = builder.comment("0 = I, 2 = III").defineInRange("maximum_amplifier", 2, 0, 2);
        builder.pop();
        SPEC = builder.build();
    }

    private TeethConfig() { }
}
