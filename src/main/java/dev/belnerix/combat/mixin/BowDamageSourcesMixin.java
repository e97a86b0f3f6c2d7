/*
 * Lets BowCombatEvents supply its own ArtemisArrowDamageSource for arrow damage. The check runs
 * before vanilla builds its usual source for the arrow and its owner.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.BowCombatEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DamageSources.class)
public abstract class BowDamageSourcesMixin {
    @Inject(method = "arrow", at = @At("HEAD"), cancellable = true)
    private void imaginationkiller$artemisArrow(AbstractArrow arrow, Entity owner, CallbackInfoReturnable<DamageSource> callback) {
        ArtemisArrowDamageSource source = BowCombatEvents.createArrowSource(arrow, owner);
        // A null from createArrowSource leaves the callback untouched. Vanilla DamageSources.arrow
        // then runs as usual and builds the result.
        if (source != null) callback.setReturnValue(source);
    }
}
