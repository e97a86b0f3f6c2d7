/*
 * Decides whether a rotated spring stands complete at a world anchor, and gives the world-space
 * center point and pool box that other code uses for effects and water lookups. check() first
 * confirms the whole footprint is loaded, then tests the definition's block, water, clearance and
 * flow rules in that order. It returns at the first failure.
 */
package dev.belnerix.castalia;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CastalianSpringDetector {
    public enum Result { COMPLETE, INCOMPLETE, UNLOADED }

    /**
     * Computes the far corner as origin + extent - 1, rejects either corner that the level's
     * bounds test flags, and requires every chunk column between the corners (block coordinates
     * shifted right by 4) to be present.
     */
    public static boolean loaded(ServerLevel level, BlockPos anchor, int rotation) {
        CastalianSpringDefinition d = CastalianSpringDefinition.get();
        BlockPos origin = d.origin(anchor, rotation);
        BlockPos end = origin.m_121955_(d.extent(rotation)).m_7918_(-1, -1, -1);
        if (level.m_151570_(origin) || level.m_151570_(end)) return false;
        for (int cx = origin.m_123341_() >> 4; cx <= end.m_123341_() >> 4; cx++)
            for (int cz = origin.m_123343_() >> 4; cz <= end.m_123343_() >> 4; cz++)
                if (level.m_7726_().m_7131_(cx, cz) == null) return false;
        return true;
    }

    /**
     * UNLOADED is reported apart from INCOMPLETE, so a caller can tell a partly loaded spring from
     * a broken one.
     */
    public static Result check(ServerLevel level, BlockPos anchor, int rotation) {
        if (!loaded(level, anchor, rotation)) return Result.UNLOADED;
        CastalianSpringDefinition d = CastalianSpringDefinition.get();
        for (CastalianSpringDefinition.Required rule : d.blocks) {
            BlockState actual = level.m_8055_(d.world(anchor, rotation, rule.local()));
            // The manifest state is rotated by the same quarter turns so that directional
            // properties match the placed orientation.
            BlockState expected = rule.state().m_60717_(CastalianSpringDefinition.rotation(rotation));
            if (actual.m_60734_() != expected.m_60734_()) return Result.INCOMPLETE;
            for (String name : rule.properties()) if (!same(actual, expected, name)) return Result.INCOMPLETE;
        }
        for (CastalianSpringDefinition.Water rule : d.water) {
            FluidState fluid = level.m_6425_(d.world(anchor, rotation, rule.local()));
            // Every water cell must hold water; cells marked as sources must also be source fluid,
            // while the rest accept flowing water.
            if (!fluid.m_205070_(FluidTags.f_13131_) || (rule.source() && !fluid.m_76170_())) return Result.INCOMPLETE;
        }
        for (CastalianSpringDefinition.Clearance rule : d.clearance) if (!rule.allowed().contains(level.m_8055_(d.world(anchor, rotation, rule.local())).m_60734_())) return Result.INCOMPLETE;
        // Flow path cells only need some water, source or flowing.
        for (BlockPos path : d.flow) if (!level.m_6425_(d.world(anchor, rotation, path)).m_205070_(FluidTags.f_13131_)) return Result.INCOMPLETE;
        return Result.COMPLETE;
    }

    /**
     * The property is looked up on the expected block; the actual state must have it and hold an
     * equal value.
     */
    private static <T extends Comparable<T>> boolean same(BlockState a, BlockState b, String name) {
        Property<T> p = (Property<T>) b.m_60734_().m_49965_().m_61081_(name);
        return a.m_61138_(p) && a.m_61143_(p).equals(b.m_61143_(p));
    }

    public static Vec3 center(BlockPos anchor, int rotation) {
        CastalianSpringDefinition d = CastalianSpringDefinition.get();
        // The fixed local point (3, 2, 3) is mapped through the same rotation as all the rules.
        BlockPos p = d.world(anchor, rotation, new BlockPos(3, 2, 3));
        return Vec3.m_82512_(p).m_82520_(0, .48, 0);
    }
    public static AABB pool(BlockPos anchor, int rotation) {
        CastalianSpringDefinition d = CastalianSpringDefinition.get();
        // Rotation can swap which corner is smaller, so min and max are taken per axis. The box
        // grows by 1 to cover whole blocks and its top is raised 1.35 above the highest block.
        BlockPos a = d.world(anchor, rotation, d.poolMin), b = d.world(anchor, rotation, d.poolMax);
        return new AABB(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()) + 1, Math.max(a.m_123342_(), b.m_123342_()) + 1.35, Math.max(a.m_123343_(), b.m_123343_()) + 1);
    }
    private CastalianSpringDetector() {}
}
