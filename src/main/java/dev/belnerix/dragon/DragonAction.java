/*
 * The dragon's behaviour states, each with an animation suffix, a duration in ticks and a loop
 * flag. Clients receive the ordinal through synced data, so the order of constants decides how
 * they decode it.
 */
package dev.belnerix.dragon;

public enum DragonAction {
  /**
   * Looping states have a duration of zero.
   */
  IDLE("coiled_idle", 0, true), ALERT("awakening", 60, false), UNCOIL("uncoil", 120, false), CHASE("move", 0, true),
  BITE("bite", 44, false), BODY_RAM("tail_sweep", 60, false), BEAM_CHARGE("venom_charge", 48, false),
  BEAM_ACTIVE("venom_spit", 80, true), RESET("move", 0, true), DEATH("death", 100, false);

  public final String animation;
  public final int duration;
  public final boolean loop;

  DragonAction(String animation, int duration, boolean loop) {
    this.animation = animation;
    this.duration = duration;
    this.loop = loop;
  }
}
