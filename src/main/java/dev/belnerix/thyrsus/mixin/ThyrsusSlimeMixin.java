/*
 * After a slime processes a push from another entity, a controlled slime calls its m_33637_ on its
 * forced target whenever it touches that target and m_7483_ is true.
 */
package dev.belnerix.thyrsus.mixin;

import dev.belnerix.thyrsus.ThyrsusControl;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Slime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value={Slime.class})
public abstract class ThyrsusSlimeMixin {
   @Shadow
   protected abstract boolean m_7483_();

   @Shadow
   protected abstract void m_33637_(LivingEntity target);

   @Inject(method={"push(Lnet/minecraft/world/entity/Entity;)V"}, at={@At(value="TAIL")})
   private void thyrsus$contact(Entity other, CallbackInfo ci) {
      Slime slime = (Slime)(Object)this;
      if (!(other instanceof LivingEntity)) {
         return;
      }
      LivingEntity target = (LivingEntity)other;
      // Iron golems are skipped even when they are the forced target.
      if (other instanceof IronGolem) {
         return;
      }
      // The identity check means only the exact forced entity qualifies; a null forced target
      // never matches, because other is never null here.
      if (!ThyrsusControl.valid(slime) || !(ThyrsusControl.forced(slime) == target) || !this.m_7483_()) {
         return;
      }
      this.m_33637_(target);
   }
}
