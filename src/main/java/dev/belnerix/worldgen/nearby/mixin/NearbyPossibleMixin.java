/*
 * Lets a structure set pass the biome check when any of its structures is one the nearby logic
 * claims.
 */
package dev.belnerix.worldgen.nearby.mixin;

import dev.belnerix.worldgen.nearby.NearbyStructures;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports a structure set as having suitable biomes whenever it contains one of
 * our structures, skipping the vanilla biome check for it.
 */
@Mixin(ChunkGeneratorStructureState.class)
public abstract class NearbyPossibleMixin {

    @Inject(method = "hasBiomesForStructureSet", at = @At("HEAD"), cancellable = true)
    private static void nearby$possible(StructureSet set, BiomeSource source,
            CallbackInfoReturnable<Boolean> cir) {
        // Each entry's holder is unwrapped to its registry key, and the key's location decides
        // membership; a holder without a key counts as not ours.
        boolean ours = set.f_210003_().stream().anyMatch(e ->
                e.f_210026_().m_203543_()
                        .map(key -> NearbyStructures.ours(key.m_135782_())).orElse(false));
        // Otherwise the vanilla biome check runs unchanged.
        if (ours) {
            cir.setReturnValue(true);
        }
    }
}
