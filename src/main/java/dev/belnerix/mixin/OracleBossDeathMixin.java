/*
 * Hooks Forge's living-death event dispatch so that boss oracle progress is updated only once a
 * death goes through without being canceled.
 */
package dev.belnerix.mixin;

import dev.belnerix.oracle.BossOracleProgress;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class OracleBossDeathMixin {
    /**
     * Injecting at RETURN means the event's outcome can be read from the returned value.
     */
    @Inject(method = "onLivingDeath", at = @At("RETURN"), remap = false)
    private static void oracle$acceptedBossDeath(LivingEntity entity, DamageSource source,
            CallbackInfoReturnable<Boolean> cir) {
        // Forge returns true when a listener canceled the death, so progress is recorded only on
        // false.
        if (!cir.getReturnValueZ()) {
            BossOracleProgress.afterDeathAccepted(entity, source);
        }
    }
}
