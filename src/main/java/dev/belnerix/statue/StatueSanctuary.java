/*
 * Keeps a per-level index of statue positions, bucketed by the packed key of the chunk column each
 * statue stands in. Statue block entities add and remove themselves, and `unload` drops a whole
 * level. The queries scan only the chunk columns that overlap the 30-block cube around a point,
 * then confirm each candidate by its exact position and by the block still standing there.
 * Gameplay hooks use `near` with a statue kind to spare weapon durability, block natural hostile
 * spawns, or give crops extra random ticks.
 */
package dev.belnerix.statue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

public final class StatueSanctuary {
    /**
     * A point is inside a statue's area when it lies within this distance of the statue block's
     * centre on every axis, bounds included.
     */
    public static final double HALF_EXTENT = 30.0D;
    public static final TagKey<EntityType<?>> ORDINARY_HOSTILES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("belnerix", "ares_ordinary_natural_hostiles"));
    public static final TagKey<EntityType<?>> SPAWN_EXEMPT = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("belnerix", "sanctuary_spawn_exempt"));
    public static final TagKey<Block> CROPS = BlockTags.create(
            new ResourceLocation("belnerix", "hebe_accelerated_crops"));
    /**
     * The outer map has weak keys, so a level that is no longer referenced can be dropped. The
     * inner map goes from a packed chunk key to the statue positions in that chunk column; height
     * is not part of the key.
     */
    private static final Map<Level, Map<Long, Set<BlockPos>>> ROOTS = Collections.synchronizedMap(new WeakHashMap<>());
    // Set while the extra random ticks run, so they don't trigger further extra ticks.
    private static final ThreadLocal<Boolean> EXTRA_CROP_TICK = ThreadLocal.withInitial(() -> false);

    /**
     * Does nothing without a level or once the block entity is removed. It stores the immutable
     * form of the position so the set entry can't change under its hash.
     */
    public static void add(StatueBlockEntity statue) {
        Level level = statue.m_58904_();
        if (level == null || statue.m_58901_()) return;
        var index = ROOTS.computeIfAbsent(level, key -> new HashMap<>());
        BlockPos pos = statue.m_58899_().m_7949_();
        // The shift floors toward negative infinity, so block x = -1 falls in chunk -1 and x = 17
        // in chunk 1.
        index.computeIfAbsent(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4), key -> new HashSet<>()).add(pos);
    }

    /**
     * Missing levels or buckets are a no-op. Empty buckets are removed so later scans skip them.
     */
    public static void remove(StatueBlockEntity statue) {
        var index = ROOTS.get(statue.m_58904_());
        if (index == null) return;
        BlockPos pos = statue.m_58899_();
        long key = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        var roots = index.get(key);
        if (roots != null) {
            roots.remove(pos);
            if (roots.isEmpty()) index.remove(key);
        }
    }

    public static void unload(Level level) {
        ROOTS.remove(level);
    }

    public static List<BlockPos> rootsNear(Level level, Vec3 point, StatueKind kind) {
        var index = ROOTS.get(level);
        if (index == null || index.isEmpty()) return List.of();
        List<BlockPos> found = new ArrayList<>();
        // A root at block b passes `contains` when b lies between p - 30.5 and p + 29.5, and these
        // bounds cover every such column. For x = 100.0, floor(69.5) = 69 and floor(129.5) = 129
        // give chunks 4 through 8.
        int minX = Mth.m_14107_(point.f_82479_ - HALF_EXTENT - 0.5D) >> 4;
        int maxX = Mth.m_14107_(point.f_82479_ + HALF_EXTENT - 0.5D) >> 4;
        int minZ = Mth.m_14107_(point.f_82481_ - HALF_EXTENT - 0.5D) >> 4;
        int maxZ = Mth.m_14107_(point.f_82481_ + HALF_EXTENT - 0.5D) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                var roots = index.get(ChunkPos.m_45589_(x, z));
                if (roots == null) continue;
                for (BlockPos root : roots) {
                    // Height is checked here because the chunk key ignores it. The loaded check
                    // comes before the block read. The block comparison skips stale entries whose
                    // statue block has since been replaced.
                    if (contains(root, point) && level.m_46805_(root) && level.m_8055_(root).m_60734_() == kind.block()) {
                        found.add(root);
                    }
                }
            }
        }
        return List.copyOf(found);
    }

    /**
     * Example: root (0,64,0) and point (30.5,64,0) give |30.5 - 0.5| = 30, which is inside; 30.6
     * would be outside.
     */
    public static boolean contains(BlockPos root, Vec3 point) {
        return Math.abs(point.f_82479_ - root.m_123341_() - 0.5D) <= HALF_EXTENT
                && Math.abs(point.f_82480_ - root.m_123342_() - 0.5D) <= HALF_EXTENT
                && Math.abs(point.f_82481_ - root.m_123343_() - 0.5D) <= HALF_EXTENT;
    }

    /**
     * Same scan as `rootsNear`, but it returns at the first match and builds no list.
     */
    public static boolean near(Level level, Vec3 point, StatueKind kind) {
        var index = ROOTS.get(level);
        if (index == null || index.isEmpty()) return false;
        int minX = Mth.m_14107_(point.f_82479_ - HALF_EXTENT - 0.5D) >> 4;
        int maxX = Mth.m_14107_(point.f_82479_ + HALF_EXTENT - 0.5D) >> 4;
        int minZ = Mth.m_14107_(point.f_82481_ - HALF_EXTENT - 0.5D) >> 4;
        int maxZ = Mth.m_14107_(point.f_82481_ + HALF_EXTENT - 0.5D) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                var roots = index.get(ChunkPos.m_45589_(x, z));
                if (roots == null) continue;
                for (BlockPos root : roots) {
                    if (contains(root, point) && level.m_46805_(root) && level.m_8055_(root).m_60734_() == kind.block()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Only applies server-side, near an Achilles statue. The off-hand stack is covered only if it
     * can block as a shield. The main-hand stack is covered only if it is a sword, trident, bow or
     * crossbow, or an axe used in melee, since `&&` binds tighter than `||`. Stacks are matched by
     * identity, not by equality.
     */
    public static boolean protectDurability(Player player, ItemStack stack, boolean meleeUse) {
        if (player == null || player.m_9236_().f_46443_ || !near(player.m_9236_(), player.m_20182_(), StatueKind.ACHILLES)) return false;
        if (stack == player.m_21206_()) return stack.canPerformAction(ToolActions.SHIELD_BLOCK);
        if (stack != player.m_21205_()) return false;
        Item item = stack.m_41720_();
        return item instanceof SwordItem || item instanceof TridentItem || item instanceof BowItem
                || item instanceof CrossbowItem || item instanceof AxeItem && meleeUse;
    }

    /**
     * The cheap type, tag, persistence, name and scoreboard-tag checks run before the spatial
     * lookup. Any named, persistent or tagged mob, or any non-natural spawn, is let through.
     */
    public static boolean suppressNatural(Mob mob, MobSpawnType reason, ServerLevelAccessor accessor) {
        return reason == MobSpawnType.NATURAL
                && mob.m_6095_().m_204039_(ORDINARY_HOSTILES)
                && !mob.m_6095_().m_204039_(SPAWN_EXEMPT)
                && !mob.m_21532_()
                && !mob.m_8077_()
                && mob.m_19880_().isEmpty()
                && near(accessor.m_6018_(), mob.m_20182_(), StatueKind.ARES);
    }

    /**
     * The crop must be in the Hebe crop tag, and range is measured from the block centre.
     */
    public static void extraCropTicks(ServerLevel level, BlockPos pos, RandomSource random, BlockState original) {
        if (EXTRA_CROP_TICK.get() || !original.m_204336_(CROPS) || !near(level, pos.m_252807_(), StatueKind.HEBE)) return;
        EXTRA_CROP_TICK.set(true);
        try {
            for (int i = 0; i < 4; i++) {
                BlockState state = level.m_8055_(pos);
                // Each of up to four ticks rereads the state and stops once the block type has
                // changed or the block no longer ticks randomly.
                if (state.m_60734_() != original.m_60734_() || !state.m_60823_()) return;
                state.m_222972_(level, pos, random);
            }
        } finally {
            // The flag is cleared in `finally`, so a throwing tick or the early return can't leave
            // the thread's guard stuck on.
            EXTRA_CROP_TICK.set(false);
        }
    }

    private StatueSanctuary() {}
}
