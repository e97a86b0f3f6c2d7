/*
 * Stops each living entity's travel call at its start while BullAfflictions reports the entity
 * stunned, first passing a Vec3 constant to the entity's m_20256_ and then cancelling.
 */
package dev.belnerix.bulls.mixin;

import dev.belnerix.bulls.BullAfflictions;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Universal: the stun lockout freezes all living movement. */
@Mixin(LivingEntity.class)
public abstract class BullMotionMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void bull$stun(Vec3 input, CallbackInfo ci) {
        LivingEntity e = (LivingEntity) (Object) this;
        if (BullAfflictions.stunned(e)) {
            e.m_20256_(Vec3.f_82478_);
            // Cancelling at HEAD skips all of travel; the stun check repeats on every call.
            ci.cancel();
        }
    }
}
