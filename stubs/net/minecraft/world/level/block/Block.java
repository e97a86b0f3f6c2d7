// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type: its state definition, default state, placement hooks and drops.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void m_49959_(BlockState state) { this.defaultState = state; }
    public final BlockState m_49966_() { return defaultState; }
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }
    // ---- Forge IForgeBlock hooks the mod overrides
    /** null means "use the block's vanilla push reaction". */
    @Nullable public PushReaction getPistonPushReaction(BlockState state) { return null; }
    /**
     * Always true here, unlike Forge, whose default stops an ender dragon on dragon-immune blocks
     * and lets a wither break only what it may destroy.
     */
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return true; }

    /** Tag membership, answered by the block registry's tags. */
    public boolean isInTag(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.m_263177_(this).m_203656_(tag); }

    /** asItem: the block item registered for this block, else air. */
    @Override public Item m_5456_() { return Item.f_41373_.getOrDefault(this, Items.f_41852_); }

    public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.m_83048_(x0 / 16.0D, y0 / 16.0D, z0 / 16.0D, x1 / 16.0D, y1 / 16.0D, z1 / 16.0D);
    }
    /** isShapeFullBlock: the shape is exactly the unit cube. */
    public static boolean m_49916_(VoxelShape shape) {
        // Compares the box list, so a full cube made of several boxes counts as not full here,
        // unlike Minecraft, which compares the whole shape.
        List<net.minecraft.world.phys.AABB> boxes = shape.m_83299_();
        return boxes.size() == 1 && boxes.get(0).equals(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    }

    @Nullable public BlockState m_5573_(BlockPlaceContext ctx) { return m_49966_(); }
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(this); }
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /** getDrops: a crop's produce and seeds, any other block's own item (no loot tables here). */
    public static List<ItemStack> m_49874_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity breaker, ItemStack tool) {
        if (state.m_60734_() instanceof CropBlock crop) return crop.drops(state, level.m_213780_());
        List<ItemStack> out = new ArrayList<>();
        Item item = state.m_60734_().m_5456_();
        if (item != Items.f_41852_) out.add(new ItemStack(item));
        return out;
    }
    /** dropResources: spawns the drops as item entities at the position. */
    public static void m_49892_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity breaker, ItemStack tool) {
        if (level.f_46443_) return;
        for (ItemStack stack : m_49874_(state, level, pos, be, breaker, tool)) m_49840_(level, pos, stack);
    }
    /** popResource: one item entity at the block's centre. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        // Spawns at the exact centre and ignores the block-drops game rule, unlike Minecraft,
        // which offsets the item randomly and honours that rule.
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack));
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
