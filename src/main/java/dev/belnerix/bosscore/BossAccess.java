/*
 * Gives boss mob entities access to their BossRuntime and a way to reset combat.
 */
package dev.belnerix.bosscore;

public interface BossAccess {
	BossRuntime bossCore$runtime();

	void bossCore$resetCombat();
}
