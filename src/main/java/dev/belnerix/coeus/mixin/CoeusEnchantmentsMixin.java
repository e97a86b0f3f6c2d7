/*
 * Makes an item stack report an empty enchantment tag list whenever CoeusEnchantments.blocked
 * accepts it, by cancelling getEnchantmentTags before its body runs.
 */
package dev.belnerix.coeus.mixin;

import dev.belnerix.coeus.CoeusEnchantments;

import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class CoeusEnchantmentsMixin {
    @Inject(method = "getEnchantmentTags", at = @At("HEAD"), cancellable = true)
    private void coeus$forget(CallbackInfoReturnable<ListTag> ci) {
        // A fresh empty ListTag is handed back in place of the stack's own list, which this code
        // never modifies.
        if (CoeusEnchantments.blocked((ItemStack)(Object)this)) ci.setReturnValue(new ListTag());
    }
}
