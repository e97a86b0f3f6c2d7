/*
 * Represents one registered passage: its fixed placement, a snapshot of original block states at
 * tracked template positions, the bridge list and mutable run state. One constructor snapshots a
 * live level, another rebuilds from a tag written by save. The world and local methods convert
 * between template and world coordinates. contains, canReset and reset rely on them to test player
 * positions and restore the snapshot.
 */
package dev.belnerix.orpheus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

public final class PassageInstance {
    public final UUID id;
    public final ResourceKey<Level> dimension;
    public final BlockPos origin;
    public final Rotation rotation;
    public final Mirror mirror;
    /**
     * Keys are template-local positions and values the states found there at construction;
     * insertion order is kept, so saves list them stably.
     */
    public final Map<BlockPos, BlockState> original = new LinkedHashMap<>();
    public final List<BlockPos> bridge = new ArrayList<>();
    public BlockPos safeAnchor;
    /**
     * Not persisted itself; save records only whether it was set, as the busy flag.
     */
    public PassageAttempt attempt;
    public boolean resetPending;
    public boolean safeMode;
    public CompoundTag naturalMetadata = new CompoundTag();

    public PassageInstance(ServerLevel l, BlockPos p, Rotation r, Mirror m) {
        this(l, p, r, m, UUID.randomUUID());
    }

    /**
     * Lets a caller keep a known id; the shorter constructor draws a random one.
     */
    public PassageInstance(ServerLevel l, BlockPos p, Rotation r, Mirror m, UUID stableId) {
        id = stableId;
        dimension = l.m_46472_();
        origin = p.m_7949_();
        rotation = r;
        mirror = m;
        bridge.addAll(PassageGeometry.bridge(l));
        // The set merges bridge and fixed landmarks, dropping duplicates, and adds the block above
        // the altar. Each is read from the level now, so the structure must already be in place.
        var positions = new LinkedHashSet<>(bridge);
        Collections.addAll(positions, PassageGeometry.LAMPS);
        Collections.addAll(positions, PassageGeometry.INLAYS);
        Collections.addAll(positions, PassageGeometry.AMBIENT);
        positions.add(PassageGeometry.ALTAR);
        positions.add(PassageGeometry.ALTAR.m_7494_());
        for (var q : positions) original.put(q, l.m_8055_(world(q)));
    }

    public PassageInstance(CompoundTag n) {
        id = n.m_128342_("id");
        dimension = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation(n.m_128461_("dimension")));
        origin = BlockPos.m_122022_(n.m_128454_("origin"));
        rotation = Rotation.valueOf(n.m_128461_("rotation"));
        mirror = Mirror.valueOf(n.m_128461_("mirror"));
        safeMode = n.m_128471_("safe");
        // The anchor is optional in the tag and stays null when absent.
        safeAnchor = n.m_128441_("anchor") ? BlockPos.m_122022_(n.m_128454_("anchor")) : null;
        naturalMetadata = n.m_128469_("natural_meta").m_6426_();
        for (Tag t : n.m_128437_("original", 10)) {
            var x = (CompoundTag) t;
            original.put(BlockPos.m_122022_(x.m_128454_("pos")), net.minecraft.nbt.NbtUtils.m_247651_(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), x.m_128469_("state")));
        }
        for (long p : n.m_128467_("bridge")) bridge.add(BlockPos.m_122022_(p));
        // An attempt is never restored; a tag saved mid-attempt or with a reset pending loads with
        // resetPending set instead.
        resetPending = n.m_128471_("busy") || n.m_128471_("reset");
    }

    public CompoundTag save() {
        var n = new CompoundTag();
        n.m_128362_("id", id);
        n.m_128359_("dimension", dimension.m_135782_().toString());
        n.m_128356_("origin", origin.m_121878_());
        n.m_128359_("rotation", rotation.name());
        n.m_128359_("mirror", mirror.name());
        n.m_128379_("safe", safeMode);
        // Empty metadata is left out, and loading such a tag yields an empty compound again.
        if (!naturalMetadata.m_128456_()) n.m_128365_("natural_meta", naturalMetadata.m_6426_());
        if (safeAnchor != null) n.m_128356_("anchor", safeAnchor.m_121878_());
        n.m_128379_("busy", attempt != null);
        n.m_128379_("reset", resetPending);
        var list = new ListTag();
        original.forEach((p, s) -> {
            var x = new CompoundTag();
            x.m_128356_("pos", p.m_121878_());
            x.m_128365_("state", net.minecraft.nbt.NbtUtils.m_129202_(s));
            list.add(x);
        });
        n.m_128365_("original", list);
        n.m_128388_("bridge", bridge.stream().mapToLong(BlockPos::m_121878_).toArray());
        return n;
    }

    public BlockPos world(BlockPos p) {
        // The mirror and rotation are applied to the local position before offsetting by origin,
        // matching the transform used when the template is placed with these settings.
        return StructureTemplate.m_74593_(p, mirror, rotation, BlockPos.f_121853_).m_121955_(origin);
    }

    public Vec3 world(Vec3 p) {
        return StructureTemplate.m_74578_(p, mirror, rotation, BlockPos.f_121853_).m_82549_(Vec3.m_82528_(origin));
    }

    public Vec3 local(Vec3 p) {
        // Inverts world by projection. c is the world image of the local block centre, and the
        // offset is projected onto the world images of the local x and z axes. y passes through
        // unchanged. With no rotation or mirror the axes are (1,0,0) and (0,0,1), so the result is
        // p minus origin.
        var c = world(new Vec3(0.5, 0.5, 0.5));
        var v = p.m_82546_(c);
        return new Vec3(0.5 + v.m_82526_(world(new Vec3(1.5, 0.5, 0.5)).m_82546_(c)), 0.5 + v.f_82480_, 0.5 + v.m_82526_(world(new Vec3(0.5, 0.5, 1.5)).m_82546_(c)));
    }

    public BlockPos local(BlockPos p) {
        return BlockPos.m_274446_(local(Vec3.m_82512_(p)));
    }

    public boolean contains(ServerPlayer p) {
        // The passage volume is the half-open local box 0 to 29 on x, 0 to 30 on y and 0 to 19 on
        // z.
        return p.m_9236_().m_46472_().equals(dimension) && PassageGeometry.in(local(p.m_20182_()), 0, 0, 0, 29, 30, 19);
    }

    public boolean loaded(ServerLevel l) {
        // Checks every snapshot position, so reset never writes into an unloaded chunk when
        // canReset passed.
        for (var p : original.keySet()) if (!l.m_46805_(world(p))) return false;
        return true;
    }

    public boolean canReset(ServerLevel l) {
        for (var p : l.m_6907_()) {
            var v = local(p.m_20182_());
            // The second box, x 7 to 10, y 18 to 22, z 3 to 6, encloses the altar at (8, 19, 4)
            // and the block above it.
            if (PassageGeometry.in(v, 18, 1, 8, 29, 25, 19)
                    || PassageGeometry.in(v, 7, 18, 3, 10, 22, 6)) return false;
        }
        return loaded(l);
    }

    public void reset(ServerLevel l) {
        for (var e : original.entrySet()) {
            var p = world(e.getKey());
            // Only positions that differ from the snapshot are rewritten; blocks outside the
            // snapshot are left as they are.
            if (!l.m_8055_(p).equals(e.getValue())) l.m_7731_(p, e.getValue(), 3);
        }
        resetPending = false;
        attempt = null;
    }
}
