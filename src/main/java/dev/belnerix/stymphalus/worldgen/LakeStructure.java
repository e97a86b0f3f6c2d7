package dev.belnerix.stymphalus.worldgen;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** The Stymphalian lake: one LakePiece around a platform at the chunk's middle, on the ground. */
public final class LakeStructure extends Structure {
    public static final Codec<LakeStructure> CODEC = m_226607_(LakeStructure::new);

    public LakeStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> m_213658_() {
        return LakeWorldgen.TYPE;
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        return HebeWorldgen.isOverworld(context.f_226624_()) ? stub(context) : Optional.empty();
    }

    /**
     * The platform sits on the ground, never below one above sea level. Sites whose basin or
     * ruins would leave the build height are refused.
     */
    public static Optional<GenerationStub> stub(GenerationContext context) {
        int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_();
        int y = Math.max(context.f_226622_().m_6337_() + 1, context.f_226622_().m_214096_(
                x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_()));
        BlockPos platform = new BlockPos(x, y, z);
        var box = LakeSculpt.bounds(platform);
        if (box.m_162396_() < context.f_226629_().m_141937_() + 4 || box.m_162400_() + 3 >= context.f_226629_().m_151558_())
            return Optional.empty();
        return Optional.of(new GenerationStub(platform, builder -> builder.m_142679_(new LakePiece(platform))));
    }
}
