/*
 * Structure whose start yields a generation stub only when HebeWorldgen.isOverworld accepts
 * context.f_226624_() and the lookup of DelphiWorldgen.ID through f_226625_ is not empty.
 * DelphiTerrain.choose then picks the site, and the stub adds one DelphiPiece at the site origin
 * and rotation, positioned at site.center().
 */
package dev.belnerix.delphi.worldgen;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class DelphiStructure extends Structure {
    public static final Codec<DelphiStructure> CODEC = m_226607_(DelphiStructure::new);

    public DelphiStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        if (!HebeWorldgen.isOverworld(context.f_226624_())
                || context.f_226625_().m_230407_(DelphiWorldgen.ID).isEmpty()) {
            return Optional.empty();
        }
        return DelphiTerrain.choose(context)
                .map(site -> new GenerationStub(site.center(), builder ->
                        builder.m_142679_(new DelphiPiece(context.f_226625_(), site.origin(), site.rotation()))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return DelphiWorldgen.TYPE;
    }
}
