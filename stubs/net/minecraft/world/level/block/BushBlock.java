// Stand-in for Minecraft's net.minecraft.world.level.block.BushBlock: a plant block that needs suitable ground.
package net.minecraft.world.level.block;

import net.minecraftforge.common.IPlantable;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class BushBlock extends Block implements IPlantable {
    public BushBlock(BlockBehaviour.Properties properties) { super(properties); }
}
