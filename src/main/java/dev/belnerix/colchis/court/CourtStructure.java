/*
 * Places the court only in the overworld, at a site CourtTerrain picks, by adding one CourtPiece
 * per plan module.
 */
package dev.belnerix.colchis.court;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Overworld-only structure. Its generation is terrain selection plus fixed module placement. */
public final class CourtStructure extends Structure {
    public static final Codec<CourtStructure> CODEC = CourtStructure.m_226607_(CourtStructure::new);

    public CourtStructure(StructureSettings settings) { super(settings); }

    @Override public StructureType<?> m_213658_() { return CourtWorldgen.TYPE; }

    @Override protected Optional<GenerationStub> m_214086_(GenerationContext c) {
        // Outside the overworld no site is evaluated at all.
        if (!HebeWorldgen.isOverworld(c.f_226624_())) return Optional.empty();
        return CourtTerrain.evaluate(c).map(site -> new GenerationStub(site.origin(), builder -> {
            // Every piece gets the same origin and rotation and is added in MODULES order.
            for (CourtPlan.Module module : CourtPlan.MODULES)
                builder.m_142679_(new CourtPiece(c.f_226625_(), site.origin(), site.rotation(), module));
        }));
    }
}
