/*
 * Defines two ritual options: whether to soften the reveal flash, and the stream count, from 2 to
 * 10 with 7 as default.
 */
package dev.belnerix.hebe;

import net.minecraftforge.common.ForgeConfigSpec;

public final class HebeRitualConfig {
    /**
     * SPEC is built in the static block only after both values are defined.
     */
    public static final ForgeConfigSpec SPEC; public static final ForgeConfigSpec.BooleanValue REDUCED_FLASH; public static final ForgeConfigSpec.IntValue STREAMS;
    static { var b = new ForgeConfigSpec.Builder(); REDUCED_FLASH = b.comment("Reduce the platinum reveal flash. The full two-second blackout is preserved.").define("reducedFlash", false); STREAMS = b.comment("Maximum liquid streams per ritual; independent of particles setting.").defineInRange("nectarStreams", 7, 2, 10); SPEC = b.build(); }
    private HebeRitualConfig() {}
}
