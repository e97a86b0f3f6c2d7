/*
 * Brackets each Player.attack call so SpearCombatEvents and SwordWaveCombat know a direct swing is
 * under way. Both get begin calls at the head, and SwordWaveCombat also receives the target. Both
 * get end calls at each return.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.combat.SwordWaveCombat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets a direct melee swing.
 */
@Mixin(Player.class)
public abstract class PlayerSpearAttackMixin {
	@Inject(method = "attack", at = @At("HEAD"))
	private void imaginationkiller$beginSpearSwing(Entity target, CallbackInfo callback) {
		SpearCombatEvents.beginAttack((Player) (Object) this);
		SwordWaveCombat.beginAttack((Player) (Object) this, target);
	}

	@Inject(method = "attack", at = @At("RETURN"))
	private void imaginationkiller$endSpearSwing(Entity target, CallbackInfo callback) {
		// Reached at every return from attack, including early ones. The end calls follow the same
		// order as the begin calls.
		SpearCombatEvents.endAttack((Player) (Object) this);
		SwordWaveCombat.endAttack((Player) (Object) this);
	}
}
