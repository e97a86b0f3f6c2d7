/*
 * Cancels MusicManager.m_120183_ at its head while EncounterMusic, MediaClient or OrionMusic
 * reports ownership, so the vanilla body does not run for that call and runs normally once none
 * does.
 */
package dev.belnerix.media.mixin;

import dev.belnerix.media.client.EncounterMusic;
import dev.belnerix.media.client.MediaClient;
import dev.belnerix.orionextras.client.OrionMusic;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the vanilla music manager while encounter, media or ORION music owns playback. */
@Mixin(MusicManager.class)
public abstract class VanillaMusicMixin {
    @Inject(method = "m_120183_", at = @At("HEAD"), cancellable = true, remap = false)
    private void media$ownMusic(CallbackInfo ci) {
        // The checks short-circuit, so later ones are not queried once an earlier one returns
        // true.
        if (EncounterMusic.owned() || MediaClient.musicOwned() || OrionMusic.owned()) ci.cancel();
    }
}
