/*
 * Structure type whose generation stub comes from TempleTerrain.evaluate for its TempleKind. find
 * produces no stub unless HebeWorldgen.isOverworld passes, the kind's template loads and a site is
 * accepted; it then places one HebeTemplePiece at the accepted origin.
 */
package dev.belnerix.worldgen.hebe;

import com.mojang.serialization.Codec;

import dev.belnerix.temple.TempleKind;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Shared procedural site gate for the temple structures. */
public class TempleStructure extends Structure {
    public final TempleKind kind;

    public TempleStructure(StructureSettings settings, TempleKind kind) {
        super(settings);
        this.kind = kind;
    }

    public static Codec<TempleStructure> codec(TempleKind kind) {
        return m_226607_(settings -> new TempleStructure(settings, kind));
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext c) {
        return find(c, kind);
    }

    public static Optional<GenerationStub> find(GenerationContext c, TempleKind kind) {
        if (!HebeWorldgen.isOverworld(c.f_226624_())) return Optional.empty();
        var template = c.f_226625_().m_230407_(new ResourceLocation(kind.structure));
        if (template.isEmpty()) return Optional.empty();

        var rotation = Rotation.m_221990_(c.f_226626_());
        var site = TempleTerrain.evaluate(c, template.get(), kind, rotation);
        if (site.isEmpty()) return Optional.empty();
        // The stub takes x and z from the context's f_226628_ position but y from the site, while
        // the piece itself uses the full site origin.
        return Optional.of(new GenerationStub(new BlockPos(c.f_226628_().m_151390_(), site.get().origin().m_123342_(),
                c.f_226628_().m_151393_()), b -> b.m_142679_(new HebeTemplePiece(c.f_226625_(), site.get().origin(), rotation, kind))));
    }

    /**
     * Looks the registered type up by kind, so every kind needs an entry in
     * HebeWorldgen.TEMPLE_TYPES.
     */
    @Override
    public StructureType<?> m_213658_() { return HebeWorldgen.TEMPLE_TYPES.get(kind).get(); }
}
