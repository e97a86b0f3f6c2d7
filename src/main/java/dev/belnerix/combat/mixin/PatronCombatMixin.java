/*
 * Hooks living-entity damage, death and effect changes into the faith trackers. Each actuallyHurt
 * call is bracketed: the head hook asks PatronTrials for a hit record and pushes it, and the
 * return hook pops that record and hands it back, with FaithSweepTracker told before and after.
 * The death, effect-added and effect-removed hooks pass straight through to PatronTrials.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.faith.FaithSweepTracker;
import dev.belnerix.faith.PatronTrials;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class PatronCombatMixin {
	/**
	 * Holds one pending record per actuallyHurt call still running on this entity, so a nested
	 * call on the same entity pops its own record first. Optional.ofNullable lets a null beforeHit
	 * result be pushed, since ArrayDeque refuses null elements.
	 */
	@Unique
	private final Deque<Optional<PatronTrials.Hit>> faith$hits = new ArrayDeque<>();

	@Inject(method = "actuallyHurt", at = @At("HEAD"))
	private void faith$before(DamageSource source, float amount, CallbackInfo callback) {
		this.faith$hits.push(Optional.ofNullable(PatronTrials.beforeHit((LivingEntity) (Object) this, source)));
		FaithSweepTracker.beforeDamage((LivingEntity) (Object) this, source);
	}

	@Inject(method = "actuallyHurt", at = @At("RETURN"))
	private void faith$after(DamageSource source, float amount, CallbackInfo callback) {
		// Pops the record pushed by the matching head hook and unwraps an empty one back to null.
		PatronTrials.afterHit((LivingEntity) (Object) this, this.faith$hits.pop().orElse(null));
		FaithSweepTracker.afterDamage((LivingEntity) (Object) this, source);
	}

	@Inject(
		method = "die",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getKillCredit()Lnet/minecraft/world/entity/LivingEntity;")
	)
	private void faith$death(DamageSource source, CallbackInfo callback) {
		// Fires where die calls getKillCredit, just before that call.
		PatronTrials.killed((LivingEntity) (Object) this, source);
	}

	@Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("RETURN"))
	private void faith$strength(MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> result) {
		// Runs on return so PatronTrials gets addEffect's boolean result and can tell whether the
		// effect was applied.
		PatronTrials.strengthAdded((LivingEntity) (Object) this, effect, source, result.getReturnValue());
	}

	@Inject(method = "onEffectRemoved", at = @At("HEAD"))
	private void faith$removeStrength(MobEffectInstance effect, CallbackInfo callback) {
		PatronTrials.strengthRemoved((LivingEntity) (Object) this, effect);
	}
}
