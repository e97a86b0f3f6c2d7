/*
 * Gives a structure a second chance when its own search for a generation point comes up empty.
 */
package dev.belnerix.worldgen.nearby.mixin;

import dev.belnerix.worldgen.nearby.NearbyStructures;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When a structure finds no generation point, asks {@link NearbyStructures} for
 * a fallback and uses it if one is given.
 */
@Mixin(Structure.class)
public abstract class NearbyStartMixin {

    @Inject(method = "findValidGenerationPoint", at = @At("RETURN"), cancellable = true)
    private void nearby$fallback(Structure.GenerationContext context,
            CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        // Only an empty vanilla result triggers the fallback, so a point the structure found
        // itself is never replaced.
        if (cir.getReturnValue().isEmpty()) {
            Optional<Structure.GenerationStub> result =
                    NearbyStructures.fallback((Structure) (Object) this, context);
            // An empty fallback leaves the original empty result, so the structure still does not
            // generate here.
            if (result.isPresent()) {
                cir.setReturnValue(result);
            }
        }
    }
}
