/*
 * Immutable per-boss tuning values; BossEnvironment reads canBurn to decide fire handling.
 */
package dev.belnerix.bosscore;

public record BossDefinition(
    String id,
    boolean huntsCreatures,
    boolean canBurn,
    double territoryRadius,
    double patrolRadius,
    double patrolSpeed,
    int pauseMin,
    int pauseRange,
    int scanInterval) {
}
