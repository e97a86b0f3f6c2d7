/*
 * Places a named chest holding a SHATTERED_SELF oracle entry at the center of newly generated
 * ancient cities, and records each such city in RiteData. afterPlace runs during structure
 * placement: it finds the city-center piece, places and marks the chest, and queues a Notice.
 * Chunk loads queue notices again for chests that already carry the marker. The server tick drains
 * the queue into RiteData.cities, keyed by city id, and skips ids already recorded. The queue is
 * cleared when the server stops.
 */
package dev.belnerix.mirror.rite;

import dev.belnerix.combat.mixin.AbundanceListPoolAccessor;
import dev.belnerix.combat.mixin.AbundanceSinglePoolAccessor;
import dev.belnerix.oracle.OracleEntries;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.ListPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class RiteCities {
    public static final String MARKER = "OlympianShatteredCity";
    private record Notice(ServerLevel level, String city, BlockPos chest, String template, BlockPos center, Rotation rotation) { }
    /**
     * Notices are added from placement and chunk loads and drained on the server tick. Duplicates
     * may sit in the queue; they are filtered when drained.
     */
    private static final ConcurrentLinkedQueue<Notice> NOTICES = new ConcurrentLinkedQueue<>();

    // Chest position local to each ancient-city center template.
    private static final Map<String, BlockPos> CENTERS = Map.of(
            "ancient_city/city_center/city_center_1", new BlockPos(4, 9, 6),
            "ancient_city/city_center/city_center_2", new BlockPos(4, 9, 6),
            "ancient_city/city_center/city_center_3", new BlockPos(4, 9, 6));

    public record Center(PoolElementStructurePiece piece, String template, BlockPos local) {
        public BlockPos chest() {
            // The local offset is rotated by the piece rotation and added to the piece position.
            // For example, (4, 9, 6) under CLOCKWISE_90 becomes (-6, 9, 4), so a piece at (100,
            // 20, 200) puts the chest at (94, 29, 204).
            return this.piece.m_72646_().m_121955_(this.local.m_7954_(this.piece.m_6830_()));
        }
    }

    public static Center center(ServerLevel level, List<StructurePiece> pieces) {
        for (StructurePiece piece : pieces) {
            if (piece instanceof PoolElementStructurePiece pool) {
                // Returns the first pool piece whose element, or any element nested in a list
                // element, matches a known center template.
                Center match = match(level, pool, pool.m_209918_());
                if (match != null) {
                    return match;
                }
            }
        }

        return null;
    }

    private static Center match(ServerLevel level, PoolElementStructurePiece pool, StructurePoolElement element) {
        if (element instanceof SinglePoolElement single) {
            StructureTemplate actual = ((AbundanceSinglePoolAccessor) single).abundance$template(level.m_215082_());
            for (Map.Entry<String, BlockPos> e : CENTERS.entrySet()) {
                // Templates are compared by reference, so a match needs the template manager to
                // return the same instance the element holds.
                if (level.m_215082_().m_230407_(new ResourceLocation("minecraft", e.getKey())).orElse(null) == actual) {
                    return new Center(pool, e.getKey(), e.getValue());
                }
            }
        }

        if (element instanceof ListPoolElement list) {
            for (StructurePoolElement child : ((AbundanceListPoolAccessor) list).abundance$elements()) {
                Center match = match(level, pool, child);
                if (match != null) {
                    return match;
                }
            }
        }

        return null;
    }

    public static void afterPlace(Structure structure, WorldGenLevel world, BoundingBox clipped, PiecesContainer pieces) {
        // Runs only for the structure key BuiltinStructures.f_226492_ in the dimension
        // Level.f_46428_.
        if (!world.m_6018_().m_46472_().equals(Level.f_46428_) || !BuiltinStructures.f_226492_.equals(world.m_9598_().m_175515_(Registries.f_256944_).m_7854_(structure).orElse(null))) {
            return;
        }

        Center center = center(world.m_6018_(), pieces.f_192741_());
        if (center == null) {
            return;
        }

        BlockPos pos = center.chest();
        // Placement is called with a clipped box, and only a call whose box holds the chest
        // position goes on.
        if (!clipped.m_71051_(pos)) {
            return;
        }

        // The city id joins the dimension id, a fixed ancient_city segment and the packed long of
        // the center piece's position.
        String city = world.m_6018_().m_46472_().m_135782_() + "/minecraft:ancient_city/" + center.piece().m_72646_().m_121878_();
        // A chest already marked for this city ends the call, so its contents are not replaced.
        if (world.m_7702_(pos) instanceof ChestBlockEntity old
                && old.getPersistentData().m_128469_(MARKER).m_128461_("City").equals(city)) {
            return;
        }

        // Any other block entity at the spot or directly above stops placement instead of being
        // overwritten.
        if (world.m_7702_(pos) != null || world.m_7702_(pos.m_7494_()) != null) {
            return;
        }

        world.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
        // Facing starts at SOUTH and turns with the piece rotation. Flag 2 sends the change to
        // clients without neighbour updates.
        world.m_7731_(pos, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, center.piece().m_6830_().m_55954_(Direction.SOUTH)), 2);

        if (!(world.m_7702_(pos) instanceof ChestBlockEntity chest)) {
            throw new IllegalStateException("Ancient-city reliquary missing after placement");
        }

        // Slot 13 receives the oracle entry, and the chest is named by a translation key. The
        // marker lets this method and chunk loads recognise the chest later.
        chest.m_6836_(13, OracleEntries.stack(OracleEntries.SHATTERED_SELF));
        chest.m_58638_(Component.m_237115_("oracle.belnerix.shattered_self.title"));
        CompoundTag marker = new CompoundTag();
        marker.m_128359_("City", city);
        marker.m_128359_("Template", center.template());
        marker.m_128356_("Center", center.piece().m_72646_().m_121878_());
        marker.m_128359_("Rotation", center.piece().m_6830_().name());
        marker.m_128379_("Delivered", true);
        chest.getPersistentData().m_128365_(MARKER, marker);
        chest.m_6596_();
        // Positions are stored immutable because the notice outlives this call.
        NOTICES.add(new Notice(world.m_6018_(), city, pos.m_7949_(), center.template(), center.piece().m_72646_().m_7949_(), center.piece().m_6830_()));
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Every chest in the loaded chunk with Delivered set is queued again. The drain drops
        // those whose city id is already in RiteData.
        for (BlockPos pos : event.getChunk().m_5928_()) {
            if (event.getChunk().m_7702_(pos) instanceof ChestBlockEntity chest) {
                CompoundTag marker = chest.getPersistentData().m_128469_(MARKER);
                if (marker.m_128471_("Delivered")) {
                    // Rotation.valueOf throws if the stored name is missing or unknown; afterPlace
                    // writes Rotation together with Delivered.
                    NOTICES.add(new Notice(level, marker.m_128461_("City"), pos.m_7949_(), marker.m_128461_("Template"), BlockPos.m_122022_(marker.m_128454_("Center")), Rotation.valueOf(marker.m_128461_("Rotation"))));
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // At most 64 notices are handled per server tick; the rest wait for later ticks.
        for (int i = 0; i < 64; i++) {
            Notice notice = NOTICES.poll();
            if (notice == null) {
                break;
            }

            MinecraftServer server = notice.level().m_7654_();
            RiteData data = RiteData.get(server);
            // The first notice for a city id is recorded; later ones for the same id are dropped.
            if (data.cities.containsKey(notice.city())) {
                continue;
            }

            CompoundTag city = new CompoundTag();
            city.m_128359_("City", notice.city());
            city.m_128356_("Chest", notice.chest().m_121878_());
            city.m_128356_("Center", notice.center().m_121878_());
            city.m_128359_("Template", notice.template());
            city.m_128359_("Rotation", notice.rotation().name());
            city.m_128379_("Delivered", true);
            data.cities.put(notice.city(), city);
            // The data is marked dirty so the new city record gets saved.
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing stops notices that hold a level from a stopped server being drained by the next
        // one.
        NOTICES.clear();
    }

    private RiteCities() {
    }
}
