/*
 * Runs crop growth or harvest over an area as queued jobs that are worked off across server ticks.
 * enqueue scans the bounds once, turns positions into targets through CropRegistry, keeps one
 * target per root, drops crops that overlap a tree, and appends a Job to the server's shared
 * queue. At each tick end, tick shares a target and time budget between jobs, and process grows or
 * harvests each target inside a CropTransaction, gathering drops in the job's HarvestCollector. A
 * job then finishes, spills its collector a few stacks per tick, and stores a Result in LAST only
 * once nothing is pending; logout, dimension change and server stop flush jobs early.
 */
package dev.belnerix.cornucopia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CornucopiaJobs {
    /**
     * In Result, targets is the scanned count, matureRolls counts successful ripe harvests with
     * tier above zero, procs counts harvests whose multiplier exceeded 1, drops is the collector
     * total and elapsedTicks is game time since enqueue.
     */
    public record Result(boolean harvest, int targets, int changed, int skipped, int matureRolls,
            int procs, long drops, long elapsedTicks) {}

    /**
     * All players on a server share one queue, rotated in tick; the weak key lets a dropped
     * server's queue be collected, and the stop events also remove it explicitly.
     */
    private static final Map<MinecraftServer, ArrayDeque<Job>> QUEUES = new WeakHashMap<>();
    /**
     * Holds only the latest receipt per player UUID and is cleared wholesale when it grows past
     * 4096 entries.
     */
    private static final Map<UUID, Result> LAST = new HashMap<>();

    /**
     * Snapshot of one scan: level, bounds, tool and tier are fixed at enqueue time, the counters
     * are changed only by process, and finishing is set once by finish.
     */
    private static final class Job {
        final ServerPlayer player; final ServerLevel level; final CornucopiaBounds bounds;
        final ItemStack tool; final int tier; final ArrayDeque<CropAdapter.Target> targets;
        final int count; final long started;
        final HarvestCollector collector = new HarvestCollector();
        int changed, skipped, rolls, procs; boolean finishing;
        Job(ServerPlayer owner, ItemStack stack, boolean h, List<CropAdapter.Target> found) {
            player = owner; level = owner.m_284548_(); bounds = new CornucopiaBounds(owner.m_20182_(), h);
            // Bounds are built from the player's position at creation, so later checks use this
            // area, not wherever the player has moved since.
            tool = stack.m_255036_(1); tier = CornucopiaData.tier(stack); targets = new ArrayDeque<>(found);
            count = found.size(); started = owner.f_8924_.m_129783_().m_46467_();
        }
    }

    /**
     * Returns null if this player has no receipt since the map was last cleared.
     */
    public static Result last(ServerPlayer player) { return LAST.get(player.m_20148_()); }
    public static int active(ServerPlayer player) {
        // Counts every queued job of this player, including ones that have finished scanning and
        // are still spilling drops.
        return (int) QUEUES.getOrDefault(player.f_8924_, new ArrayDeque<>()).stream().filter(j -> j.player.m_20148_().equals(player.m_20148_())).count();
    }
    /**
     * Caps at 2 jobs per player and 32 per server; enqueue does not check this, so callers must.
     * Example: a player with one job on a server holding 31 gets true, after which the queue holds
     * 32 and every later call is false.
     */
    public static boolean capacity(ServerPlayer player) {
        return active(player) < 2 && QUEUES.getOrDefault(player.f_8924_, new ArrayDeque<>()).size() < 32;
    }

    public static void enqueue(ServerPlayer player, ItemStack tool, boolean harvest) {
        // The scan reads world state and the queue map is unsynchronized, so both must stay on the
        // server thread.
        if (!player.f_8924_.m_18695_()) throw new IllegalStateException("Horn scan off server thread");
        CornucopiaBounds bounds = new CornucopiaBounds(player.m_20182_(), harvest);
        LinkedHashMap<BlockPos, CropAdapter.Target> unique = new LinkedHashMap<>();
        ServerLevel level = player.m_284548_(); HashSet<BlockPos> treeParts = new HashSet<>();
        // Positions outside the bounds, unloaded, or already claimed by an earlier tree are
        // skipped, and the first target found for a root wins.
        for (BlockPos source : bounds.positions()) {
            if (!bounds.contains(source) || !level.m_46805_(source) || treeParts.contains(source)) continue;
            CropAdapter.Target target = CropRegistry.resolve(level, source);
            if (target == null || !target.adapter().withinBounds(bounds, target)) continue;
            unique.putIfAbsent(target.root(), target);
            if (target.adapter() instanceof TreeCropAdapter) treeParts.addAll(target.parts());
        }
        // Crops overlapping a claimed tree are handled by that tree's target.
        unique.entrySet().removeIf(entry -> !(entry.getValue().adapter() instanceof TreeCropAdapter)
                && entry.getValue().parts().stream().anyMatch(treeParts::contains));
        QUEUES.computeIfAbsent(player.f_8924_, ignored -> new ArrayDeque<>())
                .add(new Job(player, tool, harvest, List.copyOf(unique.values())));
    }

    /**
     * Re-checks a target at processing time: null fails, the player must still be in the job's
     * level, and every part must be in bounds, loaded and not excluded, with valid ground.
     */
    private static boolean fresh(Job job, CropAdapter.Target target) {
        return target != null && job.level == job.player.m_284548_() && target.adapter().withinBounds(job.bounds, target)
                && target.parts().stream().allMatch(p -> job.level.m_46805_(p)
                && !CropRegistry.excluded(job.level.m_8055_(p)))
                && target.adapter().validGround(job.level, target);
    }

    /**
     * Re-resolves from the stored root because the world may have changed since the scan. An
     * already mature crop in growth mode, or one with no ripe part in harvest mode, returns
     * without counting, so changed plus skipped can be below the target count.
     */
    private static void process(Job job, CropAdapter.Target discovered) {
        int before = job.changed; ServerLevel level = job.level;
        if (!level.m_46805_(discovered.root())) { job.skipped++; return; }
        CropAdapter.Target target = discovered.adapter().resolve(level, discovered.root());
        if (!fresh(job, target)) { job.skipped++; return; }
        LinkedHashSet<BlockPos> expected = new LinkedHashSet<>(target.parts());
        if (!job.bounds.harvest()) {
            if (target.adapter().fullyGrown(level, target)) return;
            List<BlockPos> simulated = target.adapter().growthPositions(level, target);
            // The simulated growth must be non-empty, within 27000 positions for trees or 32
            // otherwise, cover every current part, and pass the per-position bounds, loaded and
            // state checks.
            if (simulated.isEmpty() || simulated.size() > (target.adapter() instanceof TreeCropAdapter ? 27000 : 32)
                    || !simulated.containsAll(target.parts()) || simulated.stream().anyMatch(
                    pos -> !target.adapter().growthInBounds(job.bounds, target, pos) || !level.m_46805_(pos)
                    || level.m_8055_(pos).m_155947_())) { job.skipped++; return; }
            // expected is the set of positions the transaction may see change, so it holds both
            // current parts and simulated growth.
            expected.addAll(simulated);
            LinkedHashMap<BlockPos, BlockState> oldState = new LinkedHashMap<>();
            for (BlockPos part : target.parts()) oldState.put(part, level.m_8055_(part));
            // The first callback grows the crop, the second confirms the grown target stays inside
            // expected and is fully grown; only both passing counts as a change.
            boolean ok = CropTransaction.run(job.player, level, expected, target.adapter() instanceof TreeCropAdapter ? 32768 : 256, () -> {
                boolean changed = target.adapter().grow(level, target);
                if (!changed) CropRegistry.unsupported(oldState.get(target.root()), "native growth did not reach full maturity");
                return changed;
            }, () -> {
                CropAdapter.Target result = target.adapter().resolveGrown(level, target);
                return result != null && result.parts().stream().allMatch(expected::contains) && target.adapter().fullyGrown(level, result);
            });
            if (ok) {
                job.changed++;
                for (BlockPos part : target.parts()) {
                    // The growth hook fires per part with its state from before growth, and only
                    // after a successful transaction.
                    ForgeHooks.onCropsGrowPost(level, part, oldState.get(part));
                }
            } else {
                job.skipped++;
            }
        } else {
        ArrayList<ItemStack> collected = new ArrayList<>(); ArrayList<Integer> yields = new ArrayList<>();
        LinkedHashMap<BlockPos, BlockState> originals = new LinkedHashMap<>();
        for (BlockPos part : target.parts()) originals.put(part, level.m_8055_(part));
        // A target is ripe if any part is mature; immature parts are later written back unchanged.
        boolean ripe = target.parts().stream().anyMatch(p -> target.adapter().mature(level, p, originals.get(p)));
        // A one-element array lets the lambda store the rolled multiplier; it stays 1 if the
        // transaction bails before rolling.
        final int[] factor = new int[]{1}; if (!ripe) return;
        final LinkedHashMap<BlockPos, BlockState> replacements = new LinkedHashMap<>();
        boolean ok = CropTransaction.run(job.player, level, expected, target.adapter() instanceof TreeCropAdapter ? 32768 : 256, () -> {
            // Aborts if any part's state changed since originals were captured.
            if (!originals.entrySet().stream().allMatch(e -> level.m_8055_(e.getKey()) == e.getValue())) return false;
            // The multiplier is rolled once per target and applies to every drop of its mature
            // parts.
            factor[0] = CornucopiaData.multiplier(job.tier, ripe, level.f_46441_);
                for (Map.Entry<BlockPos, BlockState> e : originals.entrySet()) {
                    if (!target.adapter().mature(level, e.getKey(), e.getValue())) { replacements.put(e.getKey(), e.getValue()); continue; }
                    replacements.put(e.getKey(), target.adapter().afterHarvest(level, e.getKey(), e.getValue()));
                    if (level.m_46469_().m_46207_(GameRules.f_46136_)) {
                    // Drops are gathered only while the checked game rule is on, and yields stays
                    // index-aligned with collected.
                    for (ItemStack drop : target.adapter().drops(level, e.getKey(), e.getValue(), job.player, job.tool)) {
                        collected.add(drop.m_41777_());
                        yields.add(target.adapter().mature(level, e.getKey(), e.getValue()) ? factor[0] : 1);
                    }
                }
            }
                // An empty yield fails only when the adapter forbids it and the rule is on; with
                // the rule off no drops are expected.
                if (collected.isEmpty() && !target.adapter().emptyHarvestAllowed(level, target)
                    && level.m_46469_().m_46207_(GameRules.f_46136_)) {
                CropRegistry.unsupported(originals.get(target.root()), "empty harvest yield; picking adapter required");
                return false;
            }
                // Write from the top down so upper parts are replaced before the blocks below them.
                ArrayList<BlockPos> writes = new ArrayList<>(target.parts());
                writes.sort(Comparator.comparingInt(BlockPos::m_123342_).reversed());
                // Parts whose replacement is the same state object are not written, and any failed
                // write makes the callback fail.
                for (BlockPos part : writes) if (replacements.get(part) != originals.get(part)
                        && !level.m_7731_(part, replacements.get(part), 2)) return false;
                return true;
        }, () -> target.parts().stream().allMatch(p -> level.m_8055_(p) == replacements.get(p)
                && (!target.adapter().mature(level, p, originals.get(p)) || !target.adapter().mature(level, p, level.m_8055_(p)))));
            // Verification required every part to hold its replacement and each formerly mature
            // part to be no longer mature.
            if (ok) {
                // Drops reach the collector only after success, so a failed transaction yields
                // nothing; a tiered ripe harvest counts a roll even when the factor stays 1.
                job.changed++; if (ripe && job.tier > 0) job.rolls++; if (factor[0] > 1) job.procs++;
                for (int i = 0; i < collected.size(); i++) job.collector.add(collected.get(i), yields.get(i));
            } else job.skipped++;
        }
        // Particles show only for the first 8 changed targets of a job, dust for harvests and a
        // different particle for growth.
        if (job.changed > before && job.changed <= 8) {
            if (job.bounds.harvest()) level.m_8767_(new DustParticleOptions(new Vector3f(1F, 0.66F, 0.17F), 0.8F),
                    target.root().m_123341_()+0.5, target.root().m_123342_()+0.5, target.root().m_123343_()+0.5, 2, 0.2, 0.1, 0.2, 0);
            else level.m_8767_(ParticleTypes.f_123748_, target.root().m_123341_()+0.5, target.root().m_123342_()+0.6,
                    target.root().m_123343_()+0.5, 2, 0.15, 0.1, 0.15, 0);
        }
    }

    /**
     * Once finishing is set, tick processes no more targets; the collector is told to insert only
     * when dropEager is false and the player check passes.
     */
    private static void finish(Job job, boolean dropEager) {
        job.finishing = true;
        job.collector.insert(job.player, !dropEager && job.player.m_6084_());
    }

    /**
     * Elapsed time uses the same game-time source as the job's start, so it counts ticks including
     * the spill phase.
     */
    private static void receipt(Job job) {
        LAST.put(job.player.m_20148_(), new Result(job.bounds.harvest(), job.count, job.changed, job.skipped, job.rolls, job.procs,
                job.collector.total, job.player.f_8924_.m_129783_().m_46467_() - job.started));
        if (LAST.size() > 4096) LAST.clear();
    }

    /**
     * At tick end, each job already queued gets one turn, up to 24 targets per turn, 96 targets
     * per tick overall and about 5 ms of wall time, then rejoins the tail. Example: three jobs of
     * 50 targets each get 24 apiece, using 72, and the other 24 wait for the next tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ArrayDeque<Job> queue = QUEUES.get(server);
        if (queue == null || queue.isEmpty()) return;
        int targetBudget = 96, stacks = 16, turns = queue.size();
        long deadline = System.nanoTime() + 5_000_000L;
        for (;turns-->0 && !queue.isEmpty();) {
            Job job = queue.poll();
            // A job whose player fails the checks or is no longer in its level loses its remaining
            // targets and finishes with eager dropping.
            if (!job.player.m_6084_() || job.player.m_9232_() || job.player.m_284548_() != job.level) { job.targets.clear(); finish(job, true); }
            for (int work = 24; !job.finishing && !job.targets.isEmpty() && targetBudget > 0 && work-- > 0 && System.nanoTime() < deadline;) {
                CropAdapter.Target t = job.targets.poll(); targetBudget--;
                // One failing target is counted as skipped and reported, and the rest of the job
                // continues.
                try { process(job, t); } catch (RuntimeException ex) {
                    job.skipped++;
                    if (job.level.m_46805_(t.root())) CropRegistry.unsupported(job.level.m_8055_(t.root()), "target handler " + ex.getClass().getSimpleName());
                }
            }
            if (job.targets.isEmpty() && !job.finishing) finish(job, false);
            // A job stays queued until its collector has spilled everything.
            boolean waiting = true;
            // Up to 16 stacks are spilled per tick across all jobs; the pending count, capped at
            // 16, estimates how much budget was used. Example: 5 pending leaves 11 for later jobs.
            if (job.finishing && stacks > 0) {
                int before = (int) Math.min(16, job.collector.pending());
                waiting = job.collector.spill(job.player, stacks); stacks -= Math.min(stacks, before);
            }
            // A job leaves the queue only when it is finishing and spill reported nothing left;
            // jobs starved of stack budget just go back in.
            if (job.finishing && !waiting) receipt(job); else queue.add(job);
        }
    }

    /**
     * Removes every job of this player at once, spills without limit and records a receipt; logout
     * passes drop as true, dimension change false.
     */
    private static void cancel(ServerPlayer player, boolean drop) {
        ArrayDeque<Job> queue = QUEUES.get(player.f_8924_); if (queue == null) return;
        for (Iterator<Job> it = queue.iterator(); it.hasNext();) {
            Job job = it.next(); if (!job.player.m_20148_().equals(player.m_20148_())) continue;
            it.remove(); finish(job, drop); job.collector.spill(job.player, Integer.MAX_VALUE); receipt(job);
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, false);
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // The queue is removed before flushing, so tick can no longer reach these jobs.
        ArrayDeque<Job> queue = QUEUES.remove(event.getServer()); if (queue == null) return;
        for (Job job : queue) { finish(job, false); job.collector.spill(job.player, Integer.MAX_VALUE); receipt(job); }
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        // Also drops all receipts, so last returns null for everyone afterwards.
        QUEUES.remove(event.getServer()); LAST.clear();
    }

    private CornucopiaJobs() {}
}
