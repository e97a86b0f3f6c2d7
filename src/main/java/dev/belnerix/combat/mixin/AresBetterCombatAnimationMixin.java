package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.client.AresCombatAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Better Combat swings through the arm it believes is dominant. The gauntlet is
 * one fixed arm, so a player holding it is never treated as left-handed. Attack
 * animations started and stopped by Better Combat are mirrored to Ares.
 *
 * These injections are optional (remap=false + require=0): if Better Combat
 * renames these methods they are skipped instead of failing to load.
 */
@Mixin(value = AbstractClientPlayer.class, priority = 900)
public abstract class AresBetterCombatAnimationMixin {

    /**
     * Checks the main-hand item only. An off-hand gauntlet leaves Better Combat's handedness
     * unchanged.
     */
    @Inject(method = "isLeftHanded", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ares$fixedRight(CallbackInfoReturnable<Boolean> ci) {
        if (((Player) (Object) this).m_21205_().m_41720_() instanceof AresGauntletItem)
            ci.setReturnValue(false);
    }

    @Inject(method = "playAttackAnimation", at = @At("TAIL"), remap = false, require = 0)
    private void ares$start(String animationName, @Coerce Object hand, float duration, float upswing, CallbackInfo ci) {
        // Runs at TAIL, after Better Combat has started its own animation, and passes on its
        // duration and upswing.
        AresCombatAnimation.start((Player) (Object) this, animationName, duration, upswing);
    }

    @Inject(method = "stopAttackAnimation", at = @At("TAIL"), remap = false, require = 0)
    private void ares$stop(float fadeSeconds, CallbackInfo ci) {
        AresCombatAnimation.stop((Player) (Object) this);
    }
}
