// Stand-in for Minecraft's net.minecraft.world.level.block.FarmBlock: farmland.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Lacks Minecraft's farmland moisture property and behaviour.
 */
public class FarmBlock extends Block {
    public FarmBlock(BlockBehaviour.Properties properties) { super(properties); }
}
