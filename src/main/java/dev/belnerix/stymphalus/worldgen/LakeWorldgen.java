/*
 * Holds the lake's structure type and piece type and registers both under one ID when Forge fires
 * the matching registry event; the type hands out LakeStructure.CODEC, and the piece type rebuilds
 * saved pieces from their tags.
 */
package dev.belnerix.stymphalus.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.registries.RegisterEvent;

/** Registers the Stymphalian lake's structure type and piece type; both share ID. */
public final class LakeWorldgen {
    public static final ResourceLocation ID = new ResourceLocation("belnerix", "stymphalian_lake");
    /**
     * LakeStructure reports this same instance as its type, so the registered object and the
     * structure's answer always match.
     */
    public static final StructureType<LakeStructure> TYPE = () -> LakeStructure.CODEC;
    /** Saved pieces load through the tag constructor. */
    public static final StructurePieceType PIECE = (context, tag) -> new LakePiece(tag);

    public static void register(RegisterEvent event) {
        // Each registry gets its own event, so each key check lets one registration through; the
        // two keys are separate registries, which is why the same ID can name both entries.
        if (event.getRegistryKey().equals(Registries.f_256938_)) event.register(Registries.f_256938_, h -> h.register(ID, TYPE));
        if (event.getRegistryKey().equals(Registries.f_256786_)) event.register(Registries.f_256786_, h -> h.register(ID, PIECE));
    }

    private LakeWorldgen() {}
}
