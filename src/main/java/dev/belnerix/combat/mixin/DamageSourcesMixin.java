/*
 * Swaps the damage source that DamageSources.playerAttack would build. A sword wave source takes
 * priority, then a spear source, and otherwise the method runs as normal. Setting a return value
 * on the cancellable callback ends playerAttack before its own body runs.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.CombatEvents;
import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.combat.SwordWaveCombat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the player attack damage source with the sword wave or spear source when one applies. */
@Mixin(DamageSources.class)
public abstract class DamageSourcesMixin {
    @Inject(method = "playerAttack", at = @At("HEAD"), cancellable = true)
    private void imaginationkiller$trueMelee(Player attacker, CallbackInfoReturnable<DamageSource> callback) {
        // The return keeps a player who passes isHolding from also getting a spear source, even if
        // one would apply.
        if (CombatEvents.isHolding(attacker)) {
            callback.setReturnValue(SwordWaveCombat.createDamageSource(attacker));
            return;
        }

        SpearDamageSource spear = SpearCombatEvents.createDamageSource(attacker);
        // A null spear source leaves the callback untouched, so the normal player attack source is
        // built.
        if (spear != null) {
            callback.setReturnValue(spear);
        }
    }
}
