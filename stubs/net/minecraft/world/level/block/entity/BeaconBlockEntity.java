// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBlockEntity: a beacon: pyramid levels and beam sections.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity {
    int levels;
    List<BeaconBeamSection> beamSections = new ArrayList<>();

    public BeaconBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BEACON, pos, state); }
    public List<BeaconBeamSection> m_58702_() { return beamSections; }

    /** tick: every 80 ticks recounts the pyramid levels below and whether the beam reaches the sky. */
    public static void m_155107_(Level level, BlockPos pos, BlockState state, BeaconBlockEntity beacon) {
        if (level.m_46467_() % 80L != 0L) return;
        beacon.levels = updateBase(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        beacon.beamSections = new ArrayList<>();
        // The beam is rebuilt only on these 80-tick pulses, as one white section when the sky is
        // visible above. The game traces the beam every tick, tints it by stained glass and
        // applies effects.
        if (level.m_45527_(pos.m_7494_())) beacon.beamSections.add(new BeaconBeamSection(new float[] {1.0F, 1.0F, 1.0F}));
    }
    private static int updateBase(Level level, int x, int y, int z) {
        int levels = 0;
        for (int step = 1; step <= 4; levels = step++) {
            int yy = y - step;
            if (yy < level.m_141937_()) break;
            for (int xx = x - step; xx <= x + step; xx++) for (int zz = z - step; zz <= z + step; zz++)
                if (!isBase(level.m_8055_(new BlockPos(xx, yy, zz)))) return levels;
        }
        return levels;
    }
    private static boolean isBase(BlockState s) {
        return s.m_60713_(Blocks.f_50075_) || s.m_60713_(Blocks.f_50074_) || s.m_60713_(Blocks.f_50269_) || s.m_60713_(Blocks.f_50399_) || s.m_60713_(Blocks.f_50403_);
    }

    public static class BeaconBeamSection {
        final float[] color;
        private int height;
        public BeaconBeamSection(float[] color) { this.color = color; this.height = 1; }
    }
}
