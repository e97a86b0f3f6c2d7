/*
 * Keeps one arena registry per server level, with levels looked up by identity and arenas by UUID.
 * Entries for a level are dropped when that level unloads, and everything is cleared when the
 * server stops.
 */
package dev.belnerix.stymphalus;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BirdArenas {
    private static final Map<ServerLevel, Map<UUID, BirdArena>> LEVELS = new IdentityHashMap<>();
    private BirdArenas() {}
    /**
     * An unknown level falls back to an empty map, so the lookup returns null without creating an
     * entry for that level.
     */
    public static BirdArena get(ServerLevel level, UUID id) { return LEVELS.getOrDefault(level, Map.of()).get(id); }
    public static void put(ServerLevel level, UUID id, BirdArena arena) {
        // A level's inner map is created on its first put; putting the same id again replaces the
        // earlier arena.
        LEVELS.computeIfAbsent(level, k -> new HashMap<>()).put(id, arena);
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel l) LEVELS.remove(l);
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { LEVELS.clear(); }
}
