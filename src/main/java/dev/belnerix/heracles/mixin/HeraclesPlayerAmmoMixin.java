/*
 * Lets HeraclesAmmo choose which ammunition stack a player's weapon uses, overriding the vanilla
 * result.
 */
package dev.belnerix.heracles.mixin;

import dev.belnerix.heracles.HeraclesAmmo;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class HeraclesPlayerAmmoMixin {
    /**
     * Injects at RETURN, so vanilla's pick is already available, and must be cancellable for
     * setReturnValue to work.
     */
    @Inject(method = "getProjectile", at = @At("RETURN"), cancellable = true)
    private void heracles$available(ItemStack weapon, CallbackInfoReturnable<ItemStack> ret) {
        // The select result always replaces the return value, even when it is the vanilla stack
        // unchanged.
        ret.setReturnValue(HeraclesAmmo.select((Player) (Object) this, weapon, ret.getReturnValue()));
    }
}
