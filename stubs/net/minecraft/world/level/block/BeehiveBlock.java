// Stand-in for Minecraft's net.minecraft.world.level.block.BeehiveBlock: a beehive.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BeehiveBlock extends BaseEntityBlock {
    public BeehiveBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Gives no block entity, unlike Minecraft, whose beehives have one.
     */
    @Override @Nullable public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; }
}
