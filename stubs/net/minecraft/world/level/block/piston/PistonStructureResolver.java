// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: which blocks a piston would move (plain: the straight line of non-air blocks in front of an extending piston, at most 12).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level; this.pistonPos = pistonPos; this.extending = extending;
        this.pushDirection = extending ? facing : facing.m_122424_();
    }

    /** resolve: collects the blocks to move; false when there are too many. */
    public boolean m_60422_() {
        toPush.clear();
        if (!extending) return true;
        for (BlockPos p = pistonPos.m_121945_(pushDirection); !level.m_8055_(p).m_60795_(); p = p.m_121945_(pushDirection)) {
            if (toPush.size() == 12) return false;
            toPush.add(p);
        }
        return true;
    }

    /** getToPush */ public List<BlockPos> m_60436_() { return toPush; }
    /** getPushDirection */ public Direction m_60440_() { return pushDirection; }
}
