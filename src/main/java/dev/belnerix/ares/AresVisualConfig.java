/*
 * Builds a Forge config spec for Ares visuals: a geometry quality level, a decorative particle
 * density and a contact-flash switch, each read through its static value.
 */
package dev.belnerix.ares;

import net.minecraftforge.common.ForgeConfigSpec;

/** Quality gates for Ares custom mesh presentation. Combat feedback is never gated. */
public final class AresVisualConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.EnumValue<Quality> QUALITY;
    public static final ForgeConfigSpec.DoubleValue PARTICLE_DENSITY;
    public static final ForgeConfigSpec.BooleanValue STRONG_CONTACT_FLASHES;

    /**
     * Geometry levels for the quality setting, which defaults to STANDARD.
     */
    public enum Quality{LOW,STANDARD,HIGH}

    static {
        var b=new ForgeConfigSpec.Builder();
        QUALITY=b.comment("Geometry detail; all levels retain fist trails, confirmed hits and skill cues.").defineEnum("quality",Quality.STANDARD);
        // Density is limited to 0..1 and defaults to full.
        PARTICLE_DENSITY=b.comment("Decorative mesh sparks/embers only. Zero keeps all essential feedback.").defineInRange("particleDensity",1D,0D,1D);
        STRONG_CONTACT_FLASHES=b.comment("Stronger small contact flashes; never a fullscreen flash or camera shake.").define("strongContactFlashes",false);
        // SPEC is built after all three values are defined, so it contains each of them.
        SPEC=b.build();
    }
    private AresVisualConfig(){}
}
