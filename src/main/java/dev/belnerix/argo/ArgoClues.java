/*
 * Issues one UNFINISHED_VOYAGE oracle stack per marked overworld chest, either into a free slot
 * once its loot is unpacked or as a dropped item when its contents spill. A chest qualifies only
 * while its persistent data holds a marker naming its own position and the fixed source string.
 * Both paths use a per-thread guard: begin/end pairs count nesting so only the outermost end acts,
 * and a busy set stops re-entry while issuing. The shared ledger and a per-chest Issued flag are
 * reconciled so each position is issued at most once.
 */
package dev.belnerix.argo;

import dev.belnerix.oracle.OracleEntries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class ArgoClues {
    public static final String KEY = "belnerix:argo_oracle";
    /**
     * Thread-local, so nesting counts on one thread never block another.
     */
    private static final ThreadLocal<Guard> GUARD = ThreadLocal.withInitial(Guard::new);

    // Per-thread nesting depths and re-entrancy tracking for chest unpacking and drops.
    private static final class Guard {
        final Map<RandomizableContainerBlockEntity, Integer> unpack = new IdentityHashMap<>();
        final Map<RandomizableContainerBlockEntity, Integer> drops = new IdentityHashMap<>();
        final Set<RandomizableContainerBlockEntity> busy = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * owned accepts the marker only if this position equals the chest's own packed position, so
     * pass the chest's final world position.
     */
    public static CompoundTag marker(BlockPos position) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128356_("Chest", position.m_121878_());
        tag.m_128359_("Source", "637a9612406c78b8e2614b42672bb6a0d7acef7594569b6bb446505a1488e94a");
        return tag;
    }

    public static boolean owned(RandomizableContainerBlockEntity box) {
        if (!(box.m_58904_() instanceof ServerLevel level)) return false;
        if (!level.m_46472_().equals(Level.f_46428_) || !box.m_58900_().m_60713_(Blocks.f_50087_)) {
            return false;
        }
        // A missing marker reads as an empty compound, whose Version of 0 fails the check below.
        CompoundTag marker = box.getPersistentData().m_128469_(KEY);
        return marker.m_128451_("Version") == 1
                && marker.m_128441_("Chest")
                && marker.m_128454_("Chest") == box.m_58899_().m_121878_()
                && "637a9612406c78b8e2614b42672bb6a0d7acef7594569b6bb446505a1488e94a"
                        .equals(marker.m_128461_("Source"));
    }

    public static void beginUnpack(RandomizableContainerBlockEntity box) {
        // Unmarked chests are never counted, so their endUnpack finds no depth and returns.
        if (owned(box)) GUARD.get().unpack.merge(box, 1, Integer::sum);
    }

    public static void endUnpack(RandomizableContainerBlockEntity box, Player player) {
        Map<RandomizableContainerBlockEntity, Integer> depths = GUARD.get().unpack;
        Integer depth = depths.get(box);
        if (depth == null) return;
        // Example: two nested begins leave depth 2; the first end lowers it to 1 and returns, and
        // the second removes it and inserts.
        if (depth > 1) {
            depths.put(box, depth - 1);
            return;
        }
        // Removal must come first, since blocked would otherwise still see this chest in the
        // unpack map and reject the insert.
        depths.remove(box);
        insert(box);
    }

    /**
     * True while this thread is issuing, unpacking or dropping for the chest.
     */
    private static boolean blocked(RandomizableContainerBlockEntity box) {
        Guard guard = GUARD.get();
        return guard.busy.contains(box)
                || guard.unpack.containsKey(box)
                || guard.drops.containsKey(box);
    }

    /**
     * Reconciles flag and ledger: a flagged chest is re-added to the ledger, and a ledger entry
     * sets the missing flag. Returns false only when neither records an issue.
     */
    private static boolean spent(RandomizableContainerBlockEntity box, ArgoClueLedger ledger) {
        CompoundTag marker = box.getPersistentData().m_128469_(KEY);
        long packed = box.m_58899_().m_121878_();
        if (marker.m_128471_("Issued")) {
            ledger.reserve(packed);
            return true;
        }
        if (ledger.issued(packed)) {
            marker.m_128379_("Issued", true);
            box.m_6596_();
            return true;
        }
        return false;
    }

    public static boolean insert(RandomizableContainerBlockEntity box) {
        if (!owned(box) || blocked(box)) return false;
        if (!(box instanceof ArgoContainerAccess access) || !access.argo$unpacked()) return false;
        Guard guard = GUARD.get();
        // Marked busy so any insert or endDrops reached for this chest while the slot is filled
        // returns early.
        guard.busy.add(box);
        try {
            ArgoClueLedger ledger = ArgoClueLedger.get((ServerLevel) box.m_58904_());
            if (spent(box, ledger)) return false;
            int slot = -1;
            for (int candidate = 0; candidate < box.m_6643_(); candidate++) {
                if (box.m_8020_(candidate).m_41619_()) {
                    slot = candidate;
                    break;
                }
            }
            // A full chest reserves nothing, so a later call can still place the page.
            if (slot < 0) return false;
            long packed = box.m_58899_().m_121878_();
            // A false result means another path already claimed this position.
            if (!ledger.reserve(packed)) return false;
            CompoundTag marker = box.getPersistentData().m_128469_(KEY);
            marker.m_128379_("Issued", true);
            ItemStack page = OracleEntries.stack(OracleEntries.UNFINISHED_VOYAGE);
            box.m_6836_(slot, page);
            box.m_6596_();
            return true;
        } finally {
            guard.busy.remove(box);
        }
    }

    public static void beginDrops(Container container) {
        if (container instanceof RandomizableContainerBlockEntity box && owned(box)) {
            GUARD.get().drops.merge(box, 1, Integer::sum);
        }
    }

    public static void endDrops(Level level, double x, double y, double z, Container container) {
        if (!(container instanceof RandomizableContainerBlockEntity box)) return;
        Guard guard = GUARD.get();
        Integer depth = guard.drops.get(box);
        if (depth == null) return;
        if (depth > 1) {
            guard.drops.put(box, depth - 1);
            return;
        }
        guard.drops.remove(box);
        // The drop count is cleared before these checks, so an early return never leaves a stale
        // depth.
        if (!owned(box) || !(level instanceof ServerLevel server) || guard.busy.contains(box)) return;
        guard.busy.add(box);
        try {
            ArgoClueLedger ledger = ArgoClueLedger.get(server);
            if (spent(box, ledger)) return;
            long packed = box.m_58899_().m_121878_();
            if (!ledger.reserve(packed)) return;
            ItemEntity drop = new ItemEntity(level, x + .5, y + .5, z + .5,
                    OracleEntries.stack(OracleEntries.UNFINISHED_VOYAGE));
            drop.m_32060_();
            // The flag is set only when the world accepts the entity; otherwise the ledger claim
            // is undone so the clue can be issued later.
            if (server.m_7967_(drop)) {
                box.getPersistentData().m_128469_(KEY).m_128379_("Issued", true);
                box.m_6596_();
            } else {
                ledger.rollback(packed);
            }
        } finally {
            guard.busy.remove(box);
        }
    }

    private ArgoClues() {}
}
