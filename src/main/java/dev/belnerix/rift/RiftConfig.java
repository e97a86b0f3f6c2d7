/*
 * Declares the rift settings as a Forge config spec under the section ex_space_fracture, with a
 * default and a range for each value. ExRift reads these values once for each new rift.
 */
package dev.belnerix.rift;

import net.minecraftforge.common.ForgeConfigSpec;

public final class RiftConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue WIDTH, HEIGHT, RADIUS, PULL;
    public static final ForgeConfigSpec.IntValue LIFE;

    static {
        var b = new ForgeConfigSpec.Builder();
        b.push("ex_space_fracture");
        WIDTH = b.comment("Horizontal core width in blocks.").defineInRange("width", 4.3D, 1.0D, 8.0D);
        HEIGHT = b.comment("Core height; branching tips extend beyond the core.")
            .defineInRange("height", 0.9D, 0.3D, 2.0D);
        // The minimum of 40 ticks leaves time after the 8 opening and 16 closing ticks for an
        // active phase, which then lasts at least 16 ticks.
        LIFE = b.comment("Total server ticks, including 8 opening and 16 closing ticks.")
            .defineInRange("lifetimeTicks", 120, 40, 400);
        RADIUS = b.defineInRange("attractionRadius", 6.0D, 1.0D, 12.0D);
        // At the 0.150 maximum, strength is 2, so the base speed profile is scaled by about 1.41
        // before the 0.50 cap.
        PULL = b.comment("Pull steering strength; 0 disables attraction. Existing 0.075 uses the normal inward-speed profile; larger values pull faster. The legacy key is retained for existing worlds.")
            .defineInRange("pullAcceleration", 0.075D, 0.0D, 0.150D);
        b.pop(); SPEC = b.build();
    }

    private RiftConfig() {}
}
