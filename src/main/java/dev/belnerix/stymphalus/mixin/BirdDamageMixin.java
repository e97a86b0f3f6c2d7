/*
 * Mixes into LivingEntity so that enchantment protection against bird dive damage is cut to a
 * fifth. It also passes the damage value stored after Forge's onLivingDamage hook through
 * BirdDamage.finalDamage. Each entity keeps a stack with one flag per running magic-absorb call:
 * pushed on entry, read where protection is passed to CombatRules, and popped on return.
 */
package dev.belnerix.stymphalus.mixin;

import dev.belnerix.stymphalus.BirdDamage;

import java.util.ArrayDeque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Weakens enchantment protection against bird dives and applies the final bird damage rule. */
@Mixin(value = LivingEntity.class, priority = 500)
public abstract class BirdDamageMixin {
    /**
     * A stack rather than a single flag, so a nested call for another source reads its own entry
     * and the outer call's flag comes back when the nested call returns.
     */
    @Unique
    private final ArrayDeque<Boolean> stymphalus$magic = new ArrayDeque<>();

    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("HEAD"))
    private void stymphalus$begin(DamageSource source, float amount, CallbackInfoReturnable<Float> ci) {
        stymphalus$magic.push(source instanceof BirdDamage.DiveSource);
    }

    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("RETURN"))
    private void stymphalus$end(DamageSource source, float amount, CallbackInfoReturnable<Float> ci) {
        // Guarded so a return with nothing pushed does not make ArrayDeque.pop throw on an empty
        // deque.
        if (!stymphalus$magic.isEmpty()) stymphalus$magic.pop();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void stymphalus$clear(CallbackInfo ci) {
        // Cleared each tick so entries left by a call that exited without reaching RETURN do not
        // affect later damage.
        stymphalus$magic.clear();
    }

    @ModifyArg(method = "getDamageAfterMagicAbsorb",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/damagesource/CombatRules;getDamageAfterMagicAbsorb(FF)F"),
            index = 1)
    private float stymphalus$protection(float epf) {
        // Only the protection argument changes: a protection value of 20 becomes 4 for a dive, and
        // any other source keeps 20.
        return !stymphalus$magic.isEmpty() && stymphalus$magic.peek() ? epf * 0.2F : epf;
    }

    /**
     * Targets the first store after the onLivingDamage call into the second float local of
     * actuallyHurt, so the final rule sees the value Forge's hook returned.
     */
    @ModifyVariable(method = "actuallyHurt", at = @At(value = "STORE", ordinal = 0),
            ordinal = 1,
            slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F", remap = false)))
    private float stymphalus$reduction(float damage, DamageSource source, float incoming) {
        return BirdDamage.finalDamage((LivingEntity) (Object) this, source, damage);
    }
}
