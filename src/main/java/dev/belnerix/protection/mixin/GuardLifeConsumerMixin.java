/*
 * Makes living-entity health checks follow GuardLife.accepted whenever it has a value. isAlive,
 * the isDeadOrDying calls in the listed methods and the getHealth reads in the listed methods use
 * the accepted health in place of the stored one. tickDeath is replaced by a repair while
 * GuardLife holds living authority, and death loot is skipped when SharedGuard.blockDeath says so.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class GuardLifeConsumerMixin {
    @Inject(method = "isAlive", at = @At("HEAD"), cancellable = true)
    private void guard$alive(CallbackInfoReturnable<Boolean> ci) {
        LivingEntity e = (LivingEntity) (Object) this;
        float h = GuardLife.accepted(e);
        // Only a finite value decides the result: for example, 5.0 gives true unless m_213877_
        // returns true, while 0.0 or -1.0 give false. NaN or an infinite value leave the normal
        // isAlive in place.
        if (Float.isFinite(h)) ci.setReturnValue(h > 0.0f && !e.m_213877_());
    }

    // A NaN accepted health means the guard has no value; the vanilla read is used then.
    @WrapOperation(method = {"baseTick", "hurt", "isImmobile", "aiStep"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;isDeadOrDying()Z"),
            require = 0)
    private boolean guard$dying(LivingEntity e, Operation<Boolean> original) {
        // require = 0 lets a listed method without this call be skipped instead of failing the
        // mixin. Unlike isAlive, an infinite value is compared here like any number, so positive
        // infinity counts as not dying.
        float h = GuardLife.accepted(e);
        return Float.isNaN(h) ? original.call(e) : h <= 0.0f;
    }

    @WrapOperation(method = {"heal", "actuallyHurt", "addAdditionalSaveData"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getHealth()F"),
            require = 0)
    private float guard$health(LivingEntity e, Operation<Float> original) {
        float h = GuardLife.accepted(e);
        // For example, an accepted 12.5 makes heal, actuallyHurt and the save data all see 12.5,
        // whatever the stored health is.
        return Float.isNaN(h) ? original.call(e) : h;
    }

    @Inject(method = "tickDeath", at = @At("HEAD"), cancellable = true)
    private void guard$deathTick(CallbackInfo ci) {
        LivingEntity e = (LivingEntity) (Object) this;
        // While the guard holds authority, the entity is repaired and none of the original
        // tickDeath body runs that tick; otherwise tickDeath runs unchanged.
        if (GuardLife.livingAuthority(e)) {
            GuardLife.repair(e);
            ci.cancel();
        }
    }

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void guard$loot(DamageSource s, CallbackInfo ci) {
        // A blocked death drops no loot at all.
        if (SharedGuard.blockDeath((LivingEntity) (Object) this)) ci.cancel();
    }
}
