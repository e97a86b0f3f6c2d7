/*
 * Replaces the source built for a player's melee attack with ModDamageSources.ares whenever
 * AresSystem.held finds a gauntlet for that player. The gauntlet's divine() value is passed along.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.ares.AresSystem;
import dev.belnerix.combat.ModDamageSources;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DamageSources.class)
public abstract class AresDamageSourcesMixin {
    @Inject(method = "playerAttack", at = @At("HEAD"), cancellable = true)
    private void ares$meleeSource(Player player, CallbackInfoReturnable<DamageSource> ci) {
        // A null result leaves the vanilla playerAttack source untouched.
        AresGauntletItem item = AresSystem.held(player);
        if (item != null) ci.setReturnValue(ModDamageSources.ares(player, item.divine()));
    }
}
