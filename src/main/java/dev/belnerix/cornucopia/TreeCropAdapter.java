/*
 * Recognizes tree-shaped crops and turns each into a Target whose root is a trunk block on soil
 * and whose parts are the connected trunk, matching leaves, attached fruit and a few extra block
 * types. resolve first walks the trunk breadth-first across all 26 neighbours. It then picks a
 * root and floods outward from the trunk through leaves, keeping every part inside the
 * RADIUS/HEIGHT envelope around that root. For a seed, grow makes up to eight growth attempts,
 * finds the grown tree again with resolveGrown and then sets age 7 on its fruit. Any failed check
 * during a search makes resolve return null rather than a partial tree.
 */
package dev.belnerix.cornucopia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class TreeCropAdapter implements CropAdapter {
    public static final TreeCropAdapter INSTANCE = new TreeCropAdapter();

    /**
     * RADIUS bounds x and z on each side of the root. HEIGHT bounds how far up parts may reach,
     * and the envelope also allows one layer below the root.
     */
    public static final int RADIUS = 12;
    public static final int HEIGHT = 40;
    /**
     * Caps the size of both search sets; reaching it makes resolve fail instead of truncating the
     * tree.
     */
    public static final int MAX_PARTS = 8192;

    private TreeCropAdapter() {}

    @Override public boolean supports(BlockState state) {
        return seed(state) || log(state) || leaf(state) || state.m_60713_(Blocks.f_50262_)
                || state.m_60713_(Blocks.f_50191_) || SpecialCropAdapter.fruit(state)
                || state.m_60713_(Blocks.f_220833_) || state.m_60713_(Blocks.f_220834_);
    }

    @Override public int maxParts() { return MAX_PARTS; }

    /**
     * Only the root is checked against the bounds, so leaves and fruit may extend past them.
     */
    @Override public boolean withinBounds(CornucopiaBounds b, CropAdapter.Target target) {
        return b.contains(target.root());
    }

    @Override public boolean growthInBounds(CornucopiaBounds b, CropAdapter.Target target, BlockPos pos) {
        return b.contains(target.root()) && envelope(target.root(), pos);
    }

    @Override public boolean validGround(ServerLevel level, CropAdapter.Target target) {
        return level.m_46805_(target.root().m_7495_()) && soil(level.m_8055_(target.root().m_7495_()));
    }

    @Override public CropAdapter.Target resolve(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return null;
        BlockState state = level.m_8055_(pos);
        if (seed(state)) {
            // A seed resolves to a single-part target at its own position, and only if it passes
            // m_60710_ and stands on soil.
            return state.m_60710_(level, pos) && soil(level.m_8055_(pos.m_7495_()))
                    ? new CropAdapter.Target(this, pos, List.of(pos)) : null;
        }
        // Only a log or a root block can start a trunk, and that start block must itself sit on
        // soil.
        if (!log(state) && !rootBlock(state)) return null;
        if (!level.m_46805_(pos.m_7495_()) || !soil(level.m_8055_(pos.m_7495_()))) return null;

        // The LinkedHashSet is both the visited set and an insertion-ordered result, so trunk
        // blocks come out in breadth-first order.
        LinkedHashSet<BlockPos> logs = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        logs.add(pos.m_7949_());
        queue.add(pos.m_7949_());
        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            for (BlockPos next : neighbors(current)) {
                if (!level.m_46805_(next)) return null;
                BlockState at = level.m_8055_(next);
                // Starting from a root block also admits f_220832_ logs. Root blocks join only
                // when the start is an f_220832_ or a root block.
                boolean sameTree = log(at) && (at.m_60734_() == state.m_60734_()
                        || rootBlock(state) && at.m_60713_(Blocks.f_220832_));
                boolean mangrove = rootBlock(at) && (state.m_60713_(Blocks.f_220832_) || rootBlock(state));
                // A single trunk block past these limits aborts the whole resolve rather than
                // being skipped. With the start at x=100, a log at x=125 is 25 away and ends the
                // search.
                if (!sameTree && !mangrove || logs.contains(next)) continue;
                // The trunk search allows twice the horizontal radius around the start position.
                if (Math.abs(pos.m_123341_() - next.m_123341_()) > 24 || Math.abs(pos.m_123343_() - next.m_123343_()) > 24
                        || next.m_123342_() < pos.m_123342_() - 1 || next.m_123342_() > pos.m_123342_() + HEIGHT
                        || logs.size() >= MAX_PARTS) return null;
                logs.add(next);
                queue.add(next);
            }
        }
        // A lone block is not treated as a tree.
        if (logs.size() < 2) return null;
        // The centroid averages log blocks only, ignoring root blocks.
        double cx = logs.stream().filter(p -> log(level.m_8055_(p))).mapToInt(BlockPos::m_123341_).average().orElse(pos.m_123341_());
        double cz = logs.stream().filter(p -> log(level.m_8055_(p))).mapToInt(BlockPos::m_123343_).average().orElse(pos.m_123343_());
        // The root is the lowest trunk block on soil, then the one nearest the centroid, then the
        // lowest x and z. For logs at x=0 and x=1, the centroid is 0.5, both distances are 0.25,
        // and x breaks the tie in favour of x=0.
        BlockPos root = logs.stream()
                .filter(p -> soil(level.m_8055_(p.m_7495_())))
                .min(Comparator.comparingInt(BlockPos::m_123342_)
                        .thenComparingDouble(p -> Math.pow(p.m_123341_() - cx, 2) + Math.pow(p.m_123343_() - cz, 2))
                        .thenComparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123343_))
                .orElse(pos);
        // The walk above was limited relative to the start position, so the trunk is checked again
        // against the chosen root.
        if (logs.stream().anyMatch(p -> !envelope(root, p))) return null;

        LinkedHashSet<BlockPos> parts = new LinkedHashSet<>(logs);
        // The queue is empty again here and is reused. Trunk blocks get distance 0, and each part
        // found gets its parent's distance plus one.
        HashMap<BlockPos, Integer> leafDistance = new HashMap<>();
        for (BlockPos log : logs) {
            queue.add(log);
            leafDistance.put(log, 0);
        }
        int leaves = 0;
        // The family is the block id with a trailing _log or _stem removed, so "minecraft:oak_log"
        // gives "minecraft:oak", and matching leaves must be that family plus "_leaves".
        String family = rootBlock(state) ? "minecraft:mangrove" : SpecialCropAdapter.id(state).replaceFirst("_(log|stem)$", "");
        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            int distance = leafDistance.get(current);
            // The canopy search uses only the six face neighbours, unlike the 26-neighbour trunk
            // search.
            for (Direction direction : Direction.values()) {
                BlockPos next = current.m_121945_(direction);
                if (!level.m_46805_(next)) return null;
                BlockState at = level.m_8055_(next);
                boolean leaf = leaf(at) && (SpecialCropAdapter.id(at).equals(family + "_leaves")
                        || family.equals("minecraft:oak") && (at.m_60713_(Blocks.f_152470_) || at.m_60713_(Blocks.f_152471_))
                        || family.equals("enigmaticdelicacy:astral") && SpecialCropAdapter.is(at, "enigmaticdelicacy:blossoming_astral_leaves"));
                // Fruit and hanging propagules count only when the block directly above them is a
                // leaf.
                boolean component = leaf || (SpecialCropAdapter.fruit(at) || hangingPropagule(at)) && leaf(level.m_8055_(next.m_7494_()))
                        || at.m_60713_(Blocks.f_50262_) || at.m_60713_(Blocks.f_50191_);
                if (!component || parts.contains(next)) continue;
                if (!envelope(root, next) || parts.size() >= MAX_PARTS) return null;
                // Reaching a leaf from a block at distance 8 or more aborts, so leaves lie at most
                // 8 face steps from the trunk.
                if (leaf && distance >= 8) return null;
                parts.add(next);
                leafDistance.put(next, distance + 1);
                // Only leaves and f_50191_ blocks continue the flood. Other components are kept as
                // parts but are not expanded.
                if (leaf) { leaves++; queue.add(next); }
                else if (at.m_60713_(Blocks.f_50191_)) queue.add(next);
            }
        }
        if (leaves == 0) return null;
        // When the start block is an f_220832_ log, root blocks connected to the trunk through any
        // of the 26 neighbours are added under the same envelope and size limits.
        if (state.m_60713_(Blocks.f_220832_)) {
            queue.addAll(logs);
            while (!queue.isEmpty()) {
                BlockPos current = queue.remove();
                for (BlockPos next : neighbors(current)) {
                    if (!level.m_46805_(next)) return null;
                    BlockState at = level.m_8055_(next);
                    if (!at.m_60713_(Blocks.f_220833_) && !at.m_60713_(Blocks.f_220834_) || parts.contains(next)) continue;
                    if (!envelope(root, next) || parts.size() >= MAX_PARTS) return null;
                    parts.add(next);
                    queue.add(next);
                }
            }
        }
        // List.copyOf keeps insertion order: trunk first, then canopy, then root blocks.
        return new CropAdapter.Target(this, root, List.copyOf(parts));
    }

    @Override public CropAdapter.Target resolveGrown(ServerLevel level, CropAdapter.Target original) {
        // The original root is tried first. The rings below run only when it no longer resolves.
        CropAdapter.Target direct = resolve(level, original.root());
        if (direct != null) return direct;
        // Search square rings of growing radius for a tree whose trunk covers the original column.
        for (int radius = 1; radius <= RADIUS; radius++) {
            for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
            // Keeps only the outer ring of each square, so radius 2 visits 16 columns, each at y
            // offsets −1 to 1.
            if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
            for (int y = -1; y <= 1; y++) {
                BlockPos candidate = original.root().m_7918_(x, y, z);
                if (!level.m_46805_(candidate)) continue;
                BlockState at = level.m_8055_(candidate);
                if (!rootBlock(at) && !at.m_60713_(Blocks.f_220832_)) continue;
                CropAdapter.Target resolved = resolve(level, candidate);
                // A candidate tree is accepted only if one of its parts at the original x and z is
                // an f_220832_ block.
                if (resolved != null && resolved.parts().stream().anyMatch(p -> p.m_123341_() == original.root().m_123341_()
                        && p.m_123343_() == original.root().m_123343_() && level.m_8055_(p).m_60713_(Blocks.f_220832_)))
                    return resolved;
            }
            }
            }
        }
        return null;
    }

    @Override public List<BlockPos> growthPositions(ServerLevel level, CropAdapter.Target target) {
        // A grown tree's growth area is its parts. A seed's growth area is the whole envelope box,
        // since the tree it will become is not yet known.
        if (!seed(level.m_8055_(target.root()))) return target.parts();
        ArrayList<BlockPos> positions = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(target.root().m_7918_(-RADIUS, -1, -RADIUS),
                target.root().m_7918_(RADIUS, HEIGHT, RADIUS))) positions.add(pos.m_7949_());
        return positions;
    }

    @Override public boolean fullyGrown(ServerLevel level, CropAdapter.Target target) {
        BlockState root = level.m_8055_(target.root());
        // The target counts as grown once its root is no longer a seed and SpecialCropAdapter
        // reports every fruit part as mature.
        return !seed(root) && target.parts().stream().noneMatch(pos -> SpecialCropAdapter.fruit(level.m_8055_(pos))
                && !SpecialCropAdapter.INSTANCE.mature(level, pos, level.m_8055_(pos)));
    }

    @Override public boolean grow(ServerLevel level, CropAdapter.Target target) {
        BlockState state = level.m_8055_(target.root());
        if (seed(state)) {
            // Stops early once the root stops being a seed, so at most eight growth calls are
            // made.
            for (int i = 0; i < 8 && seed(level.m_8055_(target.root())); i++) {
                BlockState seedState = level.m_8055_(target.root());
                if (seedState.m_60734_() instanceof SaplingBlock sapling)
                    sapling.m_222000_(level, target.root(), seedState, level.f_46441_);
                else if (seedState.m_60734_() instanceof BonemealableBlock grower)
                    grower.m_214148_(level, level.f_46441_, target.root(), seedState);
            }
            // The grown tree may be rooted away from the seed position.
            CropAdapter.Target grown = resolveGrown(level, target);
            // Fails if no tree can be found or the seed is still in place after all attempts.
            if (grown == null || seed(level.m_8055_(target.root()))) return false;
            return ripen(level, grown);
        }
        return ripen(level, target);
    }

    /**
     * Returns true even when the tree has no fruit. Each fruit part gets its age property set to 7
     * with flag 2.
     */
    private boolean ripen(ServerLevel level, CropAdapter.Target target) {
        for (BlockPos pos : target.parts()) {
            BlockState fruit = level.m_8055_(pos);
            if (!SpecialCropAdapter.fruit(fruit)) continue;
            var age = SpecialCropAdapter.age(fruit);
            level.m_7731_(pos, fruit.m_61124_(age, 7), 2);
        }
        return true;
    }

    @Override public boolean mature(ServerLevel level, BlockPos pos, BlockState state) {
        // Any supported non-seed block is mature, and so is a hanging propagule.
        return supports(state) && (!seed(state) || hangingPropagule(state));
    }
    @Override public BlockState afterHarvest(ServerLevel level, BlockPos pos, BlockState state) {
        return state.m_60819_().m_76188_();
    }

    /**
     * A seed is any SaplingBlock plus two further block types.
     */
    private static boolean seed(BlockState s) {
        return s.m_60734_() instanceof SaplingBlock || s.m_60713_(Blocks.f_152541_) || s.m_60713_(Blocks.f_152542_);
    }
    private static boolean hangingPropagule(BlockState s) {
        return s.m_60713_(Blocks.f_220831_) && s.m_61143_(BlockStateProperties.f_61435_);
    }
    /**
     * A log must be in the tag, must not contain "stripped_" in its id, and its id must end in
     * _log or _stem.
     */
    private static boolean log(BlockState s) {
        String id = SpecialCropAdapter.id(s);
        return s.m_204336_(BlockTags.f_13106_) && !id.contains("stripped_") && (id.endsWith("_log") || id.endsWith("_stem"));
    }
    private static boolean rootBlock(BlockState s) {
        return s.m_60713_(Blocks.f_220833_) || s.m_60713_(Blocks.f_220834_);
    }
    /**
     * Leaves that lack the f_61447_ property count, as do those where it is false.
     */
    private static boolean leaf(BlockState s) {
        return s.m_204336_(BlockTags.f_13035_) && (!s.m_61138_(BlockStateProperties.f_61447_)
                || !s.m_61143_(BlockStateProperties.f_61447_));
    }
    private static boolean soil(BlockState s) { return s.m_204336_(BlockTags.f_144274_) || s.m_60734_() instanceof FarmBlock; }
    /**
     * Bounds are inclusive. For a root at y=64 and x=0, y may run from 63 to 104 and x from −12 to
     * 12.
     */
    private static boolean envelope(BlockPos root, BlockPos pos) {
        return Math.abs(pos.m_123341_() - root.m_123341_()) <= RADIUS && Math.abs(pos.m_123343_() - root.m_123343_()) <= RADIUS
                && pos.m_123342_() >= root.m_123342_() - 1 && pos.m_123342_() <= root.m_123342_() + HEIGHT;
    }
    private static List<BlockPos> neighbors(BlockPos pos) {
        // All 26 surrounding positions, with diagonals included, so trunks that step sideways stay
        // connected.
        ArrayList<BlockPos> result = new ArrayList<>(26);
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++)
            if (x != 0 || y != 0 || z != 0) result.add(pos.m_7918_(x, y, z));
        return result;
    }

}
