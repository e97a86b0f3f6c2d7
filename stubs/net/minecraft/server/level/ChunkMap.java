// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: the server chunk map: tracks which entities are sent to which players; loads, generates, saves and unloads chunks.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.simple.SimpleChannel;

public class ChunkMap {
    final ServerLevel f_140133_;
    private final Int2ObjectMap<TrackedEntity> f_140150_ = new Int2ObjectOpenHashMap<>();
    /** Vanilla packets sent to tracking players, kept for inspection (mod channel packets are delivered). */
    public final List<Packet<?>> sent = new ArrayList<>();

    public ChunkMap(ServerLevel level) { this.f_140133_ = level; }

    /** Delivers a packet to a client: a mod channel packet is handled in-process, anything else is recorded. */
    void deliver(Packet<?> packet) {
        if (packet instanceof SimpleChannel.ChannelPacket<?> channel) channel.handle();
        else sent.add(packet);
    }

    protected void addEntity(Entity entity) {
        if (f_140150_.containsKey(entity.m_19879_())) return;
        TrackedEntity tracked = new TrackedEntity(entity);
        f_140150_.put(entity.m_19879_(), tracked);
        tracked.updatePlayers(f_140133_.m_6907_());
        if (entity instanceof ServerPlayer player)
            for (TrackedEntity other : f_140150_.values()) if (other != tracked) other.updatePlayer(player);
    }
    protected void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) for (TrackedEntity t : f_140150_.values()) t.removePlayer(player);
        TrackedEntity tracked = f_140150_.remove(entity.m_19879_());
        if (tracked != null) for (ServerPlayer player : new ArrayList<>(tracked.f_140475_)) tracked.removePlayer(player);
    }

    /** The server's default view distance in chunks (server.properties view-distance). */
    private static final int VIEW_DISTANCE = 10;

    /** Chunks each player receives (a square of VIEW_RADIUS around it); entering ones post ChunkWatchEvent.Watch. */
    private static final int VIEW_RADIUS = 2;
    private final Map<ServerPlayer, Long> playerChunk = new HashMap<>();

    /** Sends tracked entities' changes (motion) to their trackers, and the chunks players newly see; loads the chunks
     *  around a player who came into another; unloads the chunks that no ticket keeps and nothing asked for since the
     *  last tick. */
    void tick() {
        for (TrackedEntity t : new ArrayList<>(f_140150_.values())) {
            t.updatePlayers(f_140133_.m_6907_());
            t.f_140471_.sendChanges();
        }
        playerChunk.keySet().retainAll(f_140133_.m_6907_());
        for (ServerPlayer player : new ArrayList<>(f_140133_.m_6907_())) {
            ChunkPos now = new ChunkPos(player.m_20183_());
            Long before = playerChunk.put(player, now.m_45588_());
            if (before != null && before == now.m_45588_()) continue;
            ChunkPos old = before == null ? null : new ChunkPos(before);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) f_140133_.m_6325_(now.f_45578_ + dx, now.f_45579_ + dz); // the chunks around him load
            for (int dx = -VIEW_RADIUS; dx <= VIEW_RADIUS; dx++) for (int dz = -VIEW_RADIUS; dz <= VIEW_RADIUS; dz++) {
                int x = now.f_45578_ + dx, z = now.f_45579_ + dz;
                if (old != null && Math.abs(x - old.f_45578_) <= VIEW_RADIUS && Math.abs(z - old.f_45579_) <= VIEW_RADIUS) continue;
                MinecraftForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new ChunkPos(x, z), f_140133_));
            }
        }
        if (f_140133_.folder == null) return; // a level with no save keeps its chunks
        long now = f_140133_.m_46467_();
        for (LevelChunk chunk : new ArrayList<>(f_140133_.loadedChunks()))
            if (chunk.lastAccess < now - 1 && !ticking(chunk.m_7697_())) unload(chunk);
    }

    // ---- chunks: loaded when asked for, kept by tickets, saved as they unload and when the server saves

    /** The radius around the overworld's spawn that its spawn-chunk ticket keeps loaded. */
    private static final int SPAWN_RADIUS = 11;
    /** The starts of chunks asked for at ChunkStatus.STRUCTURE_STARTS (or near a chunk being generated), by chunk. */
    private final Map<Long, ChunkAccess> starts = new HashMap<>();

    static int distance(ChunkPos a, ChunkPos b) { return Math.max(Math.abs(a.f_45578_ - b.f_45578_), Math.abs(a.f_45579_ - b.f_45579_)); }

    /** Whether a ticket keeps the chunk loaded and ticking: a player within view distance, the overworld's spawn chunks,
     *  a forced chunk, or a region ticket that reaches it. */
    public boolean ticking(ChunkPos pos) {
        for (ServerPlayer player : f_140133_.m_6907_()) if (distance(pos, new ChunkPos(player.m_20183_())) <= VIEW_DISTANCE) return true;
        if (f_140133_.m_46472_() == Level.f_46428_ && distance(pos, new ChunkPos(f_140133_.m_220360_())) <= SPAWN_RADIUS) return true;
        return f_140133_.m_8902_().contains(pos.m_45588_()) || f_140133_.m_7726_().ticketed(pos);
    }

    /** A chunk leaves: ChunkEvent.Unload, then it is saved if changed, then its block entities unload with it. */
    private void unload(LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, f_140133_));
        if (chunk.isUnsaved()) save(chunk);
        f_140133_.unload(chunk);
    }

    /** saveAllChunks: every changed loaded chunk written to the world's save. */
    public void saveAllChunks() {
        if (f_140133_.folder != null) for (LevelChunk chunk : f_140133_.loadedChunks()) if (chunk.isUnsaved()) save(chunk);
    }

    private File file(ChunkPos pos) { return f_140133_.folder.resolve("region").resolve("c." + pos.f_45578_ + "." + pos.f_45579_ + ".dat").toFile(); }

    /** Writes the chunk's tag (ChunkDataEvent.Save lets mods add to it) to its file in the level's region folder. */
    private void save(LevelChunk chunk) {
        CompoundTag tag = ChunkSerializer.write(f_140133_, chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, f_140133_, tag));
        File file = file(chunk.m_7697_());
        file.getParentFile().mkdirs();
        try { NbtIo.m_128944_(tag, file); } catch (IOException e) { throw new UncheckedIOException(e); }
        chunk.m_8092_(false);
    }

    @Nullable private CompoundTag read(ChunkPos pos) {
        File file = f_140133_.folder == null ? null : file(pos);
        if (file == null || !file.isFile()) return null;
        try { return NbtIo.m_128937_(file); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Fills a chunk entering the level: from its save (ChunkDataEvent.Load; its block entities made by their blocks and
     *  loaded from their tags), or generated: its terrain, its own starts, references to the starts within 8 chunks that
     *  reach into it, and the pieces of those starts inside it, as the game's features step places them. A chunk no one
     *  changed and no structure reaches is not saved: generating it again gives the same. */
    void load(LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        CompoundTag saved = read(pos);
        if (saved == null) {
            generate(chunk);
            return;
        }
        ProtoChunk proto = ChunkSerializer.m_188230_(f_140133_, null, pos, saved);
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Load(proto, f_140133_, saved));
        System.arraycopy(proto.m_7103_(), 0, chunk.m_7103_(), 0, chunk.m_7103_().length);
        proto.m_6633_().forEach(chunk::putStart);
        proto.m_62769_().forEach((structure, from) -> from.forEach((long start) -> chunk.addReference(structure, start)));
        ListTag blockEntities = saved.m_128437_("block_entities", 10);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag tag = blockEntities.m_128728_(i);
            BlockPos at = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
            BlockState state = chunk.m_8055_(at);
            BlockEntity be = state.m_60734_() instanceof EntityBlock block ? block.m_142194_(at, state) : null;
            if (be == null) continue;
            be.m_142466_(tag);
            f_140133_.m_151523_(be);
        }
        chunk.m_8092_(proto.isUnsaved());
    }

    private void generate(LevelChunk chunk) {
        ServerChunkCache source = f_140133_.m_7726_();
        ChunkPos pos = chunk.m_7697_();
        source.m_8481_().buildTerrain(chunk, source.m_214994_());
        starts(pos).m_6633_().forEach(chunk::putStart);
        BoundingBox box = new BoundingBox(pos.m_45604_(), f_140133_.m_141937_(), pos.m_45605_(), pos.m_45604_() + 15, f_140133_.m_151558_(), pos.m_45605_() + 15);
        for (int x = pos.f_45578_ - 8; x <= pos.f_45578_ + 8; x++) for (int z = pos.f_45579_ - 8; z <= pos.f_45579_ + 8; z++) {
            long from = ChunkPos.m_45589_(x, z);
            startsAt(x, z).m_6633_().forEach((structure, start) -> { if (start.m_73601_().m_71049_(box)) chunk.addReference(structure, from); });
        }
        // Structures reaching the chunk place in the structure registry's order, by id, as the game's decoration does
        // within a step, so where two overlap the same one comes last in every run.
        Registry<Structure> structures = f_140133_.m_9598_().m_175515_(Registries.f_256944_);
        List<Map.Entry<Structure, LongSet>> reaching = new ArrayList<>(chunk.m_62769_().entrySet());
        reaching.sort(Comparator.comparing(e -> structures.m_7981_(e.getKey())));
        for (Map.Entry<Structure, LongSet> e : reaching)
            for (long from : e.getValue()) {
                StructureStart start = startsAt((int) from, (int) (from >>> 32)).m_213652_(e.getKey());
                if (start != null) start.m_226850_(f_140133_, f_140133_.m_215010_(), source.m_8481_(), f_140133_.m_213780_(), box, pos);
            }
        chunk.m_8092_(!chunk.m_62769_().isEmpty()); // bare terrain is made again alike; what structures placed is saved
    }

    /** The chunk at ChunkStatus.STRUCTURE_STARTS: the loaded chunk, else one holding its starts, made on first request. */
    ChunkAccess startsAt(int x, int z) { return f_140133_.hasChunk(x, z) ? f_140133_.m_6325_(x, z) : starts(new ChunkPos(x, z)); }

    private ChunkAccess starts(ChunkPos pos) {
        ServerChunkCache source = f_140133_.m_7726_();
        return starts.computeIfAbsent(pos.m_45588_(), key -> source.m_8481_().createStructures(f_140133_, source.m_255415_(), new ProtoChunk(pos, f_140133_)));
    }

    public class TrackedEntity {
        final ServerEntity f_140471_;
        private final Entity f_140472_;
        /** The players that see the entity now. */
        final java.util.Set<ServerPlayer> f_140475_ = new java.util.LinkedHashSet<>();
        TrackedEntity(Entity entity) { this.f_140472_ = entity; this.f_140471_ = new ServerEntity(entity, ChunkMap.this::deliver); }

        void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : new ArrayList<>(players)) updatePlayer(player);
            for (ServerPlayer player : new ArrayList<>(f_140475_)) if (!players.contains(player)) removePlayer(player);
        }

        /** A player within the entity's tracking range (its type's range, capped by the view distance, measured flat) sees it. */
        void updatePlayer(ServerPlayer player) {
            if (player == f_140472_) return;
            double range = Math.min(f_140472_.m_6095_().m_20681_() * 16, (VIEW_DISTANCE - 1) * 16);
            double dx = player.m_20185_() - f_140472_.m_20185_(), dz = player.m_20189_() - f_140472_.m_20189_();
            if (dx * dx + dz * dz <= range * range && !player.m_213877_()) {
                if (f_140475_.add(player)) {
                    f_140471_.sendPairingData(player, ChunkMap.this::deliver);
                    f_140472_.m_6457_(player);
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, f_140472_));
                }
            } else removePlayer(player);
        }

        void removePlayer(ServerPlayer player) {
            if (f_140475_.remove(player)) f_140472_.m_6452_(player);
        }
    }
}
