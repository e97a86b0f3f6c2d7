/*
 * Decides where a sanctuary may generate in the overworld and hands the chosen origin, rotation
 * and route plan to a single PeirenePiece. A grid around the chunk centre must be dry, at least 12
 * blocks above sea level and nearly flat. Eight points 104 blocks out must show real relief.
 * PeireneRoutes.plan must also find a lift before a stub is returned.
 */
package dev.belnerix.pegasus.trial;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class PeireneStructure extends Structure {
    public static final Codec<PeireneStructure> CODEC = m_226607_(PeireneStructure::new);

    public PeireneStructure(StructureSettings settings) {
        super(settings);
    }

    public StructureType<?> m_213658_() {
        return PeireneWorldgen.TYPE;
    }

    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        if (!HebeWorldgen.isOverworld(context.f_226624_())) return Optional.empty();
        int x = context.f_226628_().m_151390_();
        int z = context.f_226628_().m_151393_();
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        // Samples every 8 blocks from −24 to 24 on both axes, 49 points in all, tracking the
        // lowest and highest surface.
        for (int dx = -24; dx <= 24; dx += 8) {
            for (int dz = -24; dz <= 24; dz += 8) {
                int y = height(context, x + dx, z + dz);
                low = Math.min(low, y);
                high = Math.max(high, y);
                BlockState ground = context.f_226622_().m_214184_(x + dx, z + dz, context.f_226629_(), context.f_226624_()).m_183556_(y - 1);
                // Fluid in the ground under any sample, or a surface less than 12 above sea level,
                // rejects the site.
                if (!ground.m_60819_().m_76178_() || y < context.f_226622_().m_6337_() + 12) return Optional.empty();
            }
        }
        // A spread of more than 14 blocks, or fewer than 66 blocks between the highest point and
        // the build ceiling, rejects it.
        if (high - low > 14 || high + 66 >= context.f_226629_().m_151558_()) return Optional.empty();

        // Starting from high counts the centre in the spread, so one far point 16 below the centre
        // is enough.
        int farLow = high;
        int farHigh = high;
        for (int step = 0; step < 8; step++) {
            double angle = step * Math.PI / 4.0;
            int y = height(context, x + (int) (Math.cos(angle) * 104.0), z + (int) (Math.sin(angle) * 104.0));
            farLow = Math.min(farLow, y);
            farHigh = Math.max(farHigh, y);
        }
        // At least 16 blocks of relief are needed, so flat open surroundings are refused.
        if (farHigh - farLow < 16) return Optional.empty();

        // The origin takes the highest sampled height, so the base sits at or above the rest of
        // the pad.
        BlockPos origin = new BlockPos(x, high, z);
        // Rotation and variant are drawn in this order from the context's random source, so
        // reordering the draws changes which layout a seed produces.
        Rotation rotation = Rotation.values()[context.f_226626_().m_188503_(4)];
        Optional<PeireneRoutes.Plan> plan = PeireneRoutes.plan(origin, rotation, context.f_226629_().m_141937_(), context.f_226629_().m_151558_(),
                (a, b) -> height(context, a, b), context.f_226626_().m_188503_(4));
        if (plan.isEmpty()) return Optional.empty();
        return Optional.of(new GenerationStub(origin, builder -> builder.m_142679_(new PeirenePiece(context.f_226625_(), origin, rotation, plan.get()))));
    }

    private static int height(GenerationContext context, int x, int z) {
        return context.f_226622_().m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_());
    }
}
