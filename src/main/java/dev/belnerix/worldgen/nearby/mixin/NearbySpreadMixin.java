/*
 * Routes every candidate chunk computed by a random-spread placement through the nearby logic.
 */
package dev.belnerix.worldgen.nearby.mixin;

import dev.belnerix.worldgen.nearby.NearbyStructures;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link NearbyStructures} replace the candidate chunk chosen by a
 * random-spread placement.
 */
@Mixin(RandomSpreadStructurePlacement.class)
public abstract class NearbySpreadMixin {

    @Inject(method = "getPotentialStructureChunk", at = @At("RETURN"), cancellable = true)
    private void nearby$candidate(long seed, int regionX, int regionZ,
            CallbackInfoReturnable<ChunkPos> cir) {
        // Runs after vanilla has chosen a chunk and always replaces the result with what candidate
        // returns. The vanilla chunk is passed in, so candidate must hand it back to keep vanilla
        // placement for that region.
        cir.setReturnValue(NearbyStructures.candidate((RandomSpreadStructurePlacement) (Object) this,
                seed, regionX, regionZ, cir.getReturnValue()));
    }
}
