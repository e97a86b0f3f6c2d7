/*
 * Immutable snapshot of the guard's per-entity flags, health and rejected count. Its constructor
 * is package-private.
 */
package dev.belnerix.protection;

public final class GuardState {
  public final boolean initialized;
  public final boolean lawfulDeath;
  public final boolean repairing;
  public final float health;
  public final long rejected;

  /**
   * The parameter order (health second) differs from the field order, so positional arguments must
   * follow this signature.
   */
  GuardState(boolean initialized, float health,
             boolean lawfulDeath, boolean repairing,
             long rejected) {
    this.initialized = initialized;
    this.health = health;
    this.lawfulDeath = lawfulDeath;
    this.repairing = repairing;
    this.rejected = rejected;
  }
}
