/*
 * Holds no state or behavior, and its private constructor prevents instances.
 */
package dev.belnerix.talos;

public final class TalosHud {
	private TalosHud() {
	}
}
