// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.EventPriority: listener ordering, HIGHEST first.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
