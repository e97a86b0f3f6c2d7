/*
 * Builds a Forge config spec with two boolean switches, both defaulting to true: one for an
 * optional Photon effects backend and one for a blur while stunned. The static block fills the
 * public fields once when the class loads, and SPEC is built last, after every value has been
 * defined.
 */
package dev.belnerix.effects;

import net.minecraftforge.common.ForgeConfigSpec;

public final class WeaponVfxConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue PHOTON_ENABLED;
    public static final ForgeConfigSpec.BooleanValue BULL_STUN_BLUR;

    static {
        final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        PHOTON_ENABLED = b.comment(
                "Use the optional Photon backend for supported weapon effects.",
                "Missing Photon, invalid effect resources, or the minimal particle setting use native effects.",
                "Weapon damage and server mechanics are unaffected."
        ).define("photonEnabled", true);
        BULL_STUN_BLUR = b.comment("Soft blur while stunned by a Colchian bull; server restrictions are always active.")
                .define("bullStunBlur", true);
        SPEC = b.build();
    }

    /**
     * Holds only static state, and the private constructor keeps it from being instantiated.
     */
    private WeaponVfxConfig() {}
}
