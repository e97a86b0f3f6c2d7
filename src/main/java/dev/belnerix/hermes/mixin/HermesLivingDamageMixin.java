/*
 * Hooks LivingEntity.actuallyHurt so that HermesDamage sees each hit in three calls on the same
 * entity and source. begin runs at the head, settle runs on the damage amount after Forge's
 * onLivingDamage hook, and end runs at each return. The value settle returns is stored back into
 * the local, so it becomes the amount the rest of the method uses.
 */
package dev.belnerix.hermes.mixin;

import dev.belnerix.hermes.HermesDamage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingEntity.class, priority = 1200)
public abstract class HermesLivingDamageMixin {
   @Inject(method = "actuallyHurt", at = @At("HEAD"))
   private void hermes$begin(DamageSource source, float amount, CallbackInfo callback) {
      HermesDamage.begin((LivingEntity)(Object)this, source);
   }

   /**
    * Targets the first store into the second float local after onLivingDamage; source and incoming
    * are captured method arguments.
    */
   @ModifyVariable(method = "actuallyHurt", at = @At(value = "STORE", ordinal = 0), ordinal = 1, slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F", remap = false)))
   private float hermes$half(float amount, DamageSource source, float incoming) {
      return HermesDamage.settle((LivingEntity)(Object)this, source, amount);
   }

   @Inject(method = "actuallyHurt", at = @At("RETURN"))
   private void hermes$end(DamageSource source, float amount, CallbackInfo callback) {
      HermesDamage.end((LivingEntity)(Object)this, source);
   }
}
