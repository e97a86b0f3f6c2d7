// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the server's level: entity manager, tick of time/entities/block entities, saved data, packets as records.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.core.BlockPos;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;

/**
 * Imitates the server level. The constructor builds the chunk cache, shared spawn, save folder and
 * entity manager from the dimension's level stem. Each m_8793_ call advances weather and the
 * clocks, then ticks blocks, the chunk map, entities and block entities. The entity manager's
 * callbacks keep the tick list, players and mobs in step, and particles go into sentParticles as
 * strings instead of being sent.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final EntityTickList f_143243_ = new EntityTickList();
    private final PersistentEntitySectionManager<Entity> f_143244_;
    private final Set<Mob> f_143246_ = new HashSet<>();
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    /** Particles sent with sendParticles, kept for inspection: "type x y z count". */
    public final List<String> sentParticles = new ArrayList<>();

    /** The level of a dimension: its type and chunk generator come from the level stem. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, net.minecraft.world.level.dimension.LevelStem stem, long seed) {
        super(dimension, false, stem.f_63975_().m_203334_());
        this.server = server;
        this.seed = seed;
        this.dragonFight = dimension == f_46430_ ? new EndDragonFight(this) : null;
        this.chunkSource = new ServerChunkCache(this, stem.f_63976_());
        this.sharedSpawn = new BlockPos(0, chunkSource.m_8481_().m_214096_(0, 0, net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, this, chunkSource.m_214994_()), 0);
        java.nio.file.Path root = server == null ? null : server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_);
        this.folder = root == null ? null : dimension == f_46428_ ? root : root.resolve("dimensions/" + dimension.m_135782_().m_135827_() + "/" + dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(folder == null ? null : folder.resolve("data").toFile());
        this.f_143244_ = new PersistentEntitySectionManager<>(Entity.class, new EntityCallbacks());
    }

    @Override public MinecraftServer m_7654_() { return server; }
    /** The dimension's folder in the world save (its data and region folders), or null for a level with no save. */
    @Nullable final java.nio.file.Path folder;
    @Override protected void generateTerrain(net.minecraft.world.level.chunk.LevelChunk chunk) { chunkSource.f_8325_.load(chunk); }
    @Override public boolean shouldTickBlocksAt(long chunk) { return chunkSource.f_8325_.ticking(new ChunkPos(chunk)); }
    @Override public ServerLevel m_6018_() { return this; }
    @Override public long m_7328_() { return seed; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    /** getBiome: the biome the position's chunk holds for its quart. */
    @Override public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        // Reads the chunk's biome at that quart directly, while the real level asks its biome
        // manager, which moves to a nearby quart by seeded noise, so results can differ near biome
        // borders.
        return m_46745_(pos).m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    @Override public List<ServerPlayer> m_6907_() { return players; }
    @Override public LevelEntityGetter<Entity> m_142646_() { return f_143244_.m_157567_(); }
    @Nullable public Entity m_8791_(UUID id) { return m_142646_().m_142694_(id); }
    public Iterable<Entity> m_8583_() { return m_142646_().m_142273_(); }

    @Override public boolean m_7967_(Entity entity) { return addEntity(entity); }
    /** Host: where this level's block updates go (the integrated server's client sets it), or null. */
    public java.util.function.Consumer<BlockPos> blockUpdates;
    /** sendBlockUpdated: the block-update packet to the client that has the chunk. */
    @Override public void m_7260_(BlockPos pos, net.minecraft.world.level.block.state.BlockState old, net.minecraft.world.level.block.state.BlockState now, int flags) { if (blockUpdates != null) blockUpdates.accept(pos.m_7949_()); }
    /** addDuringPortalTeleport: a player arriving from another dimension. */
    public void m_8817_(ServerPlayer player) { addEntity(player); }
    /** removePlayerImmediately */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) { player.m_142687_(reason); }
    /** addNewPlayer: joins a player to this level. */
    public void m_8834_(ServerPlayer player) { addEntity(player); }
    private boolean addEntity(Entity entity) {
        if (entity.m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        if (!f_143244_.m_157533_(entity)) return false;
        entity.onAddedToWorld();
        return true;
    }

    private BlockPos sharedSpawn;
    public BlockPos m_220360_() { return sharedSpawn; }

    public void m_8615_(long time) { dayTime = time; }
    /**
     * Always 0 in this stub, whereas the real method returns the spawn angle kept in the level
     * data.
     */
    public float m_220361_() { return 0.0F; }
    /** The End's dragon fight (only the End dimension has one). */
    @Nullable public EndDragonFight m_8586_() { return dragonFight; }
    @Nullable private final EndDragonFight dragonFight;
    private final LongSet forcedChunks = new LongOpenHashSet();
    public boolean m_8602_(int x, int z, boolean forced) { return forced ? forcedChunks.add(ChunkPos.m_45589_(x, z)) : forcedChunks.remove(ChunkPos.m_45589_(x, z)); }
    public LongSet m_8902_() { return forcedChunks; }
    /** areEntitiesLoaded: a chunk here loads when asked for. */
    public boolean m_143319_(long chunk) { return true; }
    public boolean m_143340_(BlockPos pos) { return m_46805_(pos); }
    public StructureTemplateManager m_215082_() { return server.m_236738_(); }
    public StructureManager m_215010_() { return structureManager; }
    private final StructureManager structureManager = new StructureManager(this);
    // ---- weather: the game's clear/rain/thunder timers, with rain and thunder levels easing toward their target
    private int clearWeatherTime, rainTime, thunderTime;
    private boolean raining, thundering;
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        this.thunderTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }
    private void advanceWeatherCycle() {
        if (m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46150_)) {
            if (clearWeatherTime > 0) {
                clearWeatherTime--;
                thunderTime = thundering ? 0 : 1;
                rainTime = raining ? 0 : 1;
                thundering = false;
                raining = false;
            } else {
                if (thunderTime > 0) { if (--thunderTime == 0) thundering = !thundering; }
                else thunderTime = thundering ? 3600 + f_46441_.m_188503_(12000) : 12000 + f_46441_.m_188503_(168000);
                if (rainTime > 0) { if (--rainTime == 0) raining = !raining; }
                else rainTime = raining ? 12000 + f_46441_.m_188503_(12000) : 12000 + f_46441_.m_188503_(168000);
            }
        }
        thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel + (thundering ? 0.01F : -0.01F)));
        rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel + (raining ? 0.01F : -0.01F)));
    }

    /** One server tick: weather, time, entities, block entities, saved-data bookkeeping. */
    public void m_8793_(BooleanSupplier hasTime) {
        advanceWeatherCycle();
        gameTime++;
        if (m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46140_)) dayTime++;
        skipNightIfAllSleep();
        tickBlocks(this);
        chunkSource.f_8325_.tick();
        f_143243_.m_156910_(entity -> {
            if (entity.m_213877_()) return;
            if (!entity.m_20159_()) guardEntityTick(this::tickNonPassenger, entity);
        });
        tickBlockEntities();
    }
    /** When every (non-spectator) player has slept long enough, the clock jumps to the next morning (Forge may move it). */
    private void skipNightIfAllSleep() {
        // Requires every non-spectator to have slept long enough. The real level instead counts
        // sleepers against the playersSleepingPercentage game rule. When it skips the night, it
        // also clears rain if the weather cycle is on, which this stub never does.
        if (players.isEmpty() || players.stream().anyMatch(p -> !p.m_5833_() && !p.m_36317_()) || players.stream().noneMatch(ServerPlayer::m_36317_)) return;
        if (m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46140_)) {
            long next = dayTime + 24000L;
            next -= next % 24000L;
            SleepFinishedTimeEvent event = new SleepFinishedTimeEvent(this, next, dayTime);
            MinecraftForge.EVENT_BUS.post(event);
            m_8615_(event.getNewTime());
        }
        for (ServerPlayer p : List.copyOf(players)) if (p.m_5803_()) p.m_6145_(false, false); // morning wakes the sleepers
    }
    private void tickNonPassenger(Entity entity) {
        entity.m_146867_();
        entity.f_19797_++;
        entity.m_8119_();
        for (Entity rider : entity.m_20197_()) tickPassenger(entity, rider);
    }
    private void tickPassenger(Entity vehicle, Entity rider) {
        if (rider.m_213877_() || rider.m_20202_() != vehicle) return;
        rider.m_146867_();
        rider.f_19797_++;
        rider.m_6083_();
        for (Entity next : rider.m_20197_()) tickPassenger(rider, next);
    }

    /** sendParticles to one player: recorded like the broadcast form. */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T type, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always true and sent to no one, whereas the real method sends the packet only to a
        // player close enough (32 blocks, or 512 when forced) and returns whether it did.
        sentParticles.add(type + " " + x + " " + y + " " + z + " " + count + " to " + player.m_20148_());
        return true;
    }
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Returns count, while the real broadcast form returns how many players were sent the
        // packet.
        sentParticles.add(type + " " + x + " " + y + " " + z + " " + count);
        return count;
    }

    private final class EntityCallbacks implements PersistentEntitySectionManager.LevelCallback<Entity> {
        public void onTickingStart(Entity e) { f_143243_.m_156908_(e); }
        public void onTickingEnd(Entity e) { f_143243_.m_156912_(e); }
        public void onTrackingStart(Entity e) {
            chunkSource.m_8463_(e);
            if (e instanceof ServerPlayer p && !players.contains(p)) players.add(p);
            if (e instanceof Mob m) f_143246_.add(m);
        }
        public void onTrackingEnd(Entity e) {
            chunkSource.m_8443_(e);
            if (e instanceof ServerPlayer p) players.remove(p);
            f_143246_.remove(e);
            e.onRemovedFromWorld();
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, ServerLevel.this));
        }
    }
}
