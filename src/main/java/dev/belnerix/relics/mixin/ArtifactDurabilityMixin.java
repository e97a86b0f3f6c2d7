/*
 * Makes an ItemStack report itself as not damageable whenever ArtifactDurability.protectedStack
 * accepts it, so callers checking damageability treat that stack as unbreakable.
 */
package dev.belnerix.relics.mixin;

import dev.belnerix.relics.ArtifactDurability;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ItemStack.class, remap = false)
public abstract class ArtifactDurabilityMixin {
    /**
     * Remapping is off, so both the readable and the SRG name are listed; cancelling at HEAD skips
     * the vanilla body once a value is set.
     */
    @Inject(method = {"isDamageableItem()Z", "m_41763_()Z"}, at = @At("HEAD"),
            cancellable = true)
    private void relics$unbreakable(CallbackInfoReturnable<Boolean> ci) {
        if (ArtifactDurability.protectedStack((ItemStack) (Object) this)) {
            ci.setReturnValue(false);
        }
    }
}
