/*
 * Wraps Player.attack on server players: tracking begins at the head, a mark is set just before
 * sweepAttack is invoked, and tracking ends at the return. Client-side players skip all three
 * hooks.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.faith.FaithSweepTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks vanilla sweep attacks made during Player.attack.
 * Tracking ends on every return of the attack, not only on success.
 */
@Mixin(Player.class)
public abstract class FaithSweepMixin {
    @Inject(method = "attack", at = @At("HEAD"))
    private void faith$begin(Entity target, CallbackInfo callback) {
        if ((Object) this instanceof ServerPlayer player) {
            FaithSweepTracker.beginVanilla(player);
        }
    }

    /**
     * An INVOKE injection runs just before the sweepAttack call inside attack. It fires only when
     * attack reaches that call, so attacks that do not sweep get no mark.
     */
    @Inject(
            method = "attack",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;sweepAttack()V"
            )
    )
    private void faith$swept(Entity target, CallbackInfo callback) {
        if ((Object) this instanceof ServerPlayer player) {
            FaithSweepTracker.markVanillaSweep(player);
        }
    }

    /**
     * RETURN matches each return instruction in attack, which covers the early exits as well.
     */
    @Inject(method = "attack", at = @At("RETURN"))
    private void faith$end(Entity target, CallbackInfo callback) {
        if ((Object) this instanceof ServerPlayer player) {
            FaithSweepTracker.endVanilla(player);
        }
    }
}
