// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the connected players (by UUID), operators, joining, saving, respawning, each one's advancement progress.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(PlayerList.class);

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) { return playersByUUID.get(id); }

    /** Sends a system message to every player and the server console. */
    public void m_240416_(net.minecraft.network.chat.Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer player : List.copyOf(players)) player.m_213846_(message);
    }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    /** Grants operator permission (level 4) to the profile. */
    public void op(GameProfile profile) { ops.add(profile.getId()); }

    private File dataFile(UUID id) {
        java.nio.file.Path dir = server.m_129843_(LevelResource.f_78176_);
        return dir == null ? null : dir.resolve(id + ".dat").toFile();
    }

    /** The player's advancement progress: the one held while he is on (a respawned player keeps it), else read from advancements/<uuid>.json. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        java.nio.file.Path dir = server.m_129843_(LevelResource.f_78182_);
        PlayerAdvancements progress = advancements.computeIfAbsent(player.m_20148_(), id -> new PlayerAdvancements(this, server.m_129889_(),
                dir == null ? null : dir.resolve("advancements").resolve(id + ".json"), player));
        progress.setPlayer(player);
        return progress;
    }

    /** Joins a player: loads its saved data if any, into the level of its saved dimension (else the overworld), gives it a
     *  connection, adds it to its level, fires PlayerLoggedInEvent. */
    public ServerGamePacketListenerImpl placeNewPlayer(ServerPlayer player) {
        File file = dataFile(player.m_20148_());
        ServerLevel level = server.m_129783_();
        if (file != null && file.isFile()) {
            try {
                CompoundTag data = NbtIo.m_128937_(file);
                player.m_20258_(data);
                ServerLevel saved = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(data.m_128461_("Dimension"))));
                if (saved != null) level = saved;
            } catch (IOException e) {
                LOGGER.warn("Failed to load player data for {}", player.m_36316_().getName(), e);
            }
        }
        player.m_284535_(level);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        player.m_284548_().m_8834_(player);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(this, player));
        net.minecraftforge.event.ForgeEventFactory.firePlayerLoggedIn(player);
        return connection;
    }

    protected void save(ServerPlayer player) {
        File file = dataFile(player.m_20148_());
        if (file == null) return;
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.m_36316_().getName(), e);
        }
        player.m_8960_().save();
    }

    public void m_11302_() {
        for (ServerPlayer player : List.copyOf(players)) save(player);
    }

    /** A player leaves: PlayerLoggedOutEvent, save, removal from its level and the list. */
    public void remove(ServerPlayer player) {
        net.minecraftforge.event.ForgeEventFactory.firePlayerLoggedOut(player);
        save(player);
        player.m_142467_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.m_20148_(), player);
        advancements.remove(player.m_20148_());
    }

    /**
     * Replaces a (dead or returning) player with a fresh one in its respawn dimension: everything is
     * copied when keepEverything (returning from the End), else only Forge's "PlayerPersisted" data;
     * then PlayerEvent.Clone lets mods copy the rest, and PlayerRespawnEvent fires.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_142467_(Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129880_(old.m_8963_());
        if (level == null) level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.f_8906_ = old.f_8906_;
        if (fresh.f_8906_ != null) fresh.f_8906_.f_9743_ = fresh;
        if (keepEverything) {
            fresh.m_20258_(old.m_20240_(new CompoundTag()));
        } else if (old.getPersistentData().m_128441_("PlayerPersisted")) {
            fresh.getPersistentData().m_128365_("PlayerPersisted", old.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(fresh, old, !keepEverything));
        fresh.m_20234_(old.m_19879_());
        var spawn = old.m_8961_() != null && level.m_46472_().equals(old.m_8963_()) ? old.m_8961_() : level.m_220360_();
        fresh.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_8834_(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.m_20148_(), fresh);
        net.minecraftforge.event.ForgeEventFactory.firePlayerRespawnEvent(fresh, keepEverything);
        return fresh;
    }
}
