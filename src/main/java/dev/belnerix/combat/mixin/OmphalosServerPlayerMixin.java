/*
 * Gives OmphalosGuard a veto over a server player's death and over incoming hits, each checked
 * before the original method runs.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.OmphalosGuard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerPlayer.class, priority = 1100)
public abstract class OmphalosServerPlayerMixin {
    @Inject(method = "die", at = @At("HEAD"), cancellable = true)
    private void omphalos$die(DamageSource source, CallbackInfo ci) {
        // Cancelling at the head skips the whole of die, so none of its death handling runs.
        if (OmphalosGuard.blockDeath((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void omphalos$hurt(DamageSource source, float amount,
                               CallbackInfoReturnable<Boolean> ci) {
        if (OmphalosGuard.blockDamage((ServerPlayer) (Object) this, source, amount)) {
            // Returning false reports the hit as not taken and skips the rest of hurt, so none of
            // its damage handling runs.
            ci.setReturnValue(false);
        }
    }
}
