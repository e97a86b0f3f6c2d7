/*
 * Draws the relic items by picking a mesh form from the stack's item and handing all drawing to
 * RelicModelRenderer with the caller's pose, buffers, light and overlay.
 */
package dev.belnerix.thyrsus.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.ModItems;
import dev.belnerix.client.relicmodel.RelicMeshes;
import dev.belnerix.client.relicmodel.RelicModelRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class ThyrsusRenderer extends BlockEntityWithoutLevelRenderer {
    public ThyrsusRenderer() {
        // Both constructor arguments are taken from the running client instance.
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        // DIVINE_WINE maps to WINE and THYRSUS to DIVINE; any other stack falls through to
        // IMITATION.
        RelicMeshes.Form form = stack.m_150930_(ModItems.DIVINE_WINE.get()) ? RelicMeshes.Form.WINE
                : stack.m_150930_(ModItems.THYRSUS.get()) ? RelicMeshes.Form.DIVINE
                : RelicMeshes.Form.IMITATION;
        RelicModelRenderer.draw(form, context, pose, buffers, light, overlay);
    }
}
