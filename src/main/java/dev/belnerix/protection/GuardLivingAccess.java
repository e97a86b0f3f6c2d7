/*
 * Mixed-in accessor that GuardLife.repair casts a living entity to, in order to clear its death
 * state.
 */
package dev.belnerix.protection;

public interface GuardLivingAccess {
  void oe$clearDeath();
}
