/*
 * Structure that yields at most one Argo piece per generation attempt. It gives no stub when the
 * HebeWorldgen overworld check fails, the template cannot be loaded, or ArgoTerrain finds no site.
 * Otherwise the stub sits at the site's center and builds a piece with the site's origin and
 * rotation.
 */
package dev.belnerix.argo;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class ArgoStructure extends Structure {
    public static final Codec<ArgoStructure> CODEC = m_226607_(ArgoStructure::new);

    public ArgoStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        if (!HebeWorldgen.isOverworld(context.f_226624_())) return Optional.empty();
        Optional<StructureTemplate> template = context.f_226625_().m_230407_(ArgoWorldgen.TEMPLATE);
        if (template.isEmpty()) return Optional.empty();
        // Sea level comes from the chunk generator and the context seed becomes the loot seed, so
        // chest loot depends on that seed.
        return ArgoTerrain.evaluate(context, template.get()).map(site -> new Structure.GenerationStub(
                site.center(), builder -> builder.m_142679_(new ArgoPiece(context.f_226625_(),
                        site.origin(), site.rotation(), context.f_226622_().m_6337_(), context.f_226627_()))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return ArgoWorldgen.TYPE;
    }
}
