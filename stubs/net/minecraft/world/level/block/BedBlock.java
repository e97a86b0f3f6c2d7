// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: a bed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class BedBlock extends HorizontalDirectionalBlock {
    public BedBlock(BlockBehaviour.Properties properties) { super(properties); }
}
