/*
 * Passes each Projectile to LootContributions.captureProjectile immediately after setOwner
 * completes, so the capture runs against the owner just assigned.
 */
package dev.belnerix.relics.mixin;

import dev.belnerix.relics.LootContributions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures the projectile's origin whenever its owner is set. */
@Mixin(value = Projectile.class, remap = false)
public abstract class ProjectileOriginMixin {
    /**
     * RETURN placement means the owner is already stored; both names are listed because remapping
     * is off.
     */
    @Inject(method = { "setOwner(Lnet/minecraft/world/entity/Entity;)V",
            "m_5602_(Lnet/minecraft/world/entity/Entity;)V" }, at = @At("RETURN"))
    private void relics$owner(Entity owner, CallbackInfo ci) {
        // Only the projectile is passed; the owner argument itself goes unused here.
        LootContributions.captureProjectile((Projectile) (Object) this);
    }
}
