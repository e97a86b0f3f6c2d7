/*
 * Stores, for each player, the game time at which their moon eye may be used again, kept in the
 * overworld's saved data. Callers ask remaining or call reserve, which starts a 100 tick wait and
 * marks the data for saving. On login, respawn and dimension change, the moon eye item cooldown
 * call runs and relic status is sent to the player.
 */
package dev.belnerix.orionextras;

import dev.belnerix.ModItems;
import dev.belnerix.relics.RelicStatusNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Per-player five-second moon eye cooldowns, saved with the world so they survive restarts. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class MoonEyeCooldowns extends SavedData {
    /**
     * Values are absolute game times when the wait ends, not counts of ticks left.
     */
    private final Map<java.util.UUID, Long> ready = new HashMap<>();
    public static MoonEyeCooldowns get(final MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(MoonEyeCooldowns::load,
                MoonEyeCooldowns::new, "belnerix_moon_eye_cooldowns");
    }
    public long remaining(final MinecraftServer server, final java.util.UUID player) {
        // Ready 1100 at time 1040 gives 60; unknown players and times already past give 0.
        return Math.max(0L, ready.getOrDefault(player, 0L) - server.m_129783_().m_46467_());
    }
    public boolean reserve(final MinecraftServer server, final java.util.UUID player) {
        long now = server.m_129783_().m_46467_();
        // A player who is still waiting is refused and nothing changes.
        if (remaining(server, player) > 0L) return false;
        ready.put(player, now + 100L);
        // Past 4096 entries, entries that have already expired at now are dropped; the one just
        // added is in the future, so it stays.
        if (ready.size() > 4096) ready.entrySet().removeIf(entry -> entry.getValue() <= now);
        m_77762_(); return true;
    }
    public static void display(final ServerPlayer player) {
        player.m_36335_().m_41527_(ModItems.MOON_CHASING_EYE.get());
        RelicStatusNetwork.send(player);
    }
    @SubscribeEvent public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) display(player);
    }
    @SubscribeEvent public static void respawn(final PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) display(player);
    }
    @SubscribeEvent public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) display(player);
    }
    private static MoonEyeCooldowns load(final CompoundTag tag) {
        // Reads the Players list as compound rows (tag type 10) and skips any row that lacks a
        // Player id.
        MoonEyeCooldowns result = new MoonEyeCooldowns(); ListTag list = tag.m_128437_("Players", 10);
        for (Tag value : list) { CompoundTag row = (CompoundTag) value;
            if (row.m_128403_("Player")) result.ready.put(row.m_128342_("Player"), row.m_128454_("Ready")); }
        return result;
    }
    @Override public CompoundTag m_7176_(final CompoundTag tag) {
        // Writes one row per player holding the UUID and the ready time, which load reads back.
        ListTag list = new ListTag(); ready.forEach((id, time) -> { CompoundTag row = new CompoundTag();
            row.m_128362_("Player", id); row.m_128356_("Ready", time); list.add(row); });
        tag.m_128365_("Players", list); return tag;
    }
}
