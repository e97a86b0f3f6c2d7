/*
 * Hooks each container screen's slot drawing at its start, so ArtifactSlotGlowRenderer paints the
 * glow first and the slot's item then covers it, the screen counterpart of the hotbar hook.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.client.gui.ArtifactSlotGlowRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws an artifact's slot glow behind its item in a container screen's slot. */
@Mixin(AbstractContainerScreen.class)
public abstract class ArtifactSlotScreenMixin {
    @Inject(method = "renderSlot", at = @At("HEAD"))
    private void glow$slot(GuiGraphics graphics, Slot slot, CallbackInfo ci) {
        // The slot's stack and its x and y fill the places the hotbar hook fills, the last slot
        // field goes where the hotbar passes its seed, and false marks the screen path.
        ArtifactSlotGlowRenderer.draw(graphics, slot.m_7993_(), slot.f_40220_, slot.f_40221_, slot.f_40219_, false);
    }
}
