/*
 * Lets TwinsRevenge.lethal rewrite the damage a living entity takes in actuallyHurt, after Forge's
 * onLivingDamage hook has run. On entry the entity's m_6103_ value is pushed onto a per-entity
 * stack; the resolver reads the top of that stack and the return hook pops it, so nested
 * actuallyHurt calls each see the value from their own entry.
 */
package dev.belnerix.twins.mixin;

import dev.belnerix.twins.TwinsRevenge;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingEntity.class, priority = 700)
public abstract class TwinsLethalMixin {
    /**
     * A stack rather than a single field, so a nested call does not overwrite the outer call's
     * value; each push at HEAD pairs with one pop at RETURN.
     */
    @Unique private final Deque<Float> twins$absorption = new ArrayDeque<>();

    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void begin(DamageSource s, float amount, CallbackInfo ci) {
        twins$absorption.push(((LivingEntity)(Object)this).m_6103_());
    }

    /**
     * The slice starts at the onLivingDamage call, so the first store to the second float local
     * after it is the damage that hook returned; the value returned here replaces it.
     */
    @ModifyVariable(method = "actuallyHurt", ordinal = 1, at = @At(value = "STORE", ordinal = 0),
            slice = @Slice(from = @At(value = "INVOKE", remap = false,
                    target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(" +
                            "Lnet/minecraft/world/entity/LivingEntity;" +
                            "Lnet/minecraft/world/damagesource/DamageSource;F)F")))
    private float resolve(float amount, DamageSource source, float incoming) {
        // peek() reads the value pushed by the begin hook of this same call.
        return TwinsRevenge.lethal((LivingEntity)(Object)this, source, amount, twins$absorption.peek());
    }

    @Inject(method = "actuallyHurt", at = @At("RETURN"))
    private void end(DamageSource s, float amount, CallbackInfo ci) { twins$absorption.pop(); }
}
