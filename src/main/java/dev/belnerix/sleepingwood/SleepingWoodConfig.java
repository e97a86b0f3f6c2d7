/*
 * Defines the Forge config spec for the Sleeping Wood encounter: two distances in blocks and two
 * durations in seconds, grouped under an encounter section.
 */
package dev.belnerix.sleepingwood;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SleepingWoodConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue TRIGGER_RADIUS;
    public static final ForgeConfigSpec.DoubleValue INTERACTION_RADIUS;
    public static final ForgeConfigSpec.IntValue CHOICE_TIMEOUT;
    public static final ForgeConfigSpec.IntValue REOFFER_COOLDOWN;

    static {
        // Values are defined between push and pop so that they sit inside the encounter section,
        // and build runs last so that the spec contains all four.
        ForgeConfigSpec.Builder building = new ForgeConfigSpec.Builder();
        building.comment("Sleeping Wood opening; combat balance remains in OrionTuning.",
                        "Natural rarity is separately editable in data/belnerix/worldgen/structure_set/sleeping_wood_court.json.")
                .push("encounter");
        // Each defineInRange takes a name, a default, a minimum and a maximum; the trigger radius
        // defaults to 16 within the range 8 to 24.
        TRIGGER_RADIUS = building.comment("Distance from Orion's seat to a survival/adventure player, in blocks.")
                .defineInRange("triggerRadius", 16.0, 8.0, 24.0);
        INTERACTION_RADIUS = building.comment("Maximum distance for a current invitation or choice.")
                .defineInRange("interactionRadius", 24.0, 16.0, 40.0);
        CHOICE_TIMEOUT = building.comment("Seconds before an unanswered invitation safely cancels.")
                .defineInRange("choiceTimeoutSeconds", 60, 10, 300);
        REOFFER_COOLDOWN = building.comment("Seconds before right-click can request another invitation.")
                .defineInRange("reofferCooldownSeconds", 8, 2, 60);
        building.pop();
        SPEC = building.build();
    }

    private SleepingWoodConfig() {
    }
}
