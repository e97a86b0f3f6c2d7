// Stand-in for Dummmmmmy's net.mehvahdjukaar.dummmmmmy.common.CritRecord: whether a hit was a crit and its multiplier.
package net.mehvahdjukaar.dummmmmmy.common;

public record CritRecord(boolean isCrit, float critMult) {}
