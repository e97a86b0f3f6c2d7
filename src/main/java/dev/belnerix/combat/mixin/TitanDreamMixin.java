/*
 * Routes every LivingEntity.setHealth call through TitanDream.health with the requested value
 * first; when that returns true, the vanilla write is skipped and this call leaves the entity's
 * stored health untouched.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.titan.TitanDream;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class TitanDreamMixin {
    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void titan$dream(float value, CallbackInfo ci) {
        if (TitanDream.health((LivingEntity)(Object)this, value)) ci.cancel();
    }
}
