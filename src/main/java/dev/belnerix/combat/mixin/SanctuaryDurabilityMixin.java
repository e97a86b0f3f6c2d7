/*
 * Counts hurtEnemy calls in progress on this stack and lets StatueSanctuary veto durability loss
 * in hurt. Each veto is told whether the loss comes while a hurtEnemy call is running.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.statue.StatueSanctuary;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the statue sanctuary cancel durability loss, telling it whether the
 * loss happens during a melee hit.
 */
@Mixin(ItemStack.class)
public abstract class SanctuaryDurabilityMixin {
	/**
	 * A counter instead of a boolean keeps nested calls right: two nested hurtEnemy calls give 2,
	 * and after one returns the count is 1, still melee.
	 */
	@Unique private int sanctuary$meleeDepth;

	@Inject(method = "hurtEnemy", at = @At("HEAD"))
	private void sanctuary$meleeStart(LivingEntity target, Player owner, CallbackInfo ci) {
		this.sanctuary$meleeDepth++;
	}

	@Inject(method = "hurtEnemy", at = @At("RETURN"))
	private void sanctuary$meleeEnd(LivingEntity target, Player owner, CallbackInfo ci) {
		this.sanctuary$meleeDepth--;
	}

	@Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
	private void sanctuary$durability(int amount, RandomSource random, ServerPlayer owner,
			CallbackInfoReturnable<Boolean> cir) {
		// Only positive amounts are checked; zero or negative amounts go to the original method
		// unchanged. Setting false at the head skips the rest of hurt, so this call removes no
		// durability.
		if (amount > 0 && StatueSanctuary.protectDurability(
				owner, (ItemStack) (Object) this, this.sanctuary$meleeDepth > 0)) {
			cir.setReturnValue(false);
		}
	}
}
