// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: a half-height slab block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Lacks Minecraft's slab type and waterlogged properties.
 */
public class SlabBlock extends Block {
    public SlabBlock(BlockBehaviour.Properties properties) { super(properties); }
}
