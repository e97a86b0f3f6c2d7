/*
 * Declares the mod's config spec with one bounded value, the Ring of Shared Fate hostile search
 * radius. The value defaults to 16 and is limited to 1–64 blocks.
 */
package dev.belnerix.twins;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TwinsRelicConfig {
    public static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.DoubleValue RADIUS;
    static {
        var b = new ForgeConfigSpec.Builder();
        RADIUS = b.comment("Nearest hostile search radius for Ring of Shared Fate, in blocks.")
                .defineInRange("sharedFateSearchRadius", 16.0, 1.0, 64.0);
        SPEC = b.build();
    }
    /**
     * Returns 16.0 until the config is loaded, so callers work before the file is read.
     */
    public static double radius() { return SPEC.isLoaded() ? RADIUS.get() : 16.0; }
    private TwinsRelicConfig() {}
}
