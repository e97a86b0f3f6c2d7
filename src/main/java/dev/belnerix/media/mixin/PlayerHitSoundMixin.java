package dev.belnerix.media.mixin;

import dev.belnerix.kyknoscombat.CombatDamage;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.media.MediaSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Uses the attack sound as the player's hurt sound for weapon damage from a Kyknos fighter; other sources are unchanged. */
@Mixin(value = Player.class, remap = false)
public abstract class PlayerHitSoundMixin {
    @Inject(method = "m_7975_", at = @At("HEAD"), cancellable = true, remap = false)
    private void media$impact(DamageSource source, CallbackInfoReturnable<SoundEvent> cir) {
        // Both tests must hold. Setting the return value at HEAD skips the rest of the method;
        // other sources fall through to the normal hurt sound.
        if (source.m_276093_(CombatDamage.WEAPON) && source.m_7639_() instanceof KyknosFighter)
            cir.setReturnValue(MediaSounds.ATTACK);
    }
}
