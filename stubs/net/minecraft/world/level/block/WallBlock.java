// Stand-in for Minecraft's net.minecraft.world.level.block.WallBlock: a wall block connecting to neighbours.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class WallBlock extends Block {
    public WallBlock(BlockBehaviour.Properties properties) { super(properties); }
}
