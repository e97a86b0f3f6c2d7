/*
 * Tracks, for each server level, which chunks overlapping the sanctum plan have been built or
 * skipped, lit, and brought to the current layout. These flags are saved into chunk data and
 * restored when chunks load. Chunk-load events queue chunks that still need work, and the
 * end-of-tick handler takes one queued chunk per tick, either rebuilding it through ensureCurrent
 * or adding only lighting. When m_46467_ is a multiple of 20, it also tries to spawn the resident
 * entity once, recording success in the Ledger saved data. The four static maps are keyed by level
 * object and are emptied when that level's server stops.
 */
package dev.belnerix.sanctuary.continent;

import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.coeus.CoeusModule;
import dev.belnerix.sanctuary.SanctuaryKeys;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CoeusSanctum {

    /**
     * Chunk-data tag: write stores 1 for built and 2 for skipped, and read ignores a chunk whose
     * value is 0.
     */
    public static final String MARKER = "belnerix:coeus_sanctum_v1";
    public static final String SKIPPED = "belnerix:coeus_sanctum_v1_occupied";
    /**
     * Chunk keys per level waiting for the tick handler. There is no de-duplication, so a chunk
     * reloaded before it is processed can appear twice, which is harmless because ensureCurrent
     * returns early once the chunk is current.
     */
    private static final Map<ServerLevel, Queue<Long>> PENDING = new java.util.concurrent.ConcurrentHashMap<>();
    // Blocks that may be overwritten when the sanctum is placed
    private static final Set<Block> NATURAL = Set.of(
        Blocks.f_50069_, Blocks.f_50334_, Blocks.f_50228_, Blocks.f_50122_, Blocks.f_152550_,
        Blocks.f_152497_, Blocks.f_152496_, Blocks.f_50493_, Blocks.f_50546_, Blocks.f_50440_,
        Blocks.f_152549_, Blocks.f_49994_, Blocks.f_50125_, Blocks.f_50127_, Blocks.f_50650_,
        Blocks.f_152544_, Blocks.f_50034_, Blocks.f_50359_, Blocks.f_50035_, Blocks.f_50360_
    );
    /**
     * Holds the per-chunk value that status reads: true for built, false for skipped.
     */
    private static final Map<ServerLevel, Map<Long, Boolean>> BUILT = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Written as 1 for lit chunks, and read treats any value of 1 or more as lit.
     */
    private static final String LIGHTING = "belnerix:coeus_sanctum_v1_lighting";
    /**
     * Written as 2 for current chunks. Read requires 2 or more, so a built chunk saved with a
     * lower value counts as an older layout and requests relocation.
     */
    public static final String LAYOUT = "belnerix:coeus_sanctum_v1_layout";
    private static final Map<ServerLevel, Set<Long>> CURRENT = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The per-level set is a concurrent key set created on first use; repeated adds of the same
     * key change nothing.
     */
    public static void markCurrent(ServerLevel level, long key) {
        CURRENT.computeIfAbsent(level, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(key);
    }

    /**
     * Unknown levels fall back to an empty set, so the lookup answers false without creating an
     * entry.
     */
    public static boolean current(ServerLevel level, long key) {
        return CURRENT.getOrDefault(level, Set.of()).contains(key);
    }

    /**
     * Gives false both for skipped chunks and for chunks with no record.
     */
    public static boolean built(ServerLevel level, long key) {
        return Boolean.TRUE.equals(status(level, key));
    }

    private static final Map<ServerLevel, Set<Long>> LIT = new java.util.concurrent.ConcurrentHashMap<>();

    public static void markLit(ServerLevel level, long key) {
        LIT.computeIfAbsent(level, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(key);
    }

    private static boolean lit(ServerLevel level, long key) {
        return LIT.getOrDefault(level, Set.of()).contains(key);
    }

    /**
     * Overwrites any earlier value, so a built chunk that later fails the footprint check becomes
     * skipped.
     */
    public static void mark(ServerLevel level, long key, boolean base) {
        BUILT.computeIfAbsent(level, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(key, base);
    }

    // true = built, false = skipped because occupied, null = not handled yet
    private static Boolean status(ServerLevel level, long key) {
        Map<Long, Boolean> values = BUILT.get(level);
        return values == null ? null : values.get(key);
    }

    @SubscribeEvent
    public static void read(ChunkDataEvent.Load event) {
        int value = event.getData().m_128451_(MARKER);
        if (value == 0) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null
            ? null
            : server.m_129880_(SanctuaryKeys.LEVEL);
        if (level != null) {
            long key = event.getChunk().m_7697_().m_45588_();
            mark(level, key, value == 1);
            if (event.getData().m_128451_(LIGHTING) >= 1) {
                markLit(level, key);
            }
            if (event.getData().m_128451_(LAYOUT) >= 2) {
                markCurrent(level, key);
            } else if (value == 1) {
                CoeusSanctumRelocation.request(level);
            }
        }
    }

    @SubscribeEvent
    public static void write(ChunkDataEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Boolean base = status(level, event.getChunk().m_7697_().m_45588_());
            if (base != null) {
                event.getData().m_128405_(MARKER, base ? 1 : 2);
            }
            if (lit(level, event.getChunk().m_7697_().m_45588_())) {
                event.getData().m_128405_(LIGHTING, 1);
            }
            if (current(level, event.getChunk().m_7697_().m_45588_())) {
                event.getData().m_128405_(LAYOUT, 2);
            }
        }
    }

    /**
     * The spawn checks use HOME's chunk, whose x is -496 >> 4 = -31.
     */
    private static final BlockPos HOME = new BlockPos(-496, 259,
        CoeusSanctumPlan.Z);

    private static boolean active(ServerLevel level) {
        // Both the level key and ContinentModule.massif on the m_8481_ result must hold before any
        // queueing, building or spawning happens.
        return level.m_46472_().equals(SanctuaryKeys.LEVEL)
            && ContinentModule.massif(level.m_7726_().m_8481_());
    }

    @SubscribeEvent
    public static void load(ChunkEvent.Load event) {
        // A chunk is queued when it touches the plan and is either unhandled, or built but missing
        // lighting or the current layout. Skipped chunks are never queued again here.
        if (event.getLevel() instanceof ServerLevel level && active(level)
            && event.getChunk() instanceof LevelChunk chunk
            && CoeusSanctumPlan.touches(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)
            && (status(level, chunk.m_7697_().m_45588_()) == null
                || Boolean.TRUE.equals(status(level, chunk.m_7697_().m_45588_()))
                && (!lit(level, chunk.m_7697_().m_45588_())
                || !current(level, chunk.m_7697_().m_45588_())))) {
            PENDING.computeIfAbsent(level, k -> new ConcurrentLinkedQueue<>())
                .add(chunk.m_7697_().m_45588_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
            || !active(level)) { return; }
        Queue<Long> queue = PENDING.get(level);
        // One queued chunk per tick
        Long key = queue == null ? null : queue.poll();
        if (key != null) {
            ChunkPos pos = new ChunkPos(key);
            // If this lookup gives null, the polled key is dropped and returns only when the chunk
            // loads again.
            LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk != null) {
                // Non-current chunks go through the full rebuild, while current but unlit built
                // chunks get only the lighting pass.
                if (!current(level, key)) {
                    ensureCurrent(level, chunk);
                } else if (built(level, key) && !lit(level, key)) {
                    new CoeusSanctumBuilder(level, pos.f_45578_, pos.f_45579_).lighting();
                    markLit(level, key);
                    chunk.m_8092_(true);
                }
            }
        }
        if (level.m_46467_() % 20 == 0) {
            spawn(level);
        }
    }

    /**
     * Returns whether the chunk ends up built. An already current chunk is answered from its
     * stored status without touching blocks.
     */
    public static boolean ensureCurrent(ServerLevel level, LevelChunk chunk) {
        long key = chunk.m_7697_().m_45588_();
        if (current(level, key)) {
            return built(level, key);
        }
        // Blocks of the previous layout that may be replaced by the current one
        Map<Long, BlockState> old = built(level, key)
            ? CoeusSanctumBuilder.template(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, -844)
            : Map.of();
        // A failed check marks the chunk skipped and leaves its blocks as they are.
        if (!clearForAddition(chunk, old)) {
            mark(level, key, false);
            chunk.m_8092_(true);
            return false;
        }
        // Removes only old-layout blocks still exactly in place whose m_155947_ is false, leaving
        // blocks that have since changed.
        for (Map.Entry<Long, BlockState> entry : old.entrySet()) {
            if (!entry.getValue().m_60795_()) {
                BlockPos pos = BlockPos.m_122022_(entry.getKey());
                if (chunk.m_8055_(pos).equals(entry.getValue())
                    && !entry.getValue().m_155947_()) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
        // Built, current and lit are all marked here, so the tick handler will not queue a
        // separate lighting pass.
        new CoeusSanctumBuilder(level, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_).build();
        mark(level, key, true);
        markCurrent(level, key);
        markLit(level, key);
        chunk.m_8092_(true);
        return true;
    }

    private static boolean clearForAddition(LevelChunk chunk) {
        return clearForAddition(chunk, Map.of());
    }

    // Checks that the footprint holds only natural, own or previous-layout blocks
    private static boolean clearForAddition(LevelChunk chunk, Map<Long, BlockState> previous) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int startX = chunk.m_7697_().m_45604_();
        int startZ = chunk.m_7697_().m_45605_();
        for (int x = startX; x < startX + 16; x++) {
            for (int z = startZ; z < startZ + 16; z++) {
                if (!CoeusSanctumPlan.contains(x, z)) {
                    continue;
                }
                // Columns with radius 1 or less are checked from rockBottom up to 300. Others span
                // a window around walk: for walk 262.7, (int)262.7 - 4 = 258 up to 280.
                int low = CoeusSanctumPlan.radius(x, z) <= 1
                    ? CoeusSanctumPlan.rockBottom(x, z) : (int) CoeusSanctumPlan.walk(x, z) - 4;
                int high = CoeusSanctumPlan.radius(x, z) <= 1
                    ? 300 : (int) CoeusSanctumPlan.walk(x, z) + 18;
                for (int y = low; y <= high; y++) {
                    BlockState state = chunk.m_8055_(pos.m_122178_(x, y, z));
                    if (state.m_60795_()) {
                        continue;
                    }
                    // A block equal to the previous-layout state at that spot passes unless
                    // m_155947_ is true. Any block whose m_155947_ is true fails outright. Other
                    // blocks pass only by name prefix, the marble name or NATURAL. A null registry
                    // id becomes an empty name, leaving NATURAL as its only way to pass.
                    if (!state.equals(previous.get(pos.m_121878_()))
                        || state.m_155947_()) {
                        if (state.m_155947_()) {
                            return false;
                        }
                        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
                        String name = id == null ? "" : id.toString();
                        if (name.startsWith("belnerix:olympus_")
                            || name.equals("belnerix:oracle_weathered_marble")
                            || NATURAL.contains(state.m_60734_())) {
                            continue;
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static void spawn(ServerLevel level) {
        // The Ledger is stored per level under this name, with Ledger::new as the factory and
        // Ledger::load as the reader.
        Ledger data = level.m_8895_().m_164861_(
            Ledger::load, Ledger::new, "belnerix_coeus_sanctum");
        if (data.spawned) {
            return;
        }
        // At least one player's m_20275_ value to the point above HOME must be under 128 * 128.
        if (level.m_6907_().stream().noneMatch(player -> player.m_20275_(HOME.m_123341_() + .5D,
                259.0D, HOME.m_123343_() + .5D) < 128D * 128D)) {
            return;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(HOME.m_123341_() >> 4,
            HOME.m_123343_() >> 4);
        if (chunk == null || !current(level, chunk.m_7697_().m_45588_())
            || !Boolean.TRUE.equals(status(level, chunk.m_7697_().m_45588_()))) {
            return;
        }
        // All nine chunks of the 3 by 3 block around HOME, chunk x from -32 to -30, must be
        // current and built. The centre is checked twice.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk neighbor = level.m_7726_().m_7131_(
                    (HOME.m_123341_() >> 4) + dx, (HOME.m_123343_() >> 4) + dz);
                if (neighbor == null || !current(level, neighbor.m_7697_().m_45588_())
                    || !Boolean.TRUE.equals(status(level, neighbor.m_7697_().m_45588_()))) {
                    return;
                }
            }
        }
        // The id is derived from the level's m_7328_ value, so the same level always gives the
        // same id. An entity already holding it just records the spawn.
        UUID id = UUID.nameUUIDFromBytes(("belnerix:coeus_sanctum:"
            + level.m_7328_()).getBytes(StandardCharsets.UTF_8));
        if (level.m_8791_(id) != null) {
            data.spawned = true;
            data.m_77762_();
            return;
        }
        if (level.m_8055_(HOME.m_7495_()).m_60795_()) {
            return;
        }
        CoeusEntity boss = CoeusModule.COEUS.get().m_20615_(level);
        if (boss == null) {
            return;
        }
        boss.m_20084_(id);
        boss.m_7678_(HOME.m_123341_() + .5D, 259, HOME.m_123343_() + .5D, -90F, 0F);
        // Failing here, or when m_7967_ returns false below, leaves spawned unset, so the attempt
        // repeats on a later spawn check.
        if (!level.m_45756_(boss, boss.m_20191_())) {
            return;
        }
        boss.m_6518_(level, level.m_6436_(HOME), MobSpawnType.STRUCTURE,
            null, null);
        boss.m_21530_();
        // x and z come from the entity's position, while y is fixed at 259, with radius 40 and
        // revision 1.
        CompoundTag anchor = new CompoundTag();
        anchor.m_128347_("x", boss.m_20185_());
        anchor.m_128347_("y", 259);
        anchor.m_128347_("z", boss.m_20189_());
        anchor.m_128347_("radius", 40D);
        anchor.m_128405_("revision", 1);
        boss.getPersistentData().m_128365_("OlympianBossCore", anchor);
        boss.getPersistentData().m_128379_("CoeusSanctumResident", true);
        if (level.m_7967_(boss)) {
            data.spawned = true;
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Entries are matched by the stopped server, so a later server in the same process starts
        // with empty maps, refilled as chunks load.
        PENDING.keySet().removeIf(level -> level.m_7654_() == event.getServer());
        BUILT.keySet().removeIf(level -> level.m_7654_() == event.getServer());
        LIT.keySet().removeIf(level -> level.m_7654_() == event.getServer());
        CURRENT.keySet().removeIf(level -> level.m_7654_() == event.getServer());
    }

    /**
     * Persists only the spawned flag. Version 1 is written, but load does not read it.
     */
    public static final class Ledger extends SavedData {
        public boolean spawned;

        public static Ledger load(CompoundTag tag) {
            Ledger ledger = new Ledger();
            ledger.spawned = tag.m_128471_("Spawned");
            return ledger;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("Version", 1);
            tag.m_128379_("Spawned", spawned);
            return tag;
        }
    }

    private CoeusSanctum() {
    }
}
