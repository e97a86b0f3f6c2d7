package dev.belnerix.media.mixin;

import dev.belnerix.kyknoscombat.KyknosFighter;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Drops the fighter's own copy of this sound during a sweep while its last victim is still a present player. */
@Mixin(value = KyknosFighter.class, remap = false)
public abstract class KyknosHitSoundMixin {
    @Redirect(
            method = "sweepDamage",
            at = @At(value = "INVOKE",
                    target = "Ldev/belnerix/kyknoscombat/KyknosFighter;m_5496_(Lnet/minecraft/sounds/SoundEvent;FF)V"),
            remap = false)
    private void media$withoutDuplicate(KyknosFighter boss, SoundEvent sound, float volume, float pitch) {
        // Only this sound is dropped, and only while lastVictim is set and still resolves through
        // the fighter's level. Otherwise the call goes through with its original arguments.
        if (sound == SoundEvents.f_12316_ && boss.lastVictim != null && boss.m_9236_().m_46003_(boss.lastVictim) != null)
            return; // the player's hurt sound already covers the impact
        boss.m_5496_(sound, volume, pitch);
    }
}
