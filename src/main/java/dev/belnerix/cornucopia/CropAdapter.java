/*
 * Contract each kind of crop implements so the job code can find, check, grow and harvest it the
 * same way. The defaults fit single-block crops: farmland under the root, every part in bounds,
 * growth only over existing parts, air after harvest, and loot drops.
 */
package dev.belnerix.cornucopia;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface CropAdapter {
    record Target(CropAdapter adapter, BlockPos root, List<BlockPos> parts) {
        /**
         * Normalizes root and parts on construction, and the parts list ends up unmodifiable.
         */
        public Target { root = root.m_7949_(); parts = parts.stream().map(BlockPos::m_7949_).toList(); }
    }

    default int maxParts() { return 32; }
    default boolean validGround(ServerLevel level, Target target) {
        return CropRegistry.farmland(level, target.root());
    }
    default boolean withinBounds(CornucopiaBounds bounds, Target target) {
        return target.parts().stream().allMatch(bounds::contains);
    }
    default boolean growthInBounds(CornucopiaBounds bounds, Target target, BlockPos pos) {
        return bounds.contains(pos);
    }
    boolean supports(BlockState state);
    Target resolve(ServerLevel level, BlockPos source);
    /**
     * After growth the target is found again from the original root.
     */
    default Target resolveGrown(ServerLevel level, Target previous) { return resolve(level, previous.root()); }
    boolean mature(ServerLevel level, BlockPos pos, BlockState state);
    boolean grow(ServerLevel level, Target target);
    default List<BlockPos> growthPositions(ServerLevel level, Target target) { return target.parts(); }
    /**
     * Every part must be supported and mature, so a target with no parts counts as fully grown.
     */
    default boolean fullyGrown(ServerLevel level, Target target) {
        return target.parts().stream().allMatch(p -> supports(level.m_8055_(p)) && mature(level, p, level.m_8055_(p)));
    }
    default boolean emptyHarvestAllowed(ServerLevel level, Target target) { return true; }
    default BlockState afterHarvest(ServerLevel level, BlockPos pos, BlockState state) {
        return Blocks.f_50016_.m_49966_();
    }
    default List<ItemStack> drops(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player, ItemStack tool) {
        // No block entity is passed to the loot helper.
        return Block.m_49874_(state, level, pos, null, player, tool);
    }
}
