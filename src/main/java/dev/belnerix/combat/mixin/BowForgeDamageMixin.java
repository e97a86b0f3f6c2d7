/*
 * Post-processes three Forge damage hooks and observes a fourth, so hurt and damage amounts pass
 * through the mod's combat systems after Forge's events have run. Critical hits go to
 * SwordWaveCombat and hurt amounts to BowCombatEvents. The damage amount runs through a fixed
 * chain of stages whose output replaces Forge's return value. When Forge lets a death proceed, the
 * Crown, affliction and bow-trial systems are told it was accepted.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.combat.BowTrialEvents;
import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.combat.SwordWaveCombat;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.crown.CrownCombat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.CriticalHitEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class BowForgeDamageMixin {

    /**
     * At RETURN the critical-hit event has already been posted, so SwordWaveCombat sees the final
     * outcome rather than the vanilla guess.
     */
    @Inject(method = "getCriticalHit", at = @At("RETURN"), remap = false)
    private static void imaginationkiller$observeFinalNativeCritical(Player player, Entity target, boolean vanillaCritical, float damageModifier, CallbackInfoReturnable<CriticalHitEvent> callback) {
        SwordWaveCombat.nativeCriticalResolved(player, target, callback.getReturnValue());
    }

    @Inject(method = "onLivingHurt", at = @At("RETURN"), cancellable = true, remap = false)
    private static void imaginationkiller$restoreAimedHurt(LivingEntity target,
                                                           DamageSource source,
                                                           float amount,
                                                           CallbackInfoReturnable<Float> callback) {
        // The value set here replaces whatever Forge's hurt listeners left, and it is the amount
        // LivingEntity carries into the rest of hurt.
        callback.setReturnValue(BowCombatEvents.afterHurtEvents(target, source, callback.getReturnValueF()));
    }

    @Inject(method = "onLivingDamage", at = @At("RETURN"), cancellable = true, remap = false)
    private static void imaginationkiller$restoreAimedDamage(LivingEntity target,
                                                             DamageSource source,
                                                             float amount,
                                                             CallbackInfoReturnable<Float> callback) {
        // When finalizers are deferred, none of the stages below run for this hit: the Forge
        // result goes straight to AresDamageHooks.afterDamage, which completes them.
        if (TrueDamageSettlement.deferFinalizers(target, source)) {
            TrueDamageSettlement.deferredFinalizers(target, source);
            callback.setReturnValue(AresDamageHooks.afterDamage(target, source, callback.getReturnValueF()));
            return;
        }
        // Each stage takes the previous stage's output, so order matters: true-damage settlement,
        // the Crown floor, bow, spear, Ares completion, and afterDamage last as in the deferred
        // branch.
        float settled = callback.getReturnValueF();
        settled = TrueDamageSettlement.afterEvents(target, source, settled);
        settled = CrownCombat.floor(target, source, settled);
        settled = BowCombatEvents.afterDamageEvents(target, source, settled);
        settled = SpearCombatEvents.afterDamageEvents(target, source, settled);
        settled = AresDamageHooks.completedEvents(target, source, settled);
        callback.setReturnValue(AresDamageHooks.afterDamage(target, source, settled));
    }

    @Inject(method = "onLivingDeath", at = @At("RETURN"), remap = false)
    private static void imaginationkiller$awakenAfterAcceptedDeath(LivingEntity target,
                                                                   DamageSource source,
                                                                   CallbackInfoReturnable<Boolean> callback) {
        // Forge's onLivingDeath returns true when the death event was cancelled, so these three
        // run only for deaths that go ahead.
        if (!callback.getReturnValueZ()) {
            CrownCombat.acceptedDeath(target, source);
            ExAfflictions.acceptedDeath(target);
            BowTrialEvents.afterDeathAccepted(target, source);
        }
    }
}
