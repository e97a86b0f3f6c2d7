/*
 * Vetoes a WorldGenRegion block write, m_6933_, at its start whenever TempleVegetation.blocks
 * rejects that state at that position.
 */
package dev.belnerix.worldgen.hebe.mixin;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class TempleVegetationMixin {
    @Inject(
        method = "m_6933_",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void imaginationkiller$protectTempleTrees(final BlockPos pos, final BlockState state, final int flags,
            final int recursion, final CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the compiler does not see the mixin class as a
        // WorldGenRegion.
        if (TempleVegetation.blocks((WorldGenRegion) (Object) this, pos, state)) {
            // Returns false and skips the write; flags and recursion play no part in the check.
            cir.setReturnValue(false);
        }
    }

}
