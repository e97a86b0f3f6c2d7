/*
 * Names the Orion boss animation clips and gives each one a length in seconds and a locomotion
 * flag. find maps the custom Orion names to fixed lengths, with the four hold poses sharing a zero
 * length and the flag set. Any other name falls through to an exact-name search of ORIGINAL.
 */
package dev.belnerix.orion;

import java.util.List;

public final class OrionAnimations {
  public static final String NEUTRAL = "Orion_Bow_Ready";
  public static final String GROUND_REST = "Orion_Ground_Rest";
  public static final String REST = "Orion_Rest_Hold";
  public static final String QUICK_RELEASE = "Orion_Quick_Release";

  public record Clip(String name, double seconds, boolean locomotion) {
  }

  public static final List<Clip> ORIGINAL = List.of(
      new Clip("Archery_Shot_1", 1.0, false),
      new Clip("Draw_and_Shoot_from_Back_1", 7.833333492279053, false),
      new Clip("Jump_Down_from_Wall", 1.2916666269302368, false),
      new Clip("Running", 0.6666666865348816, true),
      new Clip("Sit_to_standTransition_Female_2", 2.2916667461395264, false),
      new Clip("Walk_Backward_with_Bow_1", 1.5, true),
      new Clip("Walking", 1.0416666269302368, true)
  );

  public static Clip find(String name) {
    return switch (name) {
      case "Orion_Shadow_Shift" -> new Clip(name, 0.4, false);
      case "Orion_Piercing_Draw" -> new Clip(name, 7.833333492279053, false);
      case "Orion_Phase_Transition" -> new Clip(name, 2.0, false);
      case "Orion_Escape" -> new Clip(name, 0.8, false);
      case "Orion_Sidestep" -> new Clip(name, 0.5, false);
      case GROUND_REST, NEUTRAL, REST, "Orion_Neutral_Hold" -> new Clip(name, 0.0, true);
      case QUICK_RELEASE -> new Clip(name, 0.55, false);
      // A miss here returns null, so callers must check the result. A null name throws
      // NullPointerException at the switch before reaching this branch.
      default -> ORIGINAL.stream().filter(clip -> clip.name().equals(name)).findFirst().orElse(null);
    };
  }

  private OrionAnimations() {
  }
}
