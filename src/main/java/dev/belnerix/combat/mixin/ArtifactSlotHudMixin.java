/*
 * Hooks the hotbar's per-slot drawing at its start, so ArtifactSlotGlowRenderer paints a glow
 * before vanilla draws the slot's item over it; the hook only adds a call and leaves the vanilla
 * draw as it was.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.client.gui.ArtifactSlotGlowRenderer;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws an artifact's slot glow behind its hotbar item. */
@Mixin(Gui.class)
public abstract class ArtifactSlotHudMixin {
    @Inject(method = "renderSlot", at = @At("HEAD"))
    private void glow$hotbar(GuiGraphics graphics, int x, int y, float partialTick, Player player, ItemStack stack, int seed, CallbackInfo ci) {
        // The final true marks the hotbar path; the container-screen hook passes false to the same
        // renderer.
        ArtifactSlotGlowRenderer.draw(graphics, stack, x, y, seed, true);
    }
}
