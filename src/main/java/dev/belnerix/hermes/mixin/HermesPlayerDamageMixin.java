/*
 * Repeats the LivingEntity damage hooks on Player's own actuallyHurt, which overrides the
 * LivingEntity version. Player hits therefore also go through HermesDamage.begin, settle and end,
 * in that order. The settled amount replaces the local that is written after Forge's
 * onLivingDamage hook.
 */
package dev.belnerix.hermes.mixin;

import dev.belnerix.hermes.HermesDamage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, priority = 1200)
public abstract class HermesPlayerDamageMixin {
   @Inject(method = "actuallyHurt", at = @At("HEAD"))
   private void hermes$begin(DamageSource source, float amount, CallbackInfo callback) {
      HermesDamage.begin((Player)(Object)this, source);
   }

   /**
    * Same target as the living-entity hook: ordinal 1 picks the second float local, and the slice
    * limits the match to its first store after onLivingDamage.
    */
   @ModifyVariable(method = "actuallyHurt", at = @At(value = "STORE", ordinal = 0), ordinal = 1, slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F", remap = false)))
   private float hermes$half(float amount, DamageSource source, float incoming) {
      return HermesDamage.settle((Player)(Object)this, source, amount);
   }

   @Inject(method = "actuallyHurt", at = @At("RETURN"))
   private void hermes$end(DamageSource source, float amount, CallbackInfo callback) {
      HermesDamage.end((Player)(Object)this, source);
   }
}
