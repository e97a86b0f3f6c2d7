// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: an item that places its block where it is used.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        f_41373_.put(block, this);
    }

    public Block m_40614_() { return block; }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockPlaceContext ctx = m_7732_(context);
        if (ctx == null) return InteractionResult.FAIL;
        BlockState state = m_5965_(ctx);
        if (state == null) return InteractionResult.FAIL;
        Level level = ctx.m_43725_();
        BlockPos pos = ctx.m_8083_();
        Player player = ctx.m_43723_();
        net.minecraftforge.common.util.BlockSnapshot before = net.minecraftforge.common.util.BlockSnapshot.create(level, pos, 11);
        if (!m_7429_(ctx, state)) return InteractionResult.FAIL;
        // Forge's EntityPlaceEvent: a cancelled placement is rolled back.
        if (player != null && net.minecraftforge.event.ForgeEventFactory.onBlockPlace(player, before, ctx.m_43719_())) {
            before.restore(true, false);
            return InteractionResult.FAIL;
        }
        ItemStack stack = ctx.m_43722_();
        BlockState placed = level.m_8055_(pos);
        // Unlike Minecraft, the stack's block-entity and block-state tags are not applied to the
        // placed block, and no place sound or game event follows.
        if (placed.m_60713_(state.m_60734_())) placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public BlockPlaceContext m_7732_(BlockPlaceContext context) { return context; }

    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = block.m_5573_(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    private boolean canPlace(BlockPlaceContext context, BlockState state) {
        Player player = context.m_43723_();
        CollisionContext collision = player == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(player);
        return state.m_60710_(context.m_43725_(), context.m_8083_())
                && context.m_43725_().m_45752_(state, context.m_8083_(), collision);
    }

    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        return context.m_43725_().m_7731_(context.m_8083_(), state, 11);
    }

    @Override public String m_5524_() {
        var key = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(block);
        return key == null ? "block.unregistered" : "block." + key.m_135827_() + "." + key.m_135815_();
    }
}
