// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: a crop growing through age stages.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public class CropBlock extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty f_52244_ = BlockStateProperties.f_61409_;
    private final Supplier<Item> produce, seed;
    /** A crop with what its loot table gives: its produce, and its seed (carrots' and potatoes' seed is their produce). */
    public CropBlock(BlockBehaviour.Properties properties, Supplier<Item> produce, Supplier<Item> seed) { super(properties); this.produce = produce; this.seed = seed; }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(m_7959_()); }
    public IntegerProperty m_7959_() { return f_52244_; }
    public int m_7419_() { return 7; }
    public int m_52305_(BlockState state) { return state.m_61143_(m_7959_()); }
    public BlockState m_52289_(int age) { return m_49966_().m_61124_(m_7959_(), age); }
    public boolean m_52307_(BlockState state) { return m_52305_(state) >= m_7419_(); }
    @Override public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) { return !m_52307_(state); }
    @Override public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }
    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.m_7731_(pos, m_52289_(Math.min(m_7419_(), m_52305_(state) + 2 + random.m_188503_(4))), 2);
    }
    /** The crop's block loot: grown, one produce and one seed plus one more for each of 3 tries at 4/7; growing, one seed. */
    public List<ItemStack> drops(BlockState state, RandomSource random) {
        if (!m_52307_(state)) return List.of(new ItemStack(seed.get()));
        int seeds = 1;
        for (int i = 0; i < 3; i++) if (random.m_188501_() < 0.5714F) seeds++;
        return List.of(new ItemStack(produce.get()), new ItemStack(seed.get(), seeds));
    }
    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Grows one stage at a 1-in-3 chance on each random tick, whatever the light or the
        // ground, unlike Minecraft, which needs enough light and scales the chance by the farmland
        // around.
        if (!m_52307_(state) && random.m_188503_(3) == 0) level.m_7731_(pos, m_52289_(m_52305_(state) + 1), 2);
    }
}
