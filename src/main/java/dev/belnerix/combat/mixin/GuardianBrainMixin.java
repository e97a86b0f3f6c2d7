/*
 * Stops a Brain from storing three memory types when the stored value is an entity hidden by
 * Guardian stealth. Both the plain setter and the expiring setter are intercepted. When the check
 * matches, the memory type is passed to m_21936_ and the original write is cancelled, so the
 * hidden entity is never stored.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.GuardianStealth;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Brain.class)
public abstract class GuardianBrainMixin {
    @Inject(method = "setMemory(Lnet/minecraft/world/entity/ai/memory/MemoryModuleType;Ljava/util/Optional;)V", at = @At("HEAD"), cancellable = true)
    private <U> void guardian$remember(MemoryModuleType<U> type, Optional<? extends U> value, CallbackInfo callback) {
        // Only the f_26372_, f_217782_ and f_26382_ types are checked. An empty Optional becomes
        // null, fails the instanceof test, and lets the setter run.
        if ((type == MemoryModuleType.f_26372_
                || type == MemoryModuleType.f_217782_
                || type == MemoryModuleType.f_26382_)
                && value.orElse(null) instanceof Entity target
                && GuardianStealth.hidden(target)) {
            ((Brain<?>) (Object) this).m_21936_(type);
            // Cancelling after m_21936_ means the value passed in is never written into the brain.
            callback.cancel();
        }
    }

    @Inject(method = "setMemoryWithExpiry", at = @At("HEAD"), cancellable = true)
    private <U> void guardian$rememberTimed(MemoryModuleType<U> type, U value, long timeToLive,
            CallbackInfo callback) {
        // The value is not wrapped here, so a null value fails instanceof and the setter runs
        // unchanged.
        if ((type == MemoryModuleType.f_26372_
                || type == MemoryModuleType.f_217782_
                || type == MemoryModuleType.f_26382_)
                && value instanceof Entity target
                && GuardianStealth.hidden(target)) {
            ((Brain<?>) (Object) this).m_21936_(type);
            callback.cancel();
        }
    }
}
