/*
 * Finds a generation point for the koronai piece. It declines outside the overworld or when the
 * template cannot be loaded. Otherwise it picks a random rotation and asks KoronaiTerrain.evaluate
 * for a site. On success it returns a stub at the site center that adds one KoronaiPiece at the
 * site origin.
 */
package dev.belnerix.koronai;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Optional;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class KoronaiStructure extends Structure {
    /**
     * The codec carries only the common structure settings.
     */
    public static final Codec<KoronaiStructure> CODEC = Structure.m_226607_(KoronaiStructure::new);

    public KoronaiStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext c) {
        if (!HebeWorldgen.isOverworld(c.f_226624_())) return Optional.empty();
        Optional<StructureTemplate> template = c.f_226625_().m_230407_(KoronaiWorldgen.TEMPLATE);
        if (template.isEmpty()) return Optional.empty();
        Rotation rotation = Rotation.m_221990_(c.f_226626_());
        return KoronaiTerrain.evaluate(c, template.get(), rotation).map(site -> new GenerationStub(site.center(), builder -> builder.m_142679_(new KoronaiPiece(c.f_226625_(), site.origin(), rotation))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return KoronaiWorldgen.TYPE;
    }
}
