/*
 * Ties item entities into CastalianSpringOfferingHandler at two points. Its tick runs at the end
 * of each item entity tick, and its protectedFromMerge check can block tryToMerge.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.castalia.CastalianSpringOfferingHandler;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the Castalian spring offering lifecycle on each item entity tick and
 * keeps protected offerings from merging.
 */
@Mixin(ItemEntity.class)
public abstract class CastalianSpringEmeraldMixin {
    /**
     * TAIL places the call before the final return of tick, so any tick that returns earlier skips
     * the offering handler.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void imaginationkiller$springOffering(CallbackInfo ci) {
        CastalianSpringOfferingHandler.tick((ItemEntity) (Object) this);
    }

    @Inject(method = "tryToMerge", at = @At("HEAD"), cancellable = true)
    private void imaginationkiller$preserveThrow(ItemEntity other, CallbackInfo ci) {
        // Either entity being protected stops the merge. This check sits beside
        // ArtifactItemMergeMixin's head check on the same method, and either one cancelling is
        // enough.
        if (CastalianSpringOfferingHandler.protectedFromMerge((ItemEntity) (Object) this)
                || CastalianSpringOfferingHandler.protectedFromMerge(other)) ci.cancel();
    }
}
