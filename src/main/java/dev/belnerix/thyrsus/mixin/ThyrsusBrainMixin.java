/*
 * Lets each mob brain know its owning mob, so that brain ticks and targeting memories follow
 * ThyrsusControl. The owner is set through ThyrsusBrainAccess or at the start of each tick, and
 * memory writes before either are not changed.
 */
package dev.belnerix.thyrsus.mixin;

import dev.belnerix.thyrsus.ThyrsusBrainAccess;
import dev.belnerix.thyrsus.ThyrsusControl;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value={Brain.class})
public abstract class ThyrsusBrainMixin
implements ThyrsusBrainAccess {
   @Unique
   private Mob thyrsus$owner;

   @Override
   public void thyrsus$owner(Mob owner) {
      this.thyrsus$owner = owner;
   }

   @Inject(method={"tick"}, at={@At(value="HEAD")}, cancellable=true)
   private void thyrsus$bind(ServerLevel level, LivingEntity body, CallbackInfo ci) {
      if (!(body instanceof Mob)) {
         return;
      }
      Mob mob = (Mob)body;
      this.thyrsus$owner = mob;
      // Cancelling at the head skips the whole brain tick while stasis holds.
      if (ThyrsusControl.stasis(mob)) {
         ci.cancel();
      }
   }

   // Replaces writes to the targeting memories with the forced target of a controlled mob.
   @Inject(method={"setMemoryInternal"}, at={@At(value="HEAD")}, cancellable=true)
   private void thyrsus$memory(MemoryModuleType<?> type, Optional<? extends ExpirableValue<?>> value, CallbackInfo ci) {
      if (this.thyrsus$owner == null || !ThyrsusControl.raw(this.thyrsus$owner)) {
         return;
      }
      // Only four targeting memory types are rewritten; all others pass through.
      if (type != MemoryModuleType.f_26372_ && type != MemoryModuleType.f_26334_ && type != MemoryModuleType.f_217782_ && type != MemoryModuleType.f_26382_) {
         return;
      }
      if (!ThyrsusControl.valid(this.thyrsus$owner)) {
         return;
      }
      LivingEntity target = ThyrsusControl.forced(this.thyrsus$owner);
      // The first type receives the forced target, the second receives that target's m_20148_
      // value, and the other two are always cleared; with no forced target, both of the first two
      // are cleared too.
      Object desired = type == MemoryModuleType.f_26372_ ? target : (type == MemoryModuleType.f_26334_ && target != null ? target.m_20148_() : null);
      Object current = value.map(ExpirableValue::m_26319_).orElse(null);
      // A write that already carries the desired value passes through, which also lets
      // thyrsus$write below complete if it re-enters this hook.
      if (Objects.equals(current, desired)) {
         return;
      }
      ci.cancel();
      this.thyrsus$write(type, desired);
   }

   @Unique
   private void thyrsus$write(MemoryModuleType type, Object value) {
      // A null value erases the memory rather than storing it.
      if (value == null) {
         ((Brain)(Object)this).m_21936_(type);
         return;
      }
      ((Brain)(Object)this).m_21879_(type, value);
   }
}
