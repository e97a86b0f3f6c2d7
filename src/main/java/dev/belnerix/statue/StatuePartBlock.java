/*
 * Defines the part blocks that fill a statue's 3x7x3 column around its root. Each state records
 * its offset from the root in X, Y and Z, and root() turns that back into the root's position.
 * Breaking or replacing a part destroys the root, and StatueBlock then clears the remaining parts.
 * The shape for each cell comes from StatueGeometry using the stored offset and FACING.
 */
package dev.belnerix.statue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StatuePartBlock extends Block {
    /**
     * X and Z hold the horizontal offset plus 1, and Y holds the layer above the root.
     */
    public static final IntegerProperty X = IntegerProperty.m_61631_("part_x", 0, 2);
    public static final IntegerProperty Y = IntegerProperty.m_61631_("part_y", 0, StatueBlock.HEIGHT - 1);
    public static final IntegerProperty Z = IntegerProperty.m_61631_("part_z", 0, 2);
    public final StatueKind kind;

    public StatuePartBlock(StatueKind kind) {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(2, 6).m_60999_().m_60918_(SoundType.f_56742_).m_60955_().m_222994_());
        this.kind = kind;
        // The default offsets (1,0,1) point at the root's own cell.
        m_49959_(f_49792_.m_61090_().m_61124_(X, 1).m_61124_(Y, 0).m_61124_(Z, 1)
                .m_61124_(StatueBlock.FACING, Direction.NORTH));
    }

    /**
     * Inverts the offsets that StatueBlock.placeParts stores. A part with X=0, Y=6, Z=2 at
     * (5,70,5) gives a root at (6,64,4).
     */
    public static BlockPos root(BlockPos pos, BlockState state) {
        return pos.m_7918_(1 - state.m_61143_(X), -state.m_61143_(Y), 1 - state.m_61143_(Z));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(X, Y, Z, StatueBlock.FACING); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return StatueGeometry.shape(kind, state.m_61143_(StatueBlock.FACING),
                state.m_61143_(X) - 1, state.m_61143_(Y), state.m_61143_(Z) - 1);
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        // Picking a part yields the statue's block item, not the part.
        return new ItemStack(kind.block());
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Only on the server, the root is destroyed; whether drops occur depends on
        // player.m_7500_().
        if (!level.f_46443_) level.m_46953_(root(pos, state), !player.m_7500_(), player);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        if (!level.f_46443_ && state.m_60734_() != replacement.m_60734_()) {
            BlockPos root = root(pos, state);
            // The root is destroyed only if it is still this kind's statue block, so a part whose
            // root is already gone does not touch another block.
            if (level.m_8055_(root).m_60734_() == kind.block()) level.m_46961_(root, true);
        }
        super.m_6810_(state, level, pos, replacement, moving);
    }
}
