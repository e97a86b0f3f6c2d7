/*
 * Implements an offering pedestal block in two variants, chosen by the oracle flag. The plain
 * variant only forwards clicks to PeireneTrials and StatueRitualData. The oracle variant works
 * through its PedestalBlockEntity to place, take and read oracle items, with reading gated by
 * OracleReclamation, OracleEntries, OracleProgression, PedestalResonance and
 * OracleReadingSessions. Shapes depend on the variant, on FACING and on whether the altar shows an
 * item. Placement, removal and neighbour changes trigger PedestalResonance.refresh, the last of
 * these through a scheduled tick.
 */
package dev.belnerix.sacred;

import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleProgression;
import dev.belnerix.oracle.OracleReadingSessions;
import dev.belnerix.oracle.OracleReclamation;
import dev.belnerix.pegasus.trial.PeireneTrials;
import dev.belnerix.statue.StatueRitualData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PedestalBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");
    /**
     * Set once in the constructor; it selects shapes, properties and the whole interaction path.
     */
    public final boolean oracle;
    /**
     * The plain pedestal always uses BASE, which tops out at 15. The oracle shapes built from
     * ORACLE_BASE and ORACLE_SIDE reach 21 with the uprights added.
     */
    private static final VoxelShape BASE = Shapes.m_83124_(m_49796_(0.4,0,0.4,15.6,2,15.6), m_49796_(2,2,2,14,12,14), m_49796_(0.4,12,0.4,15.6,15,15.6));
    private static final VoxelShape ORACLE_BASE = Shapes.m_83124_(m_49796_(0.4,0,2,15.6,1.8,14), m_49796_(2,1.8,3,14,7.6,13), m_49796_(0.4,7.6,2,15.6,10.5,14));
    /**
     * This is ORACLE_BASE with the x and z extents swapped, for the east and west facings.
     */
    private static final VoxelShape ORACLE_SIDE = Shapes.m_83124_(m_49796_(2,0,0.4,14,1.8,15.6), m_49796_(3,1.8,2,13,7.6,14), m_49796_(2,7.6,0.4,14,10.5,15.6));
    /**
     * Both arrays are indexed by m_122416_ of the FACING value and are filled once in the static
     * block below.
     */
    private static final VoxelShape[] PHYSICAL = new VoxelShape[4];
    private static final VoxelShape[] SELECTABLE = new VoxelShape[4];

    static {
        // Each horizontal direction fills one of the four slots. Lookups use the same index taken
        // from FACING, so FACING may only hold directions that got a slot.
        for (var direction : Direction.Plane.HORIZONTAL) {
            int index = direction.m_122416_();
            PHYSICAL[index] = makePhysicalShape(direction);
            // The selectable shape adds a box spanning 3 to 13 across and 10.5 to 15 high on top
            // of the physical shape, covering the item resting on the altar.
            SELECTABLE[index] = Shapes.m_83110_(PHYSICAL[index], m_49796_(3,10.5,3,13,15,13));
        }
    }

    public PedestalBlock(boolean oracle) {
        super(properties(oracle));
        this.oracle = oracle;
        // New pedestals default to facing north with ACTIVE false until placement sets FACING.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    private static Properties properties(boolean oracle) {
        var properties = Properties.m_284310_().m_284180_(MapColor.f_283942_)
                .m_60913_(3.5F, 8).m_60918_(SoundType.f_56742_).m_60999_().m_60955_();
        // Both variants share the same base chain; the oracle variant gets one extra call applied
        // on top.
        return oracle ? properties.m_60988_() : properties;
    }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }
    @Override public BlockState m_5573_(BlockPlaceContext context) {
        // FACING stores the opposite of the direction the placement context reports.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new PedestalBlockEntity(pos, state); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape physical = physicalShape(state);
        // The outline grows to SELECTABLE only for an oracle pedestal whose altar is not empty, so
        // the resting item can be targeted. The collision shape below never changes with the
        // contents.
        if (oracle && level.m_7702_(pos) instanceof PedestalBlockEntity altar && !altar.getDisplayedOracle().m_41619_()) {
            return SELECTABLE[state.m_61143_(FACING).m_122416_()];
        }
        return physical;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return physicalShape(state);
    }

    private VoxelShape physicalShape(BlockState state) {
        // The plain pedestal ignores FACING because BASE is symmetric; only the oracle variant's
        // shape turns with it.
        return oracle ? PHYSICAL[state.m_61143_(FACING).m_122416_()] : BASE;
    }

    /**
     * Each facing gets its base plus two uprights from 10.5 to 19 and a crossbar from 19 to 21,
     * placed on the side given by FACING. For example, SOUTH puts them at z 3 to 5, and the
     * default (NORTH) at z 11 to 13. Any non-horizontal direction would also take the default.
     */
    private static VoxelShape makePhysicalShape(Direction facing) {
        return switch (facing) {
            case SOUTH -> Shapes.m_83124_(ORACLE_BASE, m_49796_(2, 10.5, 3, 4, 19, 5), m_49796_(12, 10.5, 3, 14, 19, 5), m_49796_(4, 19, 3, 12, 21, 5));
            case EAST -> Shapes.m_83124_(ORACLE_SIDE, m_49796_(3, 10.5, 2, 5, 19, 4), m_49796_(3, 10.5, 12, 5, 19, 14), m_49796_(3, 19, 4, 5, 21, 12));
            case WEST -> Shapes.m_83124_(ORACLE_SIDE, m_49796_(11, 10.5, 2, 13, 19, 4), m_49796_(11, 10.5, 12, 13, 19, 14), m_49796_(11, 19, 4, 13, 21, 12));
            default -> Shapes.m_83124_(ORACLE_BASE, m_49796_(2, 10.5, 11, 4, 19, 13), m_49796_(12, 10.5, 11, 14, 19, 13), m_49796_(4, 19, 11, 12, 21, 13));
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!oracle) {
            // The plain pedestal consumes the click only when PeireneTrials accepts the offer from
            // a server player, or a statue ritual begins before it.
            if (player instanceof ServerPlayer serverPlayer && (PeireneTrials.offer(serverPlayer, pos, hand)
                    || StatueRitualData.get(serverPlayer.f_8924_).begin(serverPlayer, pos, hand))) return InteractionResult.CONSUME;
            return InteractionResult.PASS;
        }
        // Without a PedestalBlockEntity at pos, the oracle pedestal lets the click pass.
        if (!(level.m_7702_(pos) instanceof PedestalBlockEntity altar)) return InteractionResult.PASS;
        var held = player.m_21120_(hand);
        boolean empty = altar.getDisplayedOracle().m_41619_();
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        // take and read differ only in the m_6144_ check. emptyHint is read without the empty-hand
        // condition, so a main-hand click while holding something on an occupied altar reaches the
        // hint branch, not placement.
        boolean take = mainHand && player.m_6144_() && held.m_41619_() && !empty;
        boolean read = mainHand && !player.m_6144_() && held.m_41619_() && !empty;
        boolean emptyHint = mainHand && !player.m_6144_() && !empty;
        // Example: an off-hand click holding an unrelated item passes, because all three flags
        // need the main hand and the stack is neither an oracle nor a reclaim page.
        if (!take && !read && !emptyHint && OracleType.of(held) == null && OracleReclamation.page(held) == null) return InteractionResult.PASS;
        // When f_46443_ is set the handler stops at SUCCESS. The altar changes and messages below
        // all run only on the other side.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (take) {
            var stored = altar.takeOracle();
            // takeOracle may return an empty stack; then nothing is handed out and no sound plays.
            if (!stored.m_41619_()) {
                int slot = player.m_150109_().m_36062_();
                // Put the returned Oracle into a free inventory slot, or drop it above the altar when none is free.
                if (slot >= 0) { player.m_150109_().m_6836_(slot, stored); player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); }
                else Containers.m_18992_(level, pos.m_123341_() + .5, pos.m_123342_() + .9, pos.m_123343_() + .5, stored);
                level.m_5594_(null, pos, SoundEvents.f_144245_, SoundSource.BLOCKS, .22F, 1.5F);
            }
        } else if (read) {
            // Reading is only available while the pedestal resonance is complete,
            // not merely because an Oracle rests on the altar.
            String readBlocked = null;
            // Checks run in order and the first failure picks the message. A reclaim page must be
            // allowed, while any other item needs an OracleEntries entry that
            // OracleProgression.canRead accepts. After that the resonance must be complete and a
            // session must start. An allowed page skips the entry and canRead checks entirely.
            var readReclaim = OracleReclamation.page(altar.getDisplayedOracle());
            if (readReclaim != null && !OracleReclamation.allowed(player, readReclaim)) readBlocked = "message.belnerix.oracle.reclaim_locked";
            else if (OracleEntries.get(altar.getDisplayedOracle()) == null && readReclaim == null) readBlocked = "message.belnerix.oracle.unwritten";
            else if (readReclaim == null && !OracleProgression.canRead(player, OracleEntries.get(altar.getDisplayedOracle()))) readBlocked = "message.belnerix.oracle.requires_gods_eye";
            else if (!(level instanceof ServerLevel serverLevel) || !PedestalResonance.complete(serverLevel, pos, null)) readBlocked = "message.belnerix.oracle.read_incomplete";
            else if (!(player instanceof ServerPlayer sacredReader) || !OracleReadingSessions.start(sacredReader, altar)) readBlocked = "message.belnerix.oracle.read_unavailable";
            if (readBlocked != null) player.m_5661_(Component.m_237115_(readBlocked), true);
        } else if (emptyHint) {
            player.m_5661_(Component.m_237115_("message.belnerix.oracle.interact_hint"), true);
        } else if (OracleReclamation.page(held) != null && !OracleReclamation.allowed(player, OracleReclamation.page(held))) {
            player.m_5661_(Component.m_237115_("message.belnerix.oracle.reclaim_locked"), true);
        } else if (altar.tryPlace(player, hand)) {
            level.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, .25F, 1.35F);
            // After a successful placement a reading session is tried at once. The god's-eye
            // message appears only if that start fails, an entry exists and canRead rejects it, so
            // other start failures stay silent.
            if (player instanceof ServerPlayer prompted) { var entry = OracleEntries.get(altar.getDisplayedOracle()); if (!OracleReadingSessions.start(prompted, altar) && entry != null && !OracleProgression.canRead(player, entry)) player.m_5661_(Component.m_237115_("message.belnerix.oracle.requires_gods_eye"), true); }
        } else player.m_5661_(Component.m_237115_(altar.getDisplayedOracle().m_41619_() ? "message.belnerix.oracle.incomplete" : "message.belnerix.oracle.occupied"), true);
        // Every action handled past the side check consumes the click, even when it only sends a
        // message.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // No refresh happens when the old state passes m_60713_(this), so changing this block's
        // own state does not trigger one.
        if (!old.m_60713_(this) && level instanceof ServerLevel serverLevel) PedestalResonance.refresh(serverLevel, pos, null);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // The stored oracle is taken and dropped before super runs, while the block entity can
        // still be read at pos.
        if (!next.m_60713_(this) && level instanceof ServerLevel && level.m_7702_(pos) instanceof PedestalBlockEntity altar) {
            var stored = altar.takeOracle();
            if (!stored.m_41619_()) Containers.m_18992_(level, pos.m_123341_() + .5, pos.m_123342_() + .9, pos.m_123343_() + .5, stored);
        }
        super.m_6810_(state, level, pos, next, moving);
        // The resonance is refreshed after removal so that it is recomputed without this pedestal.
        if (!next.m_60713_(this) && level instanceof ServerLevel serverLevel) PedestalResonance.refresh(serverLevel, pos, null);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        // Neighbour changes do not refresh directly; they schedule a tick one step later, and that
        // tick runs the refresh.
        if (level instanceof ServerLevel serverLevel) serverLevel.m_186460_(pos, this, 1);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        PedestalResonance.refresh(level, pos, null);
    }
}
