/*
 * Takes a snapshot before Player.actuallyHurt for a server player whose faith is unlocked, and
 * hands it back with the source once the call returns. The snapshots live on a per-player stack,
 * so a nested actuallyHurt pairs its end with its own start.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.faith.FaithDamageHooks;
import dev.belnerix.faith.FaithProgression;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class FaithPlayerDamageMixin {
    /**
     * Last in, first out. With two nested calls, the inner return pops the inner snapshot and the
     * outer return pops the outer one.
     */
    @Unique
    private final Deque<FaithDamageHooks.Slice> faith$slices = new ArrayDeque<>();

    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void faith$damageStart(DamageSource source, float amount, CallbackInfo callback) {
        // Players without faith unlocked push nothing.
        if ((Object) this instanceof ServerPlayer player && FaithProgression.isUnlocked(player)) {
            this.faith$slices.push(FaithDamageHooks.before(player));
        }
    }

    @Inject(method = "actuallyHurt", at = @At("RETURN"))
    private void faith$damageEnd(DamageSource source, float amount, CallbackInfo callback) {
        // The isEmpty check keeps pop from throwing when the start hook pushed no snapshot.
        if ((Object) this instanceof ServerPlayer player && !this.faith$slices.isEmpty()) {
            FaithDamageHooks.applied(player, source, this.faith$slices.pop());
        }
    }
}
