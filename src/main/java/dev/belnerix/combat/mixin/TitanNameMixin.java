/*
 * Passes each ItemStack's hover name through TitanTooltip.name after vanilla has built it; that
 * helper gets the original component, and whatever it returns becomes the name every getHoverName
 * caller sees.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.titan.TitanTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class TitanNameMixin {
    @Inject(method = "getHoverName", at = @At("RETURN"), cancellable = true)
    private void titan$name(CallbackInfoReturnable<Component> ci) {
        ci.setReturnValue(TitanTooltip.name((ItemStack)(Object)this, ci.getReturnValue()));
    }
}
