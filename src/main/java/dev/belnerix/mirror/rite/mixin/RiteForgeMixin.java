/*
 * Injects into Forge's static hook class for two jobs: to record that the class has loaded, and to
 * rewrite the damage amount that onLivingHurt returns. That returned float is fed through a fixed
 * chain of settlement steps, and the chain's final value replaces the hook's result.
 */
package dev.belnerix.mirror.rite.mixin;

import dev.belnerix.colchis.BattleSettlement;
import dev.belnerix.colchis.TeethHooks;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.mirror.rite.RiteOutput;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// The rite output is applied first, then passed through the other damage settlements in turn.
@Mixin(value = ForgeHooks.class, remap = false, priority = 800)
public abstract class RiteForgeMixin {
    @Inject(method = "<clinit>", at = @At("RETURN"))
    private static void rite$installed(CallbackInfo ci) {
        // Runs when ForgeHooks finishes static initialisation, so RiteOutput.installed becomes
        // true only once this mixin has been applied to that class.
        RiteOutput.installed = true;
    }

    @Inject(method = "onLivingHurt", at = @At("RETURN"), cancellable = true)
    private static void rite$output(LivingEntity target, DamageSource source, float incoming,
                                    CallbackInfoReturnable<Float> ci) {
        // BattleSettlement receives both the amount Forge was given and the rite-adjusted result.
        // Each later step sees only the previous step's output, so changing the nesting changes
        // the final damage.
        ci.setReturnValue(TeethHooks.afterHurt(target, source,
                TrueDamageSettlement.afterHurt(target, source,
                        BattleSettlement.afterHurt(target, source, incoming,
                                RiteOutput.apply(source, ci.getReturnValue())))));
    }
}
