/*
 * Puts a server-side ballistics step in front of the arrow tick and exposes three protected
 * AbstractArrow methods through ArtemisBallisticAccess. This lets ArtemisBallistics run the hit
 * check, post-hurt effects and ground sound itself. Arrows that ArtemisBallistics.visual flags can
 * neither find nor damage entities.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ArtemisBallisticAccess;
import dev.belnerix.combat.ArtemisBallistics;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractArrow.class, priority = 1100)
public abstract class ArtemisBallisticsMixin implements ArtemisBallisticAccess {

    /**
     * Invokers are bridged to the target's own methods when the mixin is applied, so these
     * abstract declarations need no body.
     */
    @Override
    @Invoker("canHitEntity")
    public abstract boolean belnerix$canHit(Entity target);

    @Override
    @Invoker("doPostHurtEffects")
    public abstract void belnerix$postHurt(LivingEntity target);

    @Override
    @Invoker("getHitGroundSoundEvent")
    public abstract SoundEvent belnerix$hitSound();

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void belnerix$ballistics(CallbackInfo ci) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // The custom step runs only when m_9236_().f_46443_ is false, and a true result from step
        // cancels the whole vanilla tick for that arrow.
        if (!arrow.m_9236_().f_46443_ && ArtemisBallistics.step(arrow)) ci.cancel();
    }

    @Inject(method = "findHitEntity", at = @At("HEAD"), cancellable = true)
    private void belnerix$visualOnly(Vec3 from, Vec3 to,
                                           CallbackInfoReturnable<EntityHitResult> ci) {
        // Returning null means the caller sees no entity along the segment.
        if (ArtemisBallistics.visual((AbstractArrow) (Object) this)) ci.setReturnValue(null);
    }

    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void belnerix$noProjectileDamage(EntityHitResult hit, CallbackInfo ci) {
        // This second guard means a visual arrow still applies no damage if an entity hit reaches
        // onHitEntity by some other path.
        if (ArtemisBallistics.visual((AbstractArrow) (Object) this)) ci.cancel();
    }
}
