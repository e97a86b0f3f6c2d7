/*
 * Declares a Forge config spec holding one bounded value, the patrol radius, and exposes its
 * current value through a static getter.
 */
package dev.belnerix.kyknoscombat;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TideSettings {
  private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

  public static final ForgeConfigSpec.DoubleValue PATROL_RADIUS = BUILDER
      .comment("Maximum non-combat patrol radius around the persistent spawn anchor, in blocks.")
      .defineInRange("patrolRadius", 8.0D, 4.0D, 12.0D);

  /**
   * SPEC must be built after every define call on BUILDER, so this field has to stay below the
   * value fields.
   */
  public static final ForgeConfigSpec SPEC = BUILDER.build();

  public static double patrolRadius() {
    return PATROL_RADIUS.get();
  }

  private TideSettings() {}
}
