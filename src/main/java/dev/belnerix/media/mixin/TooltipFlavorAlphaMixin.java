/*
 * Wraps Font$StringRenderOutput.accept. At the head, the shadowed f_92944_ is saved and multiplied
 * by 0.55 when style.m_131189_() equals belnerix:tooltip_flavor; at return it is restored from the
 * saved copy. Because of this, the reduction applies to one character at a time and never builds
 * up across calls.
 */
package dev.belnerix.media.mixin;

import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Renders tooltip flavor text at reduced alpha, restoring the original alpha after each character. */
@Mixin(targets = "net.minecraft.client.gui.Font$StringRenderOutput")
public abstract class TooltipFlavorAlphaMixin {
    @Shadow @Final @Mutable private float f_92944_;
    /**
     * A per-instance copy, so each output object restores its own value.
     */
    @Unique private float olympian$originalAlpha;

    @Inject(method = "accept", at = @At("HEAD"))
    private void olympian$flavorAlpha(int index, Style style, int codepoint, CallbackInfoReturnable<Boolean> callback) {
        olympian$originalAlpha = f_92944_;
        if ("belnerix:tooltip_flavor".equals(style.m_131189_()))
            f_92944_ *= 0.55f;
    }

    @Inject(method = "accept", at = @At("RETURN"))
    private void olympian$restoreAlpha(int index, Style style, int codepoint, CallbackInfoReturnable<Boolean> callback) {
        f_92944_ = olympian$originalAlpha;
    }
}
