/*
 * Decides whether the field may generate around a chunk and where its single piece goes. It
 * samples the surface on a 3 by 3 grid around the chunk's middle block and rejects uneven, wet or
 * out-of-range ground. It then places a randomly rotated FieldPiece anchored on the middle.
 */
package dev.belnerix.colchis.worldgen;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class FieldStructure extends Structure {
    public static final Codec<FieldStructure> CODEC = m_226607_(FieldStructure::new);
    public FieldStructure(Structure.StructureSettings settings) { super(settings); }
    @Override public StructureType<?> m_213658_() { return FieldWorldgen.TYPE; }
    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        // Generation is skipped unless the dimension check passes and the template registered
        // under ID can be loaded.
        if (!HebeWorldgen.isOverworld(context.f_226624_()) || context.f_226625_().m_230407_(FieldWorldgen.ID).isEmpty()) return Optional.empty();
        int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_(), lo = 999, hi = -999;
        for (int ox : new int[]{-17, 0, 17}) for (int oz : new int[]{-16, 0, 16}) {
            int y = context.f_226622_().m_214096_(x + ox, z + oz, Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_());
            BlockState ground = context.f_226622_().m_214184_(x + ox, z + oz, context.f_226629_(), context.f_226624_()).m_183556_(y - 1);
            // Each sample needs fluid-free ground under the surface that passes the block test,
            // and a height from 62 to 120; one failure rejects the site.
            if (!ground.m_60819_().m_76178_() || !ground.m_280296_() || y < 62 || y > 120) return Optional.empty();
            lo = Math.min(lo, y); hi = Math.max(hi, y);
        }
        // Sample heights from 64 to 69 pass; heights from 64 to 70 differ by 6 and are rejected.
        if (hi - lo > 5) return Optional.empty();
        int y = hi;
        Rotation rotation = Rotation.values()[context.f_226626_().m_188503_(4)];
        // The origin sits two blocks below the highest sample, shifted so that rotated (18, 0, 16)
        // lands back on the middle.
        BlockPos origin = new BlockPos(x, y - 2, z).m_121996_(new BlockPos(18, 0, 16).m_7954_(rotation));
        return Optional.of(new Structure.GenerationStub(new BlockPos(x, y, z), builder -> builder.m_142679_(new FieldPiece(context.f_226625_(), origin, rotation))));
    }
}
