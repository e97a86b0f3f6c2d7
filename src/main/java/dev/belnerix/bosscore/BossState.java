/*
 * Lifecycle and behaviour states that BossRuntime publishes to clients.
 */
package dev.belnerix.bosscore;

public enum BossState { DORMANT, AWAKENING, PATROLLING, ALERT, COMBAT, RETURNING, DYING }
