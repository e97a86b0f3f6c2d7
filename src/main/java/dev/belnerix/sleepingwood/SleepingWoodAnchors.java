/*
 * Converts structure-template coordinates into world coordinates for one placed copy of the
 * structure, given its origin block and rotation. block maps whole-block template positions, and
 * point maps fractional ones such as the fixed seat, landing and court offsets by rotating them
 * with yaw around the origin block's center.
 */
package dev.belnerix.sleepingwood;

import dev.belnerix.orion.OrionRiseMotion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/**
 * Template-local anchors translated from the structure pivot.
 */
public record SleepingWoodAnchors(BlockPos origin, Rotation rotation) {
    /**
     * Template-local offsets measured from the corner of the origin block; point recenters them on
     * the block before rotating.
     */
    public static final Vec3 SEAT = new Vec3(-6.35, 4.0, -9.4);
    public static final Vec3 LANDING = new Vec3(-4.5, 1.0, 6.5);
    public static final Vec3 COURT = new Vec3(0.5, 1.0, 10.5);
    public static final Vec3 ENTRANCE = new Vec3(0.5, 1.0, 22.5);

    public BlockPos block(int x, int y, int z) {
        BlockPos local = StructureTemplate.m_74593_(new BlockPos(x, y, z),
                Mirror.NONE, rotation, BlockPos.f_121853_);
        return local.m_121955_(origin);
    }

    public float yaw() {
        return switch (rotation) {
            case NONE -> 0.0F;
            case CLOCKWISE_90 -> 90.0F;
            case CLOCKWISE_180 -> 180.0F;
            case COUNTERCLOCKWISE_90 -> -90.0F;
        };
    }

    public Vec3 point(Vec3 local) {
        // With Rotation.NONE, SEAT (-6.35, 4.0, -9.4) becomes (-6.85, 4.0, -9.9) after centering,
        // then lands at origin plus (-6.35, 4.0, -9.4) once the half-block base is added back.
        Vec3 centered = local.m_82492_(0.5, 0.0, 0.5).m_82524_((float) -Math.toRadians(yaw()));
        Vec3 base = new Vec3(origin.m_123341_() + 0.5, origin.m_123342_(),
                origin.m_123343_() + 0.5);
        return base.m_82549_(centered);
    }

    public Vec3 seat() {
        return point(SEAT);
    }

    public Vec3 standing() {
        return rising(OrionRiseMotion.finalAdvance());
    }

    public Vec3 rising(double advance) {
        // Seat position pushed forward along the template's z axis by the rise advance.
        return point(SEAT.m_82520_(0.0, 0.0, advance));
    }

    public Vec3 landing() {
        return point(LANDING);
    }

    public Vec3 court() {
        return point(COURT);
    }
}
