// Stand-in for Forge's net.minecraftforge.common.IPlantable: a block that is planted on soil (crops, saplings...).
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.CropBlock;

public interface IPlantable {
    default PlantType getPlantType(BlockGetter level, BlockPos pos) { return this instanceof CropBlock ? PlantType.CROP : PlantType.PLAINS; }
}
