/*
 * Makes the chunk test of a structure placement also accept any chunk that the nearby logic
 * reserves for that placement.
 */
package dev.belnerix.worldgen.nearby.mixin;

import dev.belnerix.worldgen.nearby.NearbyStructures;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Treats chunks reserved by {@link NearbyStructures} as structure chunks of the
 * placement.
 */
@Mixin(StructurePlacement.class)
public abstract class NearbyPlacementMixin {

    /**
     * Runs before the vanilla check. Setting the return value cancels that check and reports a
     * structure chunk, while an unreserved chunk falls through to the vanilla result, so this can
     * add chunks but never remove them.
     */
    @Inject(method = "isStructureChunk", at = @At("HEAD"), cancellable = true)
    private void nearby$reserved(ChunkGeneratorStructureState state, int chunkX, int chunkZ,
            CallbackInfoReturnable<Boolean> cir) {
        if (NearbyStructures.reserved((StructurePlacement) (Object) this, state, chunkX, chunkZ)) {
            cir.setReturnValue(true);
        }
    }
}
