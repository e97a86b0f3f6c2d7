/*
 * Rotates the multi-block Hebe statue parts together with the template. Each part stores its cell
 * as X and Z values, which the processor centres on 1, rotates with the placement rotation and
 * shifts back, then turns the facing the same way. Every block that is not a Hebe statue part
 * passes through unchanged.
 */
package dev.belnerix.worldgen.hebe;

import com.mojang.serialization.Codec;

import dev.belnerix.statue.StatueBlock;
import dev.belnerix.statue.StatueKind;
import dev.belnerix.statue.StatuePartBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class HebeTempleProcessor extends StructureProcessor {
    /**
     * The processor keeps no state, so one shared instance and a unit codec suffice.
     */
    public static final HebeTempleProcessor INSTANCE = new HebeTempleProcessor();
    public static final Codec<HebeTempleProcessor> CODEC = Codec.unit(() -> INSTANCE);

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos origin, BlockPos pivot, StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo info, StructurePlaceSettings settings) {
        BlockState state = info.f_74676_();
        if (!(state.m_60734_() instanceof StatuePartBlock part) || part.kind != StatueKind.HEBE) {
            return info;
        }
        // Example with a clockwise quarter turn: X=2, Z=1 gives the offset (1, 0), which rotates
        // to (0, 1) and is stored as X=1, Z=2.
        Rotation rotation = settings.m_74404_();
        BlockPos offset = new BlockPos(
                ((Integer) state.m_61143_((Property) StatuePartBlock.X)) - 1,
                0,
                ((Integer) state.m_61143_((Property) StatuePartBlock.Z)) - 1
        ).m_7954_(rotation);
        state = state
                .m_61124_((Property) StatuePartBlock.X, offset.m_123341_() + 1)
                .m_61124_((Property) StatuePartBlock.Z, offset.m_123343_() + 1)
                .m_61124_((Property) StatueBlock.FACING,
                        rotation.m_55954_((Direction) state.m_61143_((Property) StatueBlock.FACING)));
        // Keeps the original position and block-entity data and replaces only the state.
        return new StructureTemplate.StructureBlockInfo(info.f_74675_(), state, info.f_74677_());
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return HebeWorldgen.PROCESSOR.get();
    }
}
