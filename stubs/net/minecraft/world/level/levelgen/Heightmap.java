// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: column height maps and their block predicates.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()),
        WORLD_SURFACE(s -> !s.m_60795_()),
        /**
         * Minecraft's ocean floor counts only motion-blocking states, waterlogged or not; this one
         * counts any non-air state without fluid.
         */
        OCEAN_FLOOR_WG(s -> !s.m_60795_() && s.m_60819_().m_76178_()),
        OCEAN_FLOOR(s -> !s.m_60795_() && s.m_60819_().m_76178_()),
        MOTION_BLOCKING(s -> !s.m_60795_() && (s.m_280296_() || !s.m_60819_().m_76178_())),
        MOTION_BLOCKING_NO_LEAVES(s -> !s.m_60795_() && (s.m_280296_() || !s.m_60819_().m_76178_()) && !(s.m_60734_() instanceof LeavesBlock));
        private final Predicate<BlockState> isOpaque;
        Types(Predicate<BlockState> p) { this.isOpaque = p; }
        public Predicate<BlockState> m_64299_() { return isOpaque; }
    }
}
