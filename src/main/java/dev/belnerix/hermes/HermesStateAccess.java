/*
 * Exposes one byte of state through a same-named getter and setter pair.
 */
package dev.belnerix.hermes;

public interface HermesStateAccess {
    byte hermes$state();

    void hermes$state(byte value);
}
