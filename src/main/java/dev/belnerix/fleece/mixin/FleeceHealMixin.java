package dev.belnerix.fleece.mixin;

import dev.belnerix.fleece.FleeceHealing;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LivingEntity.class)
public abstract class FleeceHealMixin {
    /**
     * The health write of an ordinary heal goes through FleeceHealing.normalWrite, which enhances
     * it by the bound Fleece's reserve and returns the overhealing to that reserve.
     */
    @Redirect(method = "heal", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"))
    private void fleece$normalWrite(LivingEntity entity, float requestedHealth) {
        FleeceHealing.normalWrite(entity, requestedHealth);
    }
}
