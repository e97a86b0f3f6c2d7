/*
 * Control flag written by ControlGuard.sync and read by ControlGuard.eligible.
 */
package dev.belnerix.protection;

public interface ControlGuardAccess {
    boolean oe$controlActive();

    void oe$controlActive(boolean active);
}
