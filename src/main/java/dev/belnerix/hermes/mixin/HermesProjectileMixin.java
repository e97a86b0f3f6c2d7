/*
 * Passes each Projectile and its owner argument to HermesDamage.launch after setOwner returns, so
 * the owner is already set when launch runs.
 */
package dev.belnerix.hermes.mixin;

import dev.belnerix.hermes.HermesDamage;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Projectile.class})
public abstract class HermesProjectileMixin {
   @Inject(method = "setOwner", at = @At("RETURN"))
   private void hermes$launched(Entity owner, CallbackInfo callback) {
      HermesDamage.launch((Projectile)(Object)this, owner);
   }
}
