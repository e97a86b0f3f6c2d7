/*
 * Moves a built Coeus sanctum 352 blocks east in a resumable sequence driven by level ticks.
 * request() only marks a level in memory, and the next qualifying tick copies that mark into the
 * saved Ledger, whose counters record progress across restarts. While a player is near and no boss
 * on the old island is fighting, each tick does one step: copy one island chunk, then relocate
 * occupants once, then clear one old chunk. After the last step it releases the recorded chunk
 * tickets and marks the ledger complete. Blocks changed since the layout was built are carried
 * over on copy and left in place on clearing.
 */
package dev.belnerix.sanctuary.continent;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.sanctuary.SanctuaryKeys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CoeusSanctumRelocation {
    /**
     * Memory-only requests; tick drains them into the ledger, and stop purges them when their
     * server stops.
     */
    private static final Set<ServerLevel> REQUESTED = ConcurrentHashMap.newKeySet();
    private static final List<ChunkPos> ISLAND = new ArrayList<>();
    private static final List<ChunkPos> OLD = new ArrayList<>();

    static {
        // ISLAND covers chunk x -58..-49, blocks -928..-769; the z bounds use >>4, which floors
        // negatives to match MIN_Z/MAX_Z.
        for (int x = -58; x <= -49; x++) {
            for (int z = (CoeusSanctumPlan.Z - 66) >> 4; z <= (CoeusSanctumPlan.Z + 66) >> 4; z++) {
                ISLAND.add(new ChunkPos(x, z));
            }
        }
        // OLD spans chunk x -58..-37: columns west of block -768 are taken whole, and the rest
        // only where they overlap the old corridor band Z±12.
        for (int x = -58; x < -36; x++) {
            for (int z = (CoeusSanctumPlan.Z - 66) >> 4; z <= (CoeusSanctumPlan.Z + 66) >> 4; z++) {
                if (x * 16 < -768 || z * 16 <= CoeusSanctumPlan.Z + 12 && z * 16 + 15 >= CoeusSanctumPlan.Z - 12) {
                    OLD.add(new ChunkPos(x, z));
                }
            }
        }
    }

    private CoeusSanctumRelocation() {
    }

    public static void request(ServerLevel level) {
        REQUESTED.add(level);
    }

    public static Ledger ledger(ServerLevel level) {
        return level.m_8895_().m_164861_(
                Ledger::load,
                Ledger::new,
                "belnerix_coeus_layout2"
        );
    }

    // Force-loads the chunk, remembering tickets this class added so they can be released later.
    private static void keep(ServerLevel level, Ledger ledger, ChunkPos pos) {
        // Only positions not already in the level's set are recorded, so the final release leaves
        // earlier tickets alone; the chunk is loaded either way.
        if (!level.m_8902_().contains(pos.m_45588_())) {
            ledger.tickets.add(pos.m_45588_());
            level.m_8602_(pos.f_45578_, pos.f_45579_, true);
            ledger.m_77762_();
        }
        level.m_6325_(pos.f_45578_, pos.f_45579_);
    }

    /**
     * Box of LEGACY_X±77 in x, ±70 in z and heights 166 to 320 around the old island.
     */
    private static boolean oldIsland(Entity e) {
        return e.m_20185_() >= -921.0D && e.m_20185_() <= -767.0D
                && Math.abs(e.m_20189_() - CoeusSanctumPlan.Z) <= 70.0D
                && e.m_20186_() >= 166.0D && e.m_20186_() <= 320.0D;
    }

    /**
     * True while any Coeus inside the old island's box is in active combat; tick then waits.
     */
    private static boolean busy(ServerLevel level) {
        return !level.m_6443_(CoeusEntity.class,
                new AABB(-924.0D, 150.0D, CoeusSanctumPlan.Z - 75,
                        -764.0D, 325.0D, CoeusSanctumPlan.Z + 75),
                coeus -> coeus.combat.active()).isEmpty();
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs at END only, in the sanctuary dimension, and only when ContinentModule.massif holds
        // for this level.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(SanctuaryKeys.LEVEL)
                || !ContinentModule.massif(level.m_7726_().m_8481_())) {
            return;
        }
        Ledger ledger = ledger(level);
        // A finished ledger short-circuits everything, including new requests.
        if (ledger.complete) {
            return;
        }
        // Persisting the request lets it survive a restart, since REQUESTED is memory only.
        if (REQUESTED.contains(level)) {
            ledger.requested = true;
            ledger.m_77762_();
        }
        if (!ledger.requested) {
            return;
        }
        // Steps advance only while a player is above y 150, between LEGACY_X-160 and BRANCH_X+160,
        // and within 200 of Z; otherwise the sequence pauses with its progress kept.
        boolean near = level.m_6907_().stream().anyMatch(player ->
                player.m_20185_() > CoeusSanctumPlan.LEGACY_X - 160 && player.m_20185_() < CoeusSanctumPlan.BRANCH_X + 160
                        && Math.abs(player.m_20189_() - CoeusSanctumPlan.Z) < 200
                        && player.m_20186_() > 150.0D);
        if (!near || busy(level)) {
            return;
        }

        // Phase 1: copy the island one chunk per tick to its new position.
        if (ledger.copy < ISLAND.size()) {
            ChunkPos source = ISLAND.get(ledger.copy);
            // 22 chunks equals SHIFT, so template positions from the source land in this target
            // chunk.
            ChunkPos target = new ChunkPos(source.f_45578_ + 22, source.f_45579_);
            keep(level, ledger, source);
            keep(level, ledger, target);
            LevelChunk saved = level.m_6325_(target.f_45578_, target.f_45579_);
            // copy is not advanced here, so this chunk is retried every tick until the destination
            // passes; the warning fires only on ticks divisible by 200.
            if (!CoeusSanctum.ensureCurrent(level, saved)) {
                if (level.m_46467_() % 200L == 0L) {
                    LoggerFactory.getLogger(CoeusSanctumRelocation.class)
                            .warn("Coeus island move preserved occupied destination {}", target);
                }
                return;
            }
            // Unbuilt source chunks are skipped but still counted, and they stay out of copied.
            if (CoeusSanctum.built(level, source.m_45588_())) {
                // Only positions in the legacy template move; each one takes the live state and
                // block entity data, so edits at those spots carry over.
                Map<Long, BlockState> blocks = CoeusSanctumBuilder.template(source.f_45578_, source.f_45579_, CoeusSanctumPlan.LEGACY_X);
                for (long packed : blocks.keySet()) {
                    BlockPos from = BlockPos.m_122022_(packed);
                    BlockPos to = from.m_7918_(CoeusSanctumPlan.SHIFT, 0, 0);
                    BlockState state = level.m_8055_(from);
                    BlockEntity sourceEntity = level.m_7702_(from);
                    CompoundTag contents = sourceEntity == null ? null : sourceEntity.m_187480_();
                    // Writing only when states differ keeps a repeated pass over the same chunk,
                    // after a restart, from rewriting identical blocks.
                    if (!level.m_8055_(to).equals(state)) {
                        level.m_46747_(to);
                        level.m_7731_(to, state, 2);
                    }
                    if (contents != null) {
                        // The saved tag holds its old coordinates; rewriting them makes it load at
                        // the destination.
                        contents.m_128405_("x", to.m_123341_());
                        contents.m_128405_("y", to.m_123342_());
                        contents.m_128405_("z", to.m_123343_());
                        BlockEntity copy = level.m_7702_(to);
                        // If the placed state left no block entity, one is created from the
                        // EntityBlock and attached before the contents are loaded.
                        if (copy == null && state.m_60734_() instanceof EntityBlock entityBlock) {
                            copy = entityBlock.m_142194_(to, state);
                            if (copy != null) {
                                level.m_151523_(copy);
                            }
                        }
                        if (copy != null) {
                            copy.m_142466_(contents);
                            copy.m_6596_();
                        }
                    }
                }
                // Recorded so the clearing phase compares this chunk with its copy rather than the
                // template.
                ledger.copied.add(source.m_45588_());
                saved.m_8092_(true);
            }
            ledger.copy++;
            ledger.m_77762_();
            return;
        }

        // Phase 2: move entities from the old island and rescale positions along the corridor.
        if (!ledger.occupants) {
            List<Entity> entities = new ArrayList<>();
            // Entities are snapshotted first, because teleporting during the loop would change the
            // collection being walked.
            level.m_142646_().m_142273_().forEach(entities::add);
            for (Entity entity : entities) {
                double x = entity.m_20185_();
                double y = entity.m_20186_();
                double z = entity.m_20189_();
                boolean island = oldIsland(entity);
                // Corridor means x between -770 and -566 (MIN_X), within 12 of Z, and from 4 below
                // to 18 above the walkway height.
                boolean corridor = !island
                        && x > -770.0D && x < -566.0D
                        && Math.abs(z - CoeusSanctumPlan.Z) <= 12.0D
                        && y >= CoeusSanctumPlan.walk((int)x, (int)z) - 4.0D
                        && y <= CoeusSanctumPlan.walk((int)x, (int)z) + 18.0D;
                if (!island && !corridor) {
                    continue;
                }
                // Island occupants shift by SHIFT. Corridor occupants are scaled about BRANCH_X by
                // the new corridor length over the old one, so BRANCH_X stays fixed and -790
                // (LEGACY_X+54) maps to -438 (X+54).
                double nx = island
                        ? x + CoeusSanctumPlan.SHIFT
                        : CoeusSanctumPlan.BRANCH_X + (x - CoeusSanctumPlan.BRANCH_X)
                        * (CoeusSanctumPlan.BRANCH_X - CoeusSanctumPlan.X - 54.0D)
                        / (CoeusSanctumPlan.BRANCH_X - CoeusSanctumPlan.LEGACY_X - 54.0D);
                // Corridor entities are raised to at least the walkway height at their new x.
                double ny = island ? y : Math.max(y, CoeusSanctumPlan.walk((int)nx, (int)z));
                if (entity instanceof ServerPlayer player) {
                    player.m_8999_(level, nx, ny, z, player.m_146908_(), player.m_146909_());
                } else {
                    entity.m_6021_(nx, ny, z);
                }
                entity.m_20256_(Vec3.f_82478_);
                entity.f_19789_ = 0.0F;
                // A resident boss gets both its stored OlympianBossCore anchor and its live
                // BossCore anchor set to the new position, so saved and running state agree before
                // publish.
                if (entity instanceof CoeusEntity boss && boss.getPersistentData().m_128471_("CoeusSanctumResident")) {
                    boss.ambient.interrupt();
                    boss.m_21573_().m_26573_();
                    CompoundTag anchor = boss.getPersistentData().m_128469_("OlympianBossCore");
                    anchor.m_128347_("x", nx);
                    anchor.m_128347_("y", ny);
                    anchor.m_128347_("z", z);
                    boss.getPersistentData().m_128365_("OlympianBossCore", anchor);
                    BossCore.of(boss).anchor = new Vec3(nx, ny, z);
                    boss.publish();
                }
            }
            // The entity pass runs exactly once and is not split across ticks.
            ledger.occupants = true;
            ledger.m_77762_();
            return;
        }

        // Phase 3: clear the old layout, keeping blocks that were changed since it was built.
        if (ledger.clean < OLD.size()) {
            // clean is post-incremented and saved below, so a chunk is never processed twice, even
            // if a restart follows.
            ChunkPos source = OLD.get(ledger.clean++);
            keep(level, ledger, source);
            if (CoeusSanctum.built(level, source.m_45588_())) {
                Map<Long, BlockState> blocks = CoeusSanctumBuilder.template(source.f_45578_, source.f_45579_, CoeusSanctumPlan.LEGACY_X);
                boolean copied = ledger.copied.contains(source.m_45588_());
                for (Map.Entry<Long, BlockState> entry : blocks.entrySet()) {
                    BlockPos old = BlockPos.m_122022_(entry.getKey());
                    BlockState current = level.m_8055_(old);
                    // Air positions need no clearing.
                    if (current.m_60795_()) {
                        continue;
                    }
                    // In a copied chunk a block is removed only if it still equals its copy, block
                    // entity data included. Otherwise it is removed only if it equals the template
                    // state and m_155947_ is false for it. Anything else, such as changes made
                    // after the copy, stays.
                    boolean matches = copied
                            ? current.equals(level.m_8055_(old.m_7918_(CoeusSanctumPlan.SHIFT, 0, 0)))
                            && sameContents(level, old, old.m_7918_(CoeusSanctumPlan.SHIFT, 0, 0))
                            : current.equals(entry.getValue()) && !current.m_155947_();
                    if (matches) {
                        level.m_46747_(old);
                        level.m_7731_(old, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
                level.m_6325_(source.f_45578_, source.f_45579_).m_8092_(true);
            }
            ledger.m_77762_();
            return;
        }

        // Releases only the tickets this class added, then empties the list.
        for (long ticket : ledger.tickets) {
            ChunkPos pos = new ChunkPos(ticket);
            level.m_8602_(pos.f_45578_, pos.f_45579_, false);
        }
        ledger.tickets.clear();
        ledger.complete = true;
        ledger.m_77762_();
        LoggerFactory.getLogger(CoeusSanctumRelocation.class).info(
                "Coeus sanctuary moved {} blocks east; corridor now {} blocks",
                CoeusSanctumPlan.SHIFT, CoeusSanctumPlan.BRANCH_X - CoeusSanctumPlan.X - 54);
    }

    /**
     * Missing on both sides counts as equal and missing on one side as different. Otherwise the
     * tags are compared without x, y and z, which always differ by SHIFT.
     */
    private static boolean sameContents(ServerLevel level, BlockPos from, BlockPos to) {
        BlockEntity a = level.m_7702_(from);
        BlockEntity b = level.m_7702_(to);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        CompoundTag first = a.m_187480_();
        CompoundTag second = b.m_187480_();
        for (String key : new String[] {"x", "y", "z"}) {
            first.m_128473_(key);
            second.m_128473_(key);
        }
        return first.equals(second);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops requests tied to the stopped server so a later server does not inherit them.
        REQUESTED.removeIf(candidate -> candidate.m_7654_() == event.getServer());
    }

    public static final class Ledger extends SavedData {
        public boolean requested;
        public boolean occupants;
        public boolean complete;
        public int copy;
        public int clean;
        /**
         * copied and tickets hold packed chunk positions as longs.
         */
        public final Set<Long> copied = new HashSet<>();
        public final Set<Long> tickets = new HashSet<>();

        public static Ledger load(CompoundTag tag) {
            Ledger ledger = new Ledger();
            ledger.requested = tag.m_128471_("Requested");
            ledger.occupants = tag.m_128471_("Occupants");
            ledger.complete = tag.m_128471_("Complete");
            // Stored counters are clamped to 0..list size, so a bad value cannot index past ISLAND
            // or OLD.
            ledger.copy = Math.max(0, Math.min(ISLAND.size(), tag.m_128451_("Copy")));
            ledger.clean = Math.max(0, Math.min(OLD.size(), tag.m_128451_("Clean")));
            for (long value : tag.m_128467_("Copied")) {
                ledger.copied.add(value);
            }
            for (long value : tag.m_128467_("Tickets")) {
                ledger.tickets.add(value);
            }
            return ledger;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Requested", requested);
            tag.m_128379_("Occupants", occupants);
            tag.m_128379_("Complete", complete);
            tag.m_128405_("Copy", copy);
            tag.m_128405_("Clean", clean);
            tag.m_128388_("Copied", copied.stream().mapToLong(Long::longValue).toArray());
            tag.m_128388_("Tickets", tickets.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }
}
