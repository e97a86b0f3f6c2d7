/*
 * A head injection into MobEffect's instant-effect method cancels the whole call when the target
 * is a KyknosFighter or TalosEntity and m_19483_ gives HARMFUL, so none of that effect's body runs
 * for them.
 */
package dev.belnerix.kyknoscombat.mixin;

import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.talos.TalosEntity;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Harmful instantaneous effects do nothing to Kyknos or Talos; all other
 * effects and targets are left untouched.
 */
@Mixin(value = MobEffect.class, remap = false)
public abstract class HarmfulInstantMixin {
    /**
     * With remap off, both method names are listed so either naming matches, and require = 1 makes
     * a total miss an error.
     */
    @Inject(method = {"applyInstantenousEffect", "m_19461_"}, at = @At("HEAD"),
        cancellable = true, require = 1)
    private void kyknos$instant(Entity direct, Entity owner,
                                LivingEntity target, int amplifier, double potency,
                                CallbackInfo ci) {
        if ((target instanceof KyknosFighter || target instanceof TalosEntity)
                && ((MobEffect) (Object) this).m_19483_() == MobEffectCategory.HARMFUL) {
            ci.cancel();
        }
    }
}
