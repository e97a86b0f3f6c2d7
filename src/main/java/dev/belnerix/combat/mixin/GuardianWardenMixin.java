/*
 * Blocks Warden targeting through two methods: the target-selection check and the anger increase,
 * each gated by GuardianStealth.hidden.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.GuardianStealth;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Wardens from targeting entities hidden by Guardian stealth. An anger
 * increase at a hidden entity is cancelled and its existing anger cleared.
 */
@Mixin(Warden.class)
public abstract class GuardianWardenMixin {
    @Inject(method = "canTargetEntity", at = @At("HEAD"), cancellable = true)
    private void guardian$select(Entity target, CallbackInfoReturnable<Boolean> callback) {
        if (GuardianStealth.hidden(target)) {
            // Returning false cancels canTargetEntity before any of its own checks run.
            callback.setReturnValue(false);
        }
    }

    /**
     * The descriptor picks the overload taking an entity, an int and a boolean.
     */
    @Inject(method = "increaseAngerAt(Lnet/minecraft/world/entity/Entity;IZ)V", at = @At("HEAD"), cancellable = true)
    private void guardian$anger(Entity target, int amount, boolean playListeningSound,
            CallbackInfo callback) {
        // For a hidden target, m_219428_ is called with that entity and the increase is cancelled,
        // so the amount is never added.
        if (GuardianStealth.hidden(target)) {
            ((Warden) (Object) this).m_219428_(target);
            callback.cancel();
        }
    }
}
