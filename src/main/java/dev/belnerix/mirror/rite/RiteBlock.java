/*
 * One block class serves three rite parts, chosen by Kind: pillar, mirror and heart. Each placed
 * block carries a limb index, a phase and a horizontal facing. The phase sets the light level and,
 * for the heart, adds an extra outline column. When a server player uses the block with the main
 * hand, its kind and limb go to RiteController together with its RiteBlockEntity, which is created
 * for every placed block.
 */
package dev.belnerix.mirror.rite;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RiteBlock extends BaseEntityBlock {
    public enum Kind { PILLAR, MIRROR, HEART }

    /**
     * LIMB and PHASE both range from 0 to 3. RiteBlockEntity.update writes PHASE, and use reads
     * LIMB.
     */
    public static final IntegerProperty LIMB = IntegerProperty.m_61631_("limb", 0, 3);
    public static final IntegerProperty PHASE = IntegerProperty.m_61631_("phase", 0, 3);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public final Kind kind;

    public RiteBlock(Kind kind) {
        // The block takes 4.0 strength to break and has 1200 blast resistance. Its light level is
        // 10 at any phase above 0 and 3 at phase 0.
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_152559_).m_60913_(4.0F, 1200.0F).m_60955_().m_60953_(state -> state.m_61143_(PHASE) > 0 ? 10 : 3));
        this.kind = kind;
        // New blocks start at limb 0 and phase 0, facing south.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIMB, 0).m_61124_(PHASE, 0).m_61124_(FACING, Direction.SOUTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LIMB, PHASE, FACING);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RiteBlockEntity(pos, state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // The mirror kind has an empty shape here and in the collision shape.
        if (this.kind == Kind.MIRROR) {
            return Shapes.m_83040_();
        }

        // Pillars fill a box inset by one pixel on each side, 14 by 16 by 14 pixels; the heart has
        // the same footprint but is 10 pixels tall.
        VoxelShape base = m_49796_(1.0D, 0.0D, 1.0D, 15.0D, this.kind == Kind.HEART ? 10.0D : 16.0D, 15.0D);
        // At phase 3 the heart's shape gains an 8 by 12 by 8 column from y 16 to 28, reaching 12
        // pixels into the block above. The collision shape below leaves this column out.
        return this.kind == Kind.HEART && state.m_61143_(PHASE) == 3
                ? Shapes.m_83110_(base, m_49796_(4.0D, 16.0D, 4.0D, 12.0D, 28.0D, 12.0D))
                : base;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return this.kind == Kind.MIRROR ? Shapes.m_83040_() : m_49796_(1.0D, 0.0D, 1.0D, 15.0D, this.kind == Kind.HEART ? 10.0D : 16.0D, 15.0D);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into the equivalent rotation of the facing and passed to the rotate
        // override.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The off hand returns success without acting, so a click reaches RiteController once,
        // through the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer server && level.m_7702_(pos) instanceof RiteBlockEntity be) {
            RiteController.interact(server, be, this.kind, state.m_61143_(LIMB));
        }

        // This gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
