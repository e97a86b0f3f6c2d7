/*
 * Injects at the head of Player.attack and cancels the whole attack, before any vanilla logic
 * runs, when AresSystem.attackInReach rejects the target. Priority 1100 orders it against other
 * mixins on Player.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresSystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** On the server, attacks that are out of Ares reach are cancelled. */
@Mixin(value = Player.class, priority = 1100)
public abstract class AresAttackMixin {
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void ares$closeRange(Entity target, CallbackInfo ci) {
        Player attacker = (Player) (Object) this;
        // When f_46443_ is true the reach check is skipped, so that side never cancels here.
        if (!attacker.m_9236_().f_46443_
                && !AresSystem.attackInReach(attacker, target))
            ci.cancel();
    }
}
