// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: the four horizontal rotations of a structure or block.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;
    /** rotate(Direction): horizontal directions turn, vertical ones stay. */
    public Direction m_55954_(Direction d) {
        if (d.m_122434_() == Direction.Axis.Y) return d;
        return switch (this) {
            case CLOCKWISE_90 -> d.m_122427_();
            case CLOCKWISE_180 -> d.m_122424_();
            case COUNTERCLOCKWISE_90 -> d.m_122428_();
            default -> d;
        };
    }
    public static Rotation m_221990_(RandomSource random) { return values()[random.m_188503_(4)]; }
}
