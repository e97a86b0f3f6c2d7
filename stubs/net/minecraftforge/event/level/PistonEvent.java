// Stand-in for Forge's net.minecraftforge.event.level.PistonEvent: a piston is about to extend or retract (Pre is cancelable).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() { return direction; }

    /** A fresh resolver for this move; call its m_60422_ (resolve) before reading it. */
    public PistonStructureResolver getStructureHelper() { return new PistonStructureResolver((Level) getLevel(), getPos(), direction, moveType == PistonMoveType.EXTEND); }

    public enum PistonMoveType { EXTEND, RETRACT }

    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }
}
