/*
 * Lets code read and set one boolean guardian-tracked flag on implementers.
 */
package dev.belnerix.combat;

public interface GuardianStateAccess {
    boolean imaginationkiller$isGuardianTracked();

    void imaginationkiller$setGuardianTracked(boolean tracked);
}
