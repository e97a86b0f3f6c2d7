/*
 * Wraps one Better Combat server attack handler, the lambda$initializeHandlers$5 body, with start
 * and end calls into three trackers: FaithSweepTracker, SpearCombatEvents and SwordWaveCombat.
 * Each tracker begins at the head and ends at return, and SwordWaveCombat also captures partway
 * through, so the trackers see everything in between as one attack. The require = 1 settings make
 * a missing or renamed lambda fail at injection time instead of silently leaving the scopes
 * unopened.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.combat.SwordWaveCombat;
import dev.belnerix.faith.FaithSweepTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Opens and closes combat scopes around Better Combat attack handling. */
@Pseudo
@Mixin(targets = "net.bettercombat.network.ServerNetwork", remap = false)
public abstract class BetterCombatSwingMixin {
    @Inject(method = "lambda$initializeHandlers$5", at = @At("HEAD"), remap = false, require = 1)
    private static void imaginationkiller$beginBetterCombatSwing(ServerPlayer player, @Coerce Object request, @Coerce Object unsupported,
                                                                 @Coerce Object weapon, @Coerce Object payload, ServerLevel level, boolean start, ServerGamePacketListenerImpl handler, CallbackInfo callback) {
        FaithSweepTracker.beginBetterCombat(player, payload);
        SpearCombatEvents.beginBetterCombatAttack(player);
        SwordWaveCombat.beginBetterCombatAttack(player);
    }

    /**
     * Runs just before the call to getAttackCooldownTicksCapped. SwordWaveCombat therefore
     * captures after all three begin calls and before the handler reaches its return.
     */
    @Inject(method = "lambda$initializeHandlers$5", at = @At(
            value = "INVOKE",
            target = "Lnet/bettercombat/logic/PlayerAttackHelper;getAttackCooldownTicksCapped(Lnet/minecraft/world/entity/player/Player;)F"),
            remap = false, require = 1)
    private static void imaginationkiller$captureBetterCombatWave(ServerPlayer player, @Coerce Object request, @Coerce Object unsupported,
                                                                  @Coerce Object weapon, @Coerce Object payload, ServerLevel level, boolean start, ServerGamePacketListenerImpl handler, CallbackInfo callback) {
        SwordWaveCombat.captureBetterCombatAttack(player);
    }

    /**
     * The end calls run in the same order as the begin calls. This hook fires at each return of
     * the lambda but not when it throws, in which case these end calls are skipped.
     */
    @Inject(method = "lambda$initializeHandlers$5", at = @At("RETURN"), remap = false, require = 1)
    private static void imaginationkiller$endBetterCombatSwing(ServerPlayer player, @Coerce Object request, @Coerce Object unsupported,
                                                               @Coerce Object weapon, @Coerce Object payload, ServerLevel level, boolean start, ServerGamePacketListenerImpl handler, CallbackInfo callback) {
        FaithSweepTracker.endBetterCombat(player);
        SpearCombatEvents.endBetterCombatAttack(player);
        SwordWaveCombat.endBetterCombatAttack(player);
    }
}
