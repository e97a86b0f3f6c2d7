/*
 * Getter and setter pair for a per-object issued flag.
 */
package dev.belnerix.orionextras;

public interface LaunchOriginAccess { boolean moon$issued(); void moon$issued(boolean value); }
