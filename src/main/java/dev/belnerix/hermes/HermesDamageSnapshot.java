/*
 * Accessor reporting whether an entity was airborne in a damage snapshot.
 */
package dev.belnerix.hermes;

public interface HermesDamageSnapshot {
    boolean hermes$airborne();
}
