/*
 * Gives mechanism blocks whose shapes reach past their cell light and render settings that ignore
 * that shape. Light passes through, nothing is shaded or occluded, and the shape is not used for
 * light occlusion.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class OracleLargeMechanismBlock extends OracleProtectedBlock {
    protected OracleLargeMechanismBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Skylight passes straight down through the block.
     */
    @Override public boolean m_7420_(BlockState s, BlockGetter l, BlockPos p) { return true; }
    @Override public int m_7753_(BlockState s, BlockGetter l, BlockPos p) { return 0; }
    /**
     * Full shade brightness keeps the block and its neighbours from being darkened.
     */
    @Override public float m_7749_(BlockState s, BlockGetter l, BlockPos p) { return 1.0f; }
    /**
     * An empty occlusion shape keeps adjacent faces rendered even though the collision shape
     * extends past the cell.
     */
    @Override public VoxelShape m_7952_(BlockState s, BlockGetter l, BlockPos p) { return Shapes.m_83040_(); }
    @Override public boolean m_7923_(BlockState s) { return false; }
}
