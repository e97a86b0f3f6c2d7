/*
 * Tracks which passage instance each server player is inside, sends enter and music cues over
 * OrpheusNetwork, and blocks natural monster spawns in passage interiors. Both the tick handler
 * and the spawn handler first narrow candidates through nearby, a lazily rebuilt per-dimension
 * chunk index, then test the precise interior boxes. VISITS holds one Visit per player and is
 * shared by the tick, logout, dimension-change and stop handlers, which drop entries.
 */
package dev.belnerix.orpheus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PassagePresence {
    /**
     * outsideSamples counts consecutive ten-step samples that found the player outside every
     * interior while this visit was open.
     */
    private record Visit(UUID instance, int outsideSamples) {}
    private static final Map<UUID, Visit> VISITS = new HashMap<>();
    /**
     * Dimension to packed chunk key to every instance whose footprint touches that chunk column;
     * an instance spanning several chunks appears in each of their lists.
     */
    private static final Map<ResourceKey<Level>, Map<Long, List<PassageInstance>>> INDEX = new HashMap<>();
    private static MinecraftServer owner;
    /**
     * -1 never equals a map size, so the first call after startup or stop always rebuilds.
     */
    private static int indexedSize = -1;

    public static List<PassageInstance> nearby(ServerLevel level, BlockPos p) {
        OrpheusWorldData data = OrpheusWorldData.get(level.m_7654_());
        // Rebuild the chunk index whenever the server or the number of instances changes
        if (owner != level.m_7654_() || indexedSize != data.instances.size()) {
            owner = level.m_7654_();
            indexedSize = data.instances.size();
            INDEX.clear();
            for (PassageInstance i : data.instances.values()) {
                // The footprint is the chunk range between the world positions of the local origin
                // and local (28,29,18); min/max handles rotations that swap the corners. With the
                // shift, block x -1 falls in chunk -1 and x 31 in chunk 1.
                BlockPos a = i.world(BlockPos.f_121853_);
                BlockPos b = i.world(new BlockPos(28, 29, 18));
                var m = INDEX.computeIfAbsent(i.dimension, key -> new HashMap<>());
                for (int x = Math.min(a.m_123341_(),b.m_123341_()) >> 4; x <= Math.max(a.m_123341_(),b.m_123341_())>>4; x++)
                    for (int z = Math.min(a.m_123343_(),b.m_123343_()) >> 4; z <= Math.max(a.m_123343_(),b.m_123343_())>>4; z++)
                        m.computeIfAbsent(ChunkPos.m_45589_(x,z), key -> new ArrayList<>()).add(i);
            }
        }
        // Returns an empty list when the dimension or chunk has no entry.
        return INDEX.getOrDefault(level.m_46472_(), Map.of()).getOrDefault(ChunkPos.m_45589_(p.m_123341_()>>4,p.m_123343_()>>4), List.of());
    }
    // Local-space boxes that make up the walkable interior of a passage
    private static boolean interior(PassageInstance i, Vec3 world) {
        Vec3 v = i.local(world);
        return PassageGeometry.in(v,1.1,25.4,1,21,29,10)
                || PassageGeometry.in(v,20,25.4,2,25,29,8)
                || PassageGeometry.in(v,19,1.4,9,28,29,18)
                || PassageGeometry.in(v,6,21.4,12,19,25,17)
                || PassageGeometry.in(v,3,18.4,1,14,24.4,12)
                || PassageGeometry.in(v,3,18.4,11,7,25.4,16)
                || PassageGeometry.in(v,0.5,18.4,6,3,29,17)
                ;
    }
    @SubscribeEvent
    public static void enter(TickEvent.PlayerTickEvent event) {
        // Samples only in the END phase, for server players, on every tenth value of f_19797_.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || p.f_19797_ % 10 != 0) return;
        // When either check fails, an open visit is dropped and a leave cue is sent; with no visit
        // nothing is sent.
        if (!p.m_6084_() || p.m_5833_()) { if (VISITS.remove(p.m_20148_()) != null) music(p,false); return; }
        PassageInstance found = nearby(p.m_284548_(), p.m_20183_()).stream().filter(i -> interior(i, p.m_20182_())).findFirst().orElse(null);
        Visit visit = VISITS.get(p.m_20148_());
        if (found == null) {
            // Outside the interior boxes but still within the visited instance's contains test,
            // the visit stays and its outside count resets.
            if (visit != null && nearby(p.m_284548_(), p.m_20183_()).stream().anyMatch(i -> i.id.equals(visit.instance()) && i.contains(p))) {
                VISITS.put(p.m_20148_(), new Visit(visit.instance(), 0));
                // Samples come every ten steps, so this refreshes music on every other sample.
                if (p.f_19797_ % 20 == 0) music(p,true);
                return;
            }
            // Only leave after several consecutive samples outside
            if (visit != null) {
                // Example: counts go 1, 2, then on the third consecutive outside sample the visit
                // ends and the leave cue is sent.
                int samples = visit.outsideSamples() + 1;
                if (samples >= 3) { VISITS.remove(p.m_20148_()); music(p,false); }
                else VISITS.put(p.m_20148_(), new Visit(visit.instance(), samples));
            }
            return;
        }
        // The enter cue fires only on a new visit or a switch to a different instance.
        if (visit == null || !visit.instance().equals(found.id)) OrpheusNetwork.send(p,"enter",100,p.m_20182_(),0);
        if (visit == null || !visit.instance().equals(found.id) || p.f_19797_ % 20 == 0) music(p,true);
        VISITS.put(p.m_20148_(), new Visit(found.id, 0));
    }
    private static void music(ServerPlayer p, boolean inside) {
        OrpheusNetwork.send(p, inside ? "music_presence" : "music_leave", inside ? 60 : 0, p.m_20182_(), 0);
    }
    @SubscribeEvent
    public static void spawn(MobSpawnEvent.SpawnPlacementCheck event) {
        // Only natural monster placements are considered; every other spawn type or category
        // passes untouched.
        if (event.getSpawnType() != MobSpawnType.NATURAL || event.getEntityType().m_20674_() != MobCategory.MONSTER) return;
        ServerLevel level = event.getLevel().m_6018_();
        for (PassageInstance i : nearby(level,event.getPos()))
            if (interior(i,Vec3.m_82539_(event.getPos()))) {
                event.setResult(Event.Result.DENY);
                return;
            }
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the visit without a leave cue.
        VISITS.remove(event.getEntity().m_20148_());
    }
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        VISITS.remove(event.getEntity().m_20148_());
    }
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Resets every static so the next server starts with an empty index and no visits.
        VISITS.clear();
        INDEX.clear();
        owner = null;
        indexedSize = -1;
    }
    private PassagePresence() {}
}
