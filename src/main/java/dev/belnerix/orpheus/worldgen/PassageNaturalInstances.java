/*
 * Turns passage structures generated in the world into registered PassageInstance entries once
 * their built blocks can be confirmed. placed and the chunk-load handler put Notices on a
 * concurrent queue. The server tick drains that queue into OrpheusWorldData.pendingNatural and
 * orders the ids in CHECKS, with QUEUED keeping each id in CHECKS at most once. Every 20 ticks a
 * few pending sites are checked against the template: a site that passes is registered with
 * metadata, and one that fails is requeued with its error recorded. While a site is pending, the
 * event handlers block interaction, breaking, placing and explosion damage inside its bounds.
 */
package dev.belnerix.orpheus.worldgen;

import dev.belnerix.orpheus.OrpheusWorldData;
import dev.belnerix.orpheus.PassageCommands;
import dev.belnerix.orpheus.PassageController;
import dev.belnerix.orpheus.PassageGeometry;
import dev.belnerix.orpheus.PassageInstance;
import dev.belnerix.underworld.UnderworldAltarBlock;
import dev.belnerix.underworld.UnderworldRegistry;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PassageNaturalInstances {
    /**
     * A concurrent queue, so placed can add to it from any thread while tick drains it.
     */
    private static final ConcurrentLinkedQueue<Notice> NOTICES = new ConcurrentLinkedQueue<>();
    private static final ArrayDeque<UUID> CHECKS = new ArrayDeque<>();
    /**
     * Mirrors the ids held in CHECKS. Every add to CHECKS is gated on QUEUED.add, and every
     * removeFirst is followed by QUEUED.remove, so an id sits in the deque at most once.
     */
    private static final Set<UUID> QUEUED = new HashSet<>();
    /**
     * The server that CHECKS was last seeded for. When tick sees a different server object, it
     * rebuilds the queues from the saved pending data.
     */
    private static MinecraftServer restoredServer;
    private PassageNaturalInstances() {}

    /**
     * Only sites whose level has the dimension key Level.f_46428_ are recorded. The same site may
     * be reported many times, and tick drops the repeats by id.
     */
    public static void placed(ServerLevel level, PassageSite site) {
        if (level.m_46472_().equals(Level.f_46428_)) {
            NOTICES.add(new Notice(level, site));
        }
    }

    /**
     * True when pos lies in the total bounds of a site still awaiting registration. That is either
     * a site saved in pendingNatural or a site still in NOTICES whose id has no instance yet. Each
     * call reloads every pending tag, so the cost grows with the number of pending sites.
     */
    private static boolean pendingAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46472_().equals(Level.f_46428_)) return false;
        OrpheusWorldData data = OrpheusWorldData.get(level.m_7654_());
        for (CompoundTag tag : data.pendingNatural.values()) if (PassageSite.load(tag).totalBounds().m_71051_(pos)) return true;
        for (Notice notice : NOTICES) {
            if (notice.level() == level && !data.instances.containsKey(notice.site().id())
                    && notice.site().totalBounds().m_71051_(pos)) return true;
        }
        return false;
    }

    /**
     * Runs at HIGHEST priority so the cancel is in place before other handlers act on the click.
     * Only the three puzzle blocks inside a pending site are blocked, and the result is reported
     * as SUCCESS.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void awaitInitialization(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Block block = player.m_284548_().m_8055_(event.getPos()).m_60734_();
        if ((block == UnderworldRegistry.MOURNING_LAMP.get() || block == UnderworldRegistry.BRONZE_INLAY.get()
                || block == UnderworldRegistry.LYRE_ALTAR.get())
                && pendingAt(player.m_284548_(), event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The event can fire once per hand, so the status message is sent for the main hand
            // only and is not shown twice.
            if (event.getHand() == InteractionHand.MAIN_HAND)
                player.m_5661_(Component.m_237115_("message.belnerix.orpheus.initializing"), true);
        }
    }

    @SubscribeEvent
    public static void awaitBreak(BlockEvent.BreakEvent event) {
        // Players for whom m_7500_ returns true may still break blocks inside a pending site.
        if (event.getLevel() instanceof ServerLevel level && !event.getPlayer().m_7500_()
                && pendingAt(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void awaitPlace(BlockEvent.EntityPlaceEvent event) {
        // Non-player entities are always blocked; players are exempt under the same m_7500_ test
        // used by awaitBreak.
        if (event.getLevel() instanceof ServerLevel level && !(event.getEntity() instanceof Player p && p.m_7500_())
                && pendingAt(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void awaitExplosion(ExplosionEvent.Detonate event) {
        // The emptiness check skips the per-block scan when nothing is saved as pending. Otherwise
        // every affected position inside a pending site is removed from the explosion.
        if (event.getLevel() instanceof ServerLevel level
                && !OrpheusWorldData.get(level.m_7654_()).pendingNatural.isEmpty())
            event.getAffectedBlocks().removeIf(p -> pendingAt(level, p));
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) return;
        // Reports passages again when their chunks load. tick ignores ids that already have an
        // instance, so these repeats are harmless.
        for (StructureStart start : event.getChunk().m_6633_().values())
            if (start.m_73603_()) for (StructurePiece piece : start.m_73602_())
                if (piece instanceof PassagePiece p) placed(level, p.site);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        OrpheusWorldData data = OrpheusWorldData.get(server);
        // First tick for this server: CHECKS is seeded from the saved pendingNatural map so that
        // checks resume after loading.
        if (restoredServer != server) {
            restoredServer = server;
            CHECKS.clear(); QUEUED.clear();
            for (UUID id : data.pendingNatural.keySet()) if (QUEUED.add(id)) CHECKS.addLast(id);
        }

        // At most 32 notices are moved per tick; any remainder stays in NOTICES for the next tick.
        for (int step = 0; step < 32; step++) {
            Notice notice = NOTICES.poll();
            if (notice == null) break;
            // Notices whose level belongs to another server are dropped.
            if (notice.level().m_7654_() != server) continue;
            UUID id = notice.site().id();
            if (data.instances.containsKey(id)) continue;
            // The site's tag is written only once, so an initialization_error already stored on it
            // is kept.
            if (!data.pendingNatural.containsKey(id)) {
                data.pendingNatural.put(id, notice.site().save());
                data.m_77762_();
            }
            // Freshly noticed sites jump to the front of the check queue
            if (!QUEUED.add(id)) CHECKS.remove(id);
            CHECKS.addFirst(id);
        }

        // Checks run only when the m_46467_ value of the m_129783_ level is a multiple of 20: a
        // value of 40 runs the checks, 41 returns here.
        if (server.m_129783_().m_46467_() % 20L != 0L) return;
        // Refills from pendingNatural when the deque runs dry. This also brings back sites that
        // were dropped for overlap, since those are not requeued.
        if (CHECKS.isEmpty()) for (UUID id : data.pendingNatural.keySet()) if (QUEUED.add(id)) CHECKS.addLast(id);
        // Up to four sites are checked per run. With 10 queued, 4 are checked and 6 wait for the
        // next run; with 2 queued, both are checked.
        int budget = Math.min(4, CHECKS.size());
        for (int slot = 0; slot < budget; slot++) {
            UUID id = CHECKS.removeFirst();
            QUEUED.remove(id);
            CompoundTag tag = data.pendingNatural.get(id);
            // The id may have been registered or removed since it was queued.
            if (tag == null) continue;
            PassageSite site = PassageSite.load(tag);
            ServerLevel level = server.m_129783_();
            // Blocks can only be checked once every chunk under the site is present; until then
            // the site goes to the back of the queue.
            if (!fullChunks(level, site.totalBounds())) {
                if (QUEUED.add(id)) CHECKS.addLast(id);
                continue;
            }
            String error = verify(level, site, tag);
            if (!error.isEmpty()) {
                // Only a changed error is stored and logged, so a site that fails the same way on
                // every run writes and warns once.
                if (!tag.m_128461_("initialization_error").equals(error)) {
                    tag.m_128359_("initialization_error", error);
                    data.m_77762_();
                    PassageController.LOG.warn("Natural passage {} awaits initialization: {}", id, error);
                }
                if (QUEUED.add(id)) CHECKS.addLast(id);
                continue;
            }

            // bodyBounds depends only on origin and rotation, so the connection value 3 used to
            // rebuild the other site does not affect this test.
            boolean overlap = data.instances.values().stream().anyMatch(other -> other.dimension.equals(level.m_46472_())
                    && !other.id.equals(id)
                    && site.bodyBounds().m_71049_(new PassageSite(other.origin, other.rotation, 3).bodyBounds()));
            if (overlap) {
                tag.m_128359_("initialization_error", "overlapping existing registered passage");
                data.m_77762_();
                // The site stays in pendingNatural but is not requeued. It is checked again when
                // CHECKS next empties and is refilled.
                continue;
            }
            // Registration is skipped if an instance with this id already exists; the pending
            // entry is removed either way.
            if (!data.instances.containsKey(id)) {
                PassageInstance instance = new PassageInstance(level, site.origin(), site.rotation(), Mirror.NONE, id);
                // verify has just required a safe anchor to exist, so this lookup runs against the
                // same world state.
                instance.safeAnchor = safeAnchor(level, site);
                instance.safeMode = false;
                CompoundTag meta = site.save();
                meta.m_128379_("initialized", true);
                meta.m_128405_("initialization_schema", 11916);
                // verify wrote this count into the pending tag just above.
                meta.m_128405_("geological_variants", tag.m_128451_("geological_variants"));
                meta.m_128359_("dimension", Level.f_46428_.m_135782_().toString());
                meta.m_128385_("bounds", new int[] {site.totalBounds().m_162395_(), site.totalBounds().m_162396_(),
                        site.totalBounds().m_162398_(), site.totalBounds().m_162399_(), site.totalBounds().m_162400_(),
                        site.totalBounds().m_162401_()});
                // Positions are stored as packed longs, the same form PassageSite.save uses for
                // origin.
                meta.m_128356_("entrance", site.entrance().m_121878_());
                meta.m_128356_("return_exit", site.returnExit().m_121878_());
                meta.m_128356_("safe_anchor", instance.safeAnchor.m_121878_());
                // Puzzle part positions are mapped to world space through the instance rather than
                // through the site.
                meta.m_128356_("altar", instance.world(PassageGeometry.ALTAR).m_121878_());
                meta.m_128388_("lamps", Arrays.stream(PassageGeometry.LAMPS).map(instance::world)
                        .mapToLong(BlockPos::m_121878_).toArray());
                meta.m_128388_("inlays", Arrays.stream(PassageGeometry.INLAYS).map(instance::world)
                        .mapToLong(BlockPos::m_121878_).toArray());
                meta.m_128388_("bridge", instance.bridge.stream().map(instance::world)
                        .mapToLong(BlockPos::m_121878_).toArray());
                meta.m_128385_("corridor_local", new int[] {7, 21, 13, 18, 25, 16});
                // The WEST direction turned by the site rotation, stored by its serialized name.
                meta.m_128359_("corridor_forward_world", site.rotation().m_55954_(Direction.WEST).m_122433_());
                instance.naturalMetadata = meta;
                data.instances.put(id, instance);
                PassageWorldgen.count("initialized_instances");
                PassageController.LOG.info("Natural passage {} initialized; accepted {} dry solid geological variants",
                        id, tag.m_128451_("geological_variants"));
            }
            // Reached both after a new registration and when an instance already existed; either
            // way the site leaves the pending state.
            data.pendingNatural.remove(id);
            data.m_77762_();
        }
    }

    /**
     * Converts the block bounds to chunk coordinates with a 16-block shift and requires m_7131_ to
     * return a chunk for each one. For example, x from -5 to 40 spans chunk x -1 to 2.
     */
    private static boolean fullChunks(ServerLevel level, BoundingBox box) {
        for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; x++)
            for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; z++)
                if (level.m_7726_().m_7131_(x, z) == null) return false;
        return true;
    }

    /**
     * Returns an empty string when the built site matches the template, otherwise the first
     * failure found. Template cells are projected with PassagePiece.settings so the positions
     * match generation. Checks run in this order: puzzle blocks present, altar halves, no fluid in
     * Blocks.f_50016_ cells, lamps, bridge, safe anchor, then the access corridor.
     */
    private static String verify(ServerLevel level, PassageSite site, CompoundTag pending) {
        Optional<StructureTemplate> template = level.m_215082_().m_230407_(PassageWorldgen.TEMPLATE);
        if (template.isEmpty()) return "template missing";
        StructurePlaceSettings settings = PassagePiece.settings(site.rotation());
        for (Block block : List.of(UnderworldRegistry.LYRE_ALTAR.get(), UnderworldRegistry.MOURNING_LAMP.get(), UnderworldRegistry.BRONZE_INLAY.get()))
            for (StructureTemplate.StructureBlockInfo cell : template.get().m_74603_(site.origin(), settings, block))
                if (!level.m_8055_(cell.f_74675_()).m_60713_(block)) return "puzzle component missing at " + cell.f_74675_();
        for (StructureTemplate.StructureBlockInfo cell : template.get().m_74603_(site.origin(), settings, UnderworldRegistry.LYRE_ALTAR.get()))
            if (level.m_8055_(cell.f_74675_()).m_61143_(UnderworldAltarBlock.HALF) != cell.f_74676_().m_61143_(UnderworldAltarBlock.HALF))
                return "altar halves incorrectly assembled";
        for (StructureTemplate.StructureBlockInfo cell : template.get().m_74603_(site.origin(), settings, Blocks.f_50016_))
            if (!level.m_6425_(cell.f_74675_()).m_76178_()) return "flooded interior at " + cell.f_74675_();

        // Cells of Blocks.f_152550_ whose world state differs from the template are counted, not
        // rejected. The count is written into the pending tag even if a later check fails.
        int geologicalVariants = 0;
        for (StructureTemplate.StructureBlockInfo cell : template.get().m_74603_(site.origin(), settings, Blocks.f_152550_))
            if (!level.m_8055_(cell.f_74675_()).equals(cell.f_74676_())) geologicalVariants++;
        pending.m_128405_("geological_variants", geologicalVariants);

        for (BlockPos p : PassageGeometry.LAMPS)
            if (!level.m_8055_(site.world(p.m_123341_(), p.m_123342_(), p.m_123343_())).m_60713_(UnderworldRegistry.MOURNING_LAMP.get())) return "puzzle lamp missing";
        for (BlockPos p : PassageGeometry.bridge(level)) {
            BlockPos at = site.world(p.m_123341_(), p.m_123342_(), p.m_123343_());
            BlockState state = level.m_8055_(at);
            // Bridge cells must be solid and dry
            if (state.m_60812_(level, at).m_83281_() || !state.m_60819_().m_76178_()) return "unsafe bridge at " + at;
        }
        if (safeAnchor(level, site) == null) return "no safe position in entrance connection";
        // Every column of the access corridor, x from -connection to -1 at y 26, needs at least
        // one safe cell among z 4 to 6. With connection 3, that means x -3, -2 and -1.
        for (int x = -site.connection(); x < 0; x++) {
            boolean passable = false;
            for (int z = 4; z <= 6; z++) if (PassageCommands.safe(level, site.world(x, 26, z))) passable = true;
            if (!passable) return "access blocked at local x=" + x;
        }
        return "";
    }

    /**
     * Prefers site.safe(), which is local (-connection, 26, 5). Otherwise it scans the corridor by
     * ascending x, then z from 4 to 6, and returns the first safe cell, or null if there is none.
     */
    private static BlockPos safeAnchor(ServerLevel level, PassageSite site) {
        if (PassageCommands.safe(level, site.safe())) return site.safe();
        for (int x = -site.connection(); x < 0; x++)
            for (int z = 4; z <= 6; z++) {
                BlockPos p = site.world(x, 26, z);
                if (PassageCommands.safe(level, p)) return p;
            }
        return null;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        NOTICES.clear(); CHECKS.clear(); QUEUED.clear(); restoredServer = null;
        PassageWorldgen.clear();
    }

    /**
     * The level is kept so that tick can drop notices belonging to a different server.
     */
    private record Notice(ServerLevel level, PassageSite site) {}
}
