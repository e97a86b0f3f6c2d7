/*
 * Defines one config switch, hideBeforeCombat (default true), built into SPEC; show combines it
 * with a boss's engaged flag to decide whether a bar appears.
 */
package dev.belnerix.bosshud;

import net.minecraftforge.common.ForgeConfigSpec;

public final class BossHudConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue HIDE_BEFORE_COMBAT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        HIDE_BEFORE_COMBAT = b
            .comment("Boss 进入战斗模式前隐藏血条（默认开启）。关闭后恢复原有显示规则。",
                     "Hide boss bars before combat, including idle and pre-combat introductions.",
                     "Combat phase transitions remain visible. This changes only the local HUD.")
            .define("hideBeforeCombat", true);
        SPEC = b.build();
    }

    /**
     * Example: with hiding on, an idle boss gives false; with hiding off, every bar shows whatever
     * engaged is.
     */
    public static boolean show(boolean engaged) {
        return !HIDE_BEFORE_COMBAT.get() || engaged;
    }

    private BossHudConfig() {}
}
