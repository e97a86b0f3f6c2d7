/*
 * Stops a Mob from taking a target that Guardian stealth hides.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.GuardianStealth;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class GuardianTargetMixin {
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void guardian$target(LivingEntity target, CallbackInfo callback) {
        // Instead of storing the target, m_6710_ is called with null on this mob, then the
        // original call is cancelled.
        if (GuardianStealth.hidden(target)) {
            ((Mob) (Object) this).m_6710_(null);
            callback.cancel();
        }
    }
}
