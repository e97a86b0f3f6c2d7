/*
 * Defines the root block of a multiblock statue: the bottom-centre block of a 3-wide, 7-tall,
 * 3-deep column whose other 62 cells hold StatuePartBlock states. On placement, m_5573_ checks the
 * space, then m_6402_ fills the parts and, for Artemis, notifies SanctuaryWorldData. Each part
 * stores its offset from the root, so StatuePartBlock.root can find the root again and m_6810_ can
 * clear only this statue's parts. FACING is copied to every part so their shapes match the root.
 */
package dev.belnerix.statue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StatueBlock extends BaseEntityBlock {
    /**
     * Number of block layers the statue fills, counting the root at y 0.
     */
    public static final int HEIGHT = 7;
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public final StatueKind kind;

    public StatueBlock(StatueKind kind) {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(2, 6).m_60999_().m_60918_(SoundType.f_56742_).m_60955_());
        this.kind = kind;
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StatueBlockEntity(pos, state);
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        BlockPos origin = context.m_8083_();
        // Artemis checks a 5x5 footprint rather than 3x3, although placeParts fills only the inner
        // 3x3.
        int below = kind == StatueKind.ARTEMIS ? 2 : 1;
        for (int x = -below; x <= below; x++) for (int y = 0; y < HEIGHT; y++) for (int z = -below; z <= below; z++) {
            BlockPos pos = origin.m_7918_(x, y, z);
            // Any cell in the region that fails either check cancels placement, because a null
            // state places nothing.
            if (!context.m_43725_().m_46739_(pos) || !context.m_43725_().m_8055_(pos).m_60629_(context)) return null;
        }
        // FACING comes from the context's direction, passed through m_122424_.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        placeParts(level, pos, state.m_61143_(FACING));
        if (kind == StatueKind.ARTEMIS && placer instanceof ServerPlayer player) {
            // Runs only when a server player placed the block; SanctuaryWorldData itself ignores
            // repeat placements by the same player.
            SanctuaryWorldData.get(player.m_20194_()).firstArtemisPlacement(player);
        }
    }

    /**
     * Fills the 3x7x3 column except the root. X and Z are stored shifted by 1 into 0..2, and Y is
     * stored as is. The cell at offset (-1,4,1) gets X=0, Y=4, Z=2.
     */
    public void placeParts(Level level, BlockPos pos, Direction facing) {
        for (int x = -1; x <= 1; x++) for (int y = 0; y < HEIGHT; y++) for (int z = -1; z <= 1; z++) {
            if (x == 0 && y == 0 && z == 0) continue;
            level.m_7731_(pos.m_7918_(x, y, z), kind.part().m_49966_()
                    .m_61124_(StatuePartBlock.X, x + 1)
                    .m_61124_(StatuePartBlock.Y, y)
                    .m_61124_(StatuePartBlock.Z, z + 1)
                    .m_61124_(FACING, facing), 3);
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The root uses the statue shape's cell at offset (0,0,0).
        return StatueGeometry.shape(kind, state.m_61143_(FACING), 0, 0, 0);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Runs only when the block is replaced by a different block, so a state change on the same
        // block leaves the parts alone.
        if (state.m_60734_() != replacement.m_60734_()) {
            super.m_6810_(state, level, pos, replacement, moving);
            for (int x = -1; x <= 1; x++) for (int y = 0; y < HEIGHT; y++) for (int z = -1; z <= 1; z++) {
                BlockPos partPos = pos.m_7918_(x, y, z);
                BlockState part = level.m_8055_(partPos);
                // A part is removed only if its stored offset points back to this root, so parts
                // of a neighbouring statue of the same kind stay. A part at (1,3,-1) with X=2,
                // Y=3, Z=0 gives root offset (1-2, -3, 1-0) added to it, which is (0,0,0).
                if (part.m_60734_() == kind.part() && StatuePartBlock.root(partPos, part).equals(pos)) {
                    level.m_7471_(partPos, false);
                }
            }
        }
    }
}
