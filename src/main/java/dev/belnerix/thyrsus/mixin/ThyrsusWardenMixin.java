/*
 * For wardens that ThyrsusControl.valid accepts, the target the warden is angry at and its anger
 * level come from the forced target instead of the warden's own anger tracking; other wardens keep
 * their normal results.
 */
package dev.belnerix.thyrsus.mixin;

import dev.belnerix.thyrsus.ThyrsusControl;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.warden.AngerLevel;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value={Warden.class})
public abstract class ThyrsusWardenMixin {
   @Inject(method={"getEntityAngryAt"}, at={@At(value="HEAD")}, cancellable=true)
   private void thyrsus$angerTarget(CallbackInfoReturnable<Optional<LivingEntity>> cir) {
      Warden warden = (Warden)(Object)this;
      if (!ThyrsusControl.valid(warden)) {
         return;
      }
      // With no forced target this returns an empty Optional, so a controlled warden reports no
      // anger target rather than falling back to its own.
      cir.setReturnValue(Optional.ofNullable(ThyrsusControl.forced(warden)));
   }

   @Inject(method={"getAngerLevel"}, at={@At(value="HEAD")}, cancellable=true)
   private void thyrsus$angerLevel(CallbackInfoReturnable<AngerLevel> cir) {
      Warden warden = (Warden)(Object)this;
      if (!ThyrsusControl.valid(warden)) {
         return;
      }
      // Any forced target means ANGRY and none means CALM; there is no intermediate level.
      cir.setReturnValue(ThyrsusControl.forced(warden) == null ? AngerLevel.CALM : AngerLevel.ANGRY);
   }
}
