/*
 * Defines a two-block forge: placing it puts a master half at the clicked spot and a slave half
 * one step clockwise of the facing that points back at the placer. The static helpers root,
 * partner, paired and complete let either half find the other and check that the pair is whole,
 * and the placement, use, break, removal and shape hooks all go through them. Only the master
 * carries a block entity and a server ticker, and use opens that entity's menu from whichever half
 * is clicked. Breaking either half or changing its part removes the other if it still pairs, and
 * the master's contents are dropped through a guard that lets them drop only once.
 */
package dev.belnerix.forge;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class HephaestusBlock extends BaseEntityBlock {
    /**
     * Which half of the pair a state is; the serialized name is the lower-case constant name, so
     * the property values are "master" and "slave".
     */
    public enum Part implements StringRepresentable {
        MASTER,
        SLAVE;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * FACING is the front of the forge and fixes the pairing axis, and PART tells the halves
     * apart; both halves of an intact pair carry the same FACING.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);

    public HephaestusBlock() {
        // Pistons cannot push either half, so a pair can't be split that way.
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                .m_60913_(3.5F, 8.0F).m_60918_(SoundType.f_56743_).m_60955_()
                .m_278166_(PushReaction.BLOCK));
        // The default is a north-facing master, which getStateForPlacement then turns toward the
        // placer.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(PART, Part.MASTER));
    }

    public static boolean master(BlockState state) {
        return state.m_61143_(PART) == Part.MASTER;
    }

    /**
     * The pairing axis is FACING turned clockwise; e.g. a south-facing master has its slave one
     * block to the west.
     */
    public static Direction axis(BlockState state) {
        return state.m_61143_(FACING).m_122427_();
    }

    /**
     * Position of the master from either half: a slave's master lies one step against the axis.
     */
    public static BlockPos root(BlockPos pos, BlockState state) {
        return master(state) ? pos : pos.m_121945_(axis(state).m_122424_());
    }

    /**
     * The master's partner is one step along the axis and the slave's one step against it, so the
     * partner of the partner is the starting position when both share FACING.
     */
    public static BlockPos partner(BlockPos pos, BlockState state) {
        return pos.m_121945_(master(state) ? axis(state) : axis(state).m_122424_());
    }

    /**
     * True when second is this block with the same FACING and the other PART; positions are not
     * compared, so callers pass the state found at partner().
     */
    public static boolean paired(BlockState first, BlockState second) {
        return second.m_60713_(HephaestusRegistry.BLOCK)
                && first.m_61143_(FACING) == second.m_61143_(FACING)
                && first.m_61143_(PART) != second.m_61143_(PART);
    }

    public static boolean complete(Level level, BlockPos pos, BlockState state) {
        BlockPos other = partner(pos, state);
        // The loaded check comes first, so the partner's state is read only when its chunk is
        // already loaded; use, the server tick and menu validity all depend on this result.
        return level.m_46805_(other) && paired(state, level.m_8055_(other));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, PART);
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The slave gets no block entity, so root() is how callers reach the entity from either
        // half.
        return master(state) ? new HephaestusBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client or for the slave, and the helper returns one only when type is
        // the registered forge entity type.
        return level.f_46443_ || !master(state) ? null
                : m_152132_(type, HephaestusRegistry.ENTITY, (l, pos, s, entity) ->
                        HephaestusBlockEntity.serverTick(l, pos, s, entity));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The master faces opposite the placer's horizontal direction, i.e. toward the placer, and
        // the slave position is derived from that state.
        BlockState master = m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
        Level level = context.m_43725_();
        BlockPos slavePos = partner(context.m_8083_(), master);
        // Placement is refused with null when the slave spot is unloaded, outside the world border
        // or build height, or holds a block this placement can't replace.
        if (!level.m_46805_(slavePos) || !level.m_6857_().m_61937_(slavePos)
                || level.m_151570_(slavePos) || !level.m_8055_(slavePos).m_60629_(context))
            return null;
        // The slave state must also fit without colliding with entities, using an empty collision
        // context when there is no placing player; only the master state is returned and the slave
        // is set in setPlacedBy.
        return level.m_45752_(master.m_61124_(PART, Part.SLAVE), slavePos,
                context.m_43723_() == null ? CollisionContext.m_82749_()
                        : CollisionContext.m_82750_(context.m_43723_()))
                ? master : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Flag 3 updates neighbours and sends the change to clients; if the slave can't be set,
        // the master is destroyed with drops so no lone half remains.
        if (!level.f_46443_ && !level.m_7731_(partner(pos, state), state.m_61124_(PART, Part.SLAVE), 3))
            level.m_46961_(pos, true);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // An incomplete pair fails on both sides, so no menu opens.
        if (!complete(level, pos, state)) return InteractionResult.FAIL;
        // The menu always comes from the master's entity via root(), and the master's position is
        // sent along for the client.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(root(pos, state)) instanceof HephaestusBlockEntity forge)
            NetworkHooks.openScreen(serverPlayer, forge, forge.m_58899_());
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.f_46443_) {
            // The partner is removed without drops, and a single forge item is dropped at the
            // broken half, none in creative mode.
            BlockPos other = partner(pos, state);
            if (complete(level, pos, state))
                level.m_7471_(other, false);
            if (!player.m_7500_())
                m_49840_(level, pos, new ItemStack(HephaestusRegistry.ITEM));
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Reacts only when the block really leaves or its PART changes; a change of FACING alone
        // skips everything, including the super call.
        if (!oldState.m_60713_(newState.m_60734_()) || oldState.m_61143_(PART) != newState.m_61143_(PART)) {
            if (!level.f_46443_) {
                // Contents drop before super removes the block entity.
                if (master(oldState) && level.m_7702_(pos) instanceof HephaestusBlockEntity forge) forge.dropContentsOnce();
                BlockPos other = partner(pos, oldState);
                // The partner is removed only if it still pairs with the old state, so a partner
                // already gone or replaced is left alone.
                if (paired(oldState, level.m_8055_(other))) level.m_7471_(other, false);
            }
            super.m_6810_(oldState, level, pos, newState, moving);
        }
    }

    // Insets of the two-block body: along the pairing axis and on the sides.
    private static final double BODY_INSET = 0.14394249999999997;
    private static final double GLASS_INSET = 0.0031765000000000265;

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction axis = axis(state);
        boolean master = master(state);
        // Along the axis the master is cut by BODY_INSET at its low end and the slave at its high
        // end, so the joined body is inset at both outer ends; e.g. axis east gives master x from
        // BODY_INSET to 1 and slave x from 0 to 1 - BODY_INSET.
        double inset = master ? BODY_INSET : 0.0D;
        double max = master ? 1.0D : 1.0D - BODY_INSET;
        // For a negative axis the interval is mirrored about the block centre: a west-axis master
        // spans 0 to 1 - BODY_INSET.
        if (axis.m_122421_() == Direction.AxisDirection.NEGATIVE) {
            double newMax = 1.0D - inset;
            inset = 1.0D - max;
            max = newMax;
        }
        // Full height, with the two sides across the axis inset by GLASS_INSET.
        return axis.m_122434_() == Direction.Axis.X
                ? Shapes.m_83048_(inset, 0.0D, GLASS_INSET, max, 1.0D, 1.0D - GLASS_INSET)
                : Shapes.m_83048_(GLASS_INSET, 0.0D, inset, 1.0D - GLASS_INSET, 1.0D, max);
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring faces from being culled against the partly
        // filled body.
        return Shapes.m_83040_();
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING turns; PART stays, because the axis turns with FACING and the halves keep
        // their order along it.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into a rotation of FACING. A real mirror also reverses which side
        // the partner sits on, so PART is swapped to keep the pair intact.
        BlockState rotated = m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
        return mirror == Mirror.NONE ? rotated : rotated.m_61124_(PART, master(state) ? Part.SLAVE : Part.MASTER);
    }

    // Occasional forge-work particles, spawned only by the master half.
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Skipped for the slave and, on average, in 11 of 12 calls.
        if (!master(state) || random.m_188503_(12) != 0) return;
        Direction axis = axis(state);
        Direction view = state.m_61143_(FACING);
        // The centre sits on the seam between the halves, half a block along the axis; e.g. axis
        // east gives x + 1.0.
        double centerX = pos.m_123341_() + 0.5D + axis.m_122429_() * 0.5D;
        double centerZ = pos.m_123343_() + 0.5D + axis.m_122431_() * 0.5D;
        // Spread along the axis within ±0.275 of the seam.
        double across = (random.m_188500_() - 0.5D) * 0.55D;
        // The first particle sits 0.32 toward the front at height 0.38, drifting slowly up; a
        // second appears over the seam at height 0.82 in one of four of these calls.
        level.m_7106_(ParticleTypes.f_175834_,
                centerX + view.m_122429_() * 0.32D + axis.m_122429_() * across,
                pos.m_123342_() + 0.38D,
                centerZ + view.m_122431_() * 0.32D + axis.m_122431_() * across,
                0.0D, 0.007D, 0.0D);
        if (random.m_188503_(4) == 0) level.m_7106_(ParticleTypes.f_123762_, centerX,
                pos.m_123342_() + 0.82D, centerZ, 0.0D, 0.013D, 0.0D);
    }
}
