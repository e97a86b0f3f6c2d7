// Stand-in for Minecraft's net.minecraft.world.level.Level: holds block states, block entities and entities of one dimension and answers queries over them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    static {
        // The game's own biomes, which its built-in data pack holds and the host ships no JSON for, are made on
        // first lookup as plain biomes; a mod's biome comes from the data pack (host.DataPack) or is missing.
        net.minecraft.core.registries.BuiltInRegistries.registry(Registries.f_256952_).createMissingWith(k -> k.m_135782_().m_135827_().equals("minecraft") ? new Biome(true, 0.8F, 0.4F) : null);
    }

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    /** Chunks by packed chunk position, created on first access (air until written). */
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final EntityLookup<Entity> plainEntities = new EntityLookup<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder border = new WorldBorder();
    protected long gameTime, dayTime;
    /** Forge: block changes are recorded as snapshots while true (item placement). */
    public boolean captureBlockSnapshots = false;
    public java.util.ArrayList<BlockSnapshot> capturedBlockSnapshots = new java.util.ArrayList<>();
    /** Sounds and entity events played here, kept for inspection (nothing is heard). */
    public final List<String> playedSounds = new ArrayList<>();
    protected float rainLevel, thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this(dimension, clientSide, new DimensionType(java.util.OptionalLong.empty(), true, false, -64, 384)); }

    /** A level of a dimension of that type (its height range). */
    protected Level(ResourceKey<Level> dimension, boolean clientSide, DimensionType type) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.f_46443_ = clientSide;
        // As the game does, built in the constructor (the server is not yet known here; every registry store is shared).
        this.damageSources = new DamageSources(RegistryAccess.m_206165_(net.minecraft.core.registries.BuiltInRegistries.f_257047_));
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    @Override public boolean m_5776_() { return f_46443_; }
    @Override public RandomSource m_213780_() { return f_46441_; }
    public GameRules m_46469_() { return gameRules; }
    private final DamageSources damageSources;
    public DamageSources m_269111_() { return damageSources; }
    /** registryAccess: the server's registries (the client level overrides). */
    public RegistryAccess m_9598_() { MinecraftServer s = m_7654_(); return s == null ? RegistryAccess.m_206165_(net.minecraft.core.registries.BuiltInRegistries.f_257047_) : s.m_206579_(); }
    public WorldBorder m_6857_() { return border; }
    @Nullable public MinecraftServer m_7654_() { return null; }
    @Override public int m_141937_() { return dimensionType.f_156647_(); }
    @Override public int m_141928_() { return dimensionType.f_156648_(); }

    // ---- time and weather
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public float getRainLevel(float partial) { return rainLevel; }
    public float getThunderLevel(float partial) { return thunderLevel * getRainLevel(partial); }
    public boolean isRaining() { return getRainLevel(1.0F) > 0.2F; }
    public boolean isThundering() { return getThunderLevel(1.0F) > 0.9F; }

    // ---- blocks and chunks
    /** getChunk: the chunk column, loaded on first access (the server posts ChunkEvent.Load for it), then its block
     *  entities load; a load is an access, which keeps the chunk a tick (the game's short ticket for a chunk asked for). */
    public LevelChunk m_6325_(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            generateTerrain(chunk);
            chunk.loaded = true;
            if (!f_46443_) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
            for (BlockPos at : chunk.m_5928_()) m_7702_(at).onLoad();
        }
        chunk.lastAccess = gameTime;
        return chunk;
    }
    /** shouldTickBlocksAt: whether the chunk's blocks and block entities tick (on the server, the chunks a ticket keeps). */
    public boolean shouldTickBlocksAt(long chunk) { return true; }
    /** Fills a newly created chunk; the server level reads it from its save or generates it, a client level waits for the server. */
    protected void generateTerrain(LevelChunk chunk) {}
    /** Host (ServerLevel.unload): the chunk leaves the level: its block entities are told (Forge's onChunkUnloaded) and removed. */
    public void unload(LevelChunk chunk) {
        List<BlockPos> held = new ArrayList<>(chunk.m_5928_());
        for (BlockPos at : held) m_7702_(at).onChunkUnloaded();
        for (BlockPos at : held) blockEntities.remove(at.m_121878_()).m_7651_();
        chunk.loaded = false;
        chunks.remove(chunk.m_7697_().m_45588_());
    }
    /** Host: the chunks loaded now. */
    public java.util.Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    /** Host: whether the chunk column exists here yet (a client has it once the chunk packet came). */
    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.m_45589_(x, z)); }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public boolean m_7232_(int x, int z) { return true; }
    @Override public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50626_.m_49966_();
        return m_46745_(pos).m_8055_(pos);
    }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return m_6325_(x >> 4, z >> 4).m_5885_(type, x, z); }
    public boolean m_46805_(BlockPos pos) { return !m_151570_(pos); }
    /** isLoaded: a chunk of this host loads when asked for, so any position inside the height range. */
    public boolean m_46749_(BlockPos pos) { return m_46805_(pos); }

    /** setBlock: flags 1 = notify neighbours, 2 = send to clients, 16 = no neighbour shape updates, 64 = moved. */
    @Override public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) return false;
        BlockPos at = pos.m_7949_();
        if (captureBlockSnapshots && !f_46443_) capturedBlockSnapshots.add(BlockSnapshot.create(this, at, flags));
        BlockState old = m_46745_(at).setBlockState(at, state, (flags & 64) != 0);
        if (old == null) return false;
        BlockState now = m_8055_(at);
        if (now == state) {
            m_7260_(at, old, state, flags);
            if ((flags & 1) != 0) m_46672_(at, state.m_60734_());
            if ((flags & 16) == 0) for (Direction d : Direction.values()) {
                BlockPos n = at.m_121945_(d);
                BlockState ns = m_8055_(n);
                BlockState updated = ns.m_60728_(d.m_122424_(), state, this, n, at);
                if (updated != ns && recursionLeft > 0) m_6933_(n, updated, flags & ~1 | 16, recursionLeft - 1);
            }
        }
        return true;
    }
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, m_6425_(pos).m_76188_(), 3 | (moving ? 64 : 0)); }
    public boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.m_49892_(state, this, pos, m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_);
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }
    /** Neighbour notifications, as the game sends them after a change with flag 1. */
    public void m_46672_(BlockPos pos, Block changed) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            if (m_151570_(n)) continue;
            m_8055_(n).m_60690_(this, n, changed, pos, false);
        }
    }
    /** Called after every block change; recorded by nothing here, the server sends its own packets. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}
    // ---- block entities
    /** getBlockEntity: the one at pos, its chunk loaded first. */
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) return null;
        m_46745_(pos);
        return blockEntities.get(pos.m_121878_());
    }
    public void m_151523_(BlockEntity be) {
        be.m_142339_(this);
        BlockEntity old = blockEntities.put(be.m_58899_().m_121878_(), be);
        if (old != null && old != be) old.m_7651_();
        be.m_6339_();
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(be.m_58899_().m_123341_() >> 4, be.m_58899_().m_123343_() >> 4));
        if (chunk == null || chunk.loaded) be.onLoad(); // one of a chunk still loading loads with it
    }
    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.m_121878_());
        if (be != null) be.m_7651_();
    }
    /** Runs the tickers of every block entity whose block supplies one, in the chunks that tick. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.m_58901_() || !shouldTickBlocksAt(ChunkPos.m_45589_(be.m_58899_().m_123341_() >> 4, be.m_58899_().m_123343_() >> 4))) continue;
            BlockState state = be.m_58900_();
            if (state.m_60734_() instanceof EntityBlock eb) {
                BlockEntityTicker t = eb.m_142354_(this, state, be.m_58903_());
                if (t != null) t.m_155252_(this, be.m_58899_(), state, be);
            }
        }
    }
    public java.util.Collection<BlockEntity> blockEntities() { return blockEntities.values(); }

    // ---- entities
    /** The entity index of this level; the server level overrides it with its section manager. */
    public LevelEntityGetter<Entity> m_142646_() { return plainEntities; }
    public abstract List<? extends Player> m_6907_();
    @Nullable public Entity m_6815_(int id) { return m_142646_().m_142597_(id); }
    /** addFreshEntity for a level without a section manager (the client's): indexed until the entity is removed. */
    public boolean m_7967_(Entity entity) {
        if (m_142646_() != plainEntities || plainEntities.m_156812_(entity.m_19879_()) != null) return false;
        plainEntities.m_156814_(entity);
        entity.m_141960_(new EntityInLevelCallback() {
            public void m_142044_() {}
            public void m_142472_(Entity.RemovalReason reason) { plainEntities.remove(entity); entity.m_141960_(EntityInLevelCallback.f_156799_); }
        });
        return true;
    }
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : m_142646_().m_142273_())
            if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6249_(except, box, e -> !e.m_5833_()); }
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : m_142646_().m_142273_())
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); }
    @Nullable public Player m_5788_(double x, double y, double z, double range, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.m_20275_(x, y, z);
            if ((range < 0 || d < range * range) && d < bestD) { bestD = d; best = p; }
        }
        return best;
    }
    @Nullable public Player m_45924_(double x, double y, double z, double range, boolean survivalOnly) {
        return m_5788_(x, y, z, range, survivalOnly ? e -> e.m_6084_() && !e.m_5833_() && !((Player) e).m_7500_() : e -> !e.m_5833_());
    }
    @Nullable public Player m_45930_(Entity from, double range) { return m_45924_(from.m_20185_(), from.m_20186_(), from.m_20189_(), range, false); }

    public Difficulty m_46791_() { MinecraftServer s = m_7654_(); return s == null ? Difficulty.NORMAL : s.m_129910_(); }
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound + " " + source + " " + x + " " + y + " " + z);
    }
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }
    /** broadcastEntityEvent: sent to clients; recorded here. */
    public void m_7605_(Entity entity, byte event) { playedSounds.add("entity_event " + entity.m_19879_() + " " + event); }
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    // ---- explosions
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
    public Explosion m_255391_(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion.BlockInteraction mode = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> ForgeEventFactory.getMobGriefingEvent(this, source) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, mode);
        explosion.explode();
        explosion.m_46075_(true);
        return explosion;
    }

    /** clipWithInteractionOverride: the block's interaction shape hit, if any, else the given hit. */
    @Nullable public BlockHitResult m_45558_(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        BlockHitResult hit = shape.m_83281_() ? null : shape.m_83220_(from, to, pos);
        if (hit != null) {
            VoxelShape interaction = state.m_60771_(this, pos);
            BlockHitResult inner = interaction.m_83281_() ? null : interaction.m_83220_(from, to, pos);
            if (inner != null && inner.m_82450_().m_82546_(from).m_82556_() < hit.m_82450_().m_82546_(from).m_82556_()) return hit.m_82432_(inner.m_82434_());
        }
        return hit;
    }

    // ---- collisions and queries over blocks
    /** getBlockCollisions: the collision shapes (moved into place) of the blocks touching the box. */
    public List<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        int x0 = Mth.m_14107_(box.f_82288_ - 1.0E-7D), x1 = Mth.m_14107_(box.f_82291_ + 1.0E-7D);
        int y0 = Mth.m_14107_(box.f_82289_ - 1.0E-7D), y1 = Mth.m_14107_(box.f_82292_ + 1.0E-7D);
        int z0 = Mth.m_14107_(box.f_82290_ - 1.0E-7D), z1 = Mth.m_14107_(box.f_82293_ + 1.0E-7D);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            p.m_122178_(x, y, z);
            BlockState state = m_8055_(p);
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60742_(this, p, ctx);
            if (shape.m_83281_()) continue;
            VoxelShape moved = shape.m_83216_(x, y, z);
            for (AABB part : moved.m_83299_()) if (part.m_82381_(box)) { out.add(moved); break; }
        }
        return out;
    }
    /** noCollision: no block collision shape and no world border edge inside the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) { return m_186434_(entity, box).isEmpty() && m_6857_().m_61935_(box); }
    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }
    public boolean m_45772_(AABB box) { return m_45756_(null, box); }
    /** isUnobstructed: no living entity's box intersects the state's collision shape placed at pos. */
    public boolean m_45752_(BlockState state, BlockPos pos, CollisionContext ctx) {
        VoxelShape shape = state.m_60742_(this, pos, ctx);
        if (shape.m_83281_()) return true;
        for (AABB part : shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_83299_())
            for (Entity e : m_45933_(null, part)) if (!e.m_213877_() && e.f_19850_) return false;
        return true;
    }
    /** containsAnyLiquid */
    public boolean m_46855_(AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Mth.m_14107_(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = Mth.m_14107_(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = Mth.m_14107_(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (!m_8055_(p.m_122178_(x, y, z)).m_60819_().m_76178_()) return true;
        return false;
    }
    public boolean m_46739_(BlockPos pos) { return !m_151570_(pos) && pos.m_123341_() >= -30000000 && pos.m_123343_() >= -30000000 && pos.m_123341_() < 30000000 && pos.m_123343_() < 30000000; }
    public boolean m_46832_(BlockPos from, BlockPos to) { return from.m_123342_() < m_151558_() && to.m_123342_() >= m_141937_(); }
    public ChunkAccess m_46865_(BlockPos pos) { return m_46745_(pos); }
    /** canSeeSky: nothing motion-blocking or opaque above the position. */
    public boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()); }
    /** getTimeOfDay: 0..1 sun angle fraction. */
    public float m_46942_(float partial) {
        double d = (m_46468_() / 24000.0D - 0.25D) % 1.0D;
        if (d < 0) d += 1.0D;
        double e = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) (d * 2.0D + e) / 3.0F;
    }
    public Holder<Biome> m_204166_(BlockPos pos) { return biome; }
    /** holderLookup: the registry lookup for a key, from the registry access. */
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return m_9598_().m_255025_(key); }
    /** The host's flat ground is one biome, plains (a flat world's biome). */
    private final Holder<Biome> biome = net.minecraft.core.registries.BuiltInRegistries.registry(Registries.f_256952_).m_203636_(net.minecraft.world.level.biome.Biomes.f_48202_).orElseThrow();
    public DimensionType m_6042_() { return dimensionType; }
    private final DimensionType dimensionType;
    @Nullable public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (id.equals(p.m_20148_())) return p;
        return null;
    }
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46791_(), m_46468_(), 0L, 1.0F); }
    public boolean m_7966_(Player player, BlockPos pos) { return true; }

    // ---- scheduled block ticks
    private record ScheduledTick(BlockPos pos, Block block, long due) {}
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    @Override public void m_186460_(BlockPos pos, Block block, int delay) { scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, gameTime + delay)); }
    /** Runs the block ticks that are due in loaded chunks (state.tick), and random ticks of randomly ticking blocks in the chunks a ticket keeps. */
    protected void tickBlocks(ServerLevel self) {
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> { if (t.due() <= gameTime && hasChunk(t.pos().m_123341_() >> 4, t.pos().m_123343_() >> 4)) { due.add(t); return true; } return false; });
        for (ScheduledTick t : due) {
            BlockState state = m_8055_(t.pos());
            if (state.m_60713_(t.block())) state.m_222963_(self, t.pos(), f_46441_);
        }
        int speed = m_46469_().m_46215_(GameRules.f_46143_);
        if (speed <= 0) return;
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (!shouldTickBlocksAt(chunk.m_7697_().m_45588_())) continue;
            var sections = chunk.m_7103_();
            for (int i = 0; i < sections.length; i++) {
                if (!sections[i].m_63014_()) continue;
                for (int n = 0; n < speed; n++) {
                    int x = f_46441_.m_188503_(16), y = f_46441_.m_188503_(16), z = f_46441_.m_188503_(16);
                    BlockState state = sections[i].m_62982_(x, y, z);
                    if (!state.m_60823_()) continue;
                    state.m_222972_(self, new BlockPos(chunk.m_7697_().m_45604_() + x, (chunk.m_151568_(i) << 4) + y, chunk.m_7697_().m_45605_() + z), f_46441_);
                }
            }
        }
    }

    // ---- events recorded only (clients would hear/see them)
    public void m_46796_(int type, BlockPos pos, int data) { playedSounds.add("level_event " + type + " " + pos + " " + data); }
    public void m_269196_(Entity entity, DamageSource source) { playedSounds.add("damage_event " + entity.m_19879_()); }
    public void m_142346_(@Nullable Entity entity, GameEvent event, BlockPos pos) { playedSounds.add("game_event " + event.m_157821_() + " " + pos); }

    // ---- Forge additions
    public boolean restoringBlockSnapshots = false;
    /** markAndNotifyBlock: the client/neighbour part of setBlock, for Forge's snapshot restore. */
    public void markAndNotifyBlock(BlockPos pos, @Nullable LevelChunk chunk, BlockState old, BlockState now, int flags, int recursionLeft) {
        m_7260_(pos, old, now, flags);
        if ((flags & 1) != 0) m_46672_(pos, old.m_60734_());
    }

    /** Ticks an entity through the consumer (normally the level's per-entity tick). */
    public <T extends Entity> void guardEntityTick(Consumer<T> action, T entity) {
        try { action.accept(entity); }
        catch (RuntimeException e) { throw new IllegalStateException("Ticking entity " + entity, e); }
    }

    @Override public void close() {}
}
