/*
 * Hooks the end of the afterPlace step of every structure and hands the structure, the level, the
 * clipping box and its placed pieces to RiteCities.afterPlace. The hook applies to any Structure
 * subclass, so any choice about which structures matter is left to RiteCities. It is not
 * cancellable and sets no value, so the structure's own placement runs as before.
 */
package dev.belnerix.mirror.rite.mixin;

import dev.belnerix.mirror.rite.RiteCities;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Structure.class)
public abstract class RiteCityMixin {
    @Inject(
            method = "afterPlace",
            at = @At("RETURN")
    )
    private void rite$oneCenterReliquary(WorldGenLevel world,
                                         StructureManager structures,
                                         ChunkGenerator generator,
                                         RandomSource random,
                                         BoundingBox clip,
                                         ChunkPos chunk,
                                         PiecesContainer pieces,
                                         CallbackInfo ci) {
        // The generator, random source and chunk position are received but not passed on. The cast
        // through Object is needed because the mixin class is not a Structure subtype at compile
        // time.
        RiteCities.afterPlace((Structure) (Object) this, world, clip, pieces);
    }
}
