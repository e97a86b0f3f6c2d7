/*
 * Structure type for the Hebe temple; it hands site finding to the shared temple search with the
 * Hebe kind.
 */
package dev.belnerix.worldgen.hebe;

import com.mojang.serialization.Codec;

import dev.belnerix.temple.TempleKind;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class HebeTempleStructure extends Structure {
    /**
     * The codec reads only the standard structure settings, since this type has no fields of its
     * own.
     */
    public static final Codec<HebeTempleStructure> CODEC = m_226607_(HebeTempleStructure::new);

    public HebeTempleStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        return TempleStructure.find(context, TempleKind.HEBE);
    }

    @Override
    public StructureType<?> m_213658_() {
        return HebeWorldgen.TYPE.get();
    }
}
