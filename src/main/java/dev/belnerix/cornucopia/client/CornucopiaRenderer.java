/*
 * Item renderer for the cornucopia that draws its relic model through RelicModelRenderer, picking
 * the mesh form and tier from the stack's data on every render call.
 */
package dev.belnerix.cornucopia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.client.relicmodel.RelicMeshes;
import dev.belnerix.client.relicmodel.RelicModelRenderer;
import dev.belnerix.cornucopia.CornucopiaData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class CornucopiaRenderer extends BlockEntityWithoutLevelRenderer {
    public CornucopiaRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffers, int light, int overlay) {
        // Harvest state selects the HARVEST mesh and anything else GROWTH; the stack's tier and
        // the incoming display context, pose, buffers, light and overlay are passed on unchanged.
        RelicModelRenderer.draw(CornucopiaData.harvest(stack)
                        ? RelicMeshes.Form.HARVEST : RelicMeshes.Form.GROWTH,
                context, poseStack, buffers, light, overlay, CornucopiaData.tier(stack));
    }
}
