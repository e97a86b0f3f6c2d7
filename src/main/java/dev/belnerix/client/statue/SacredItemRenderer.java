/*
 * Draws sacred items through SacredAssetMesh. The stack picks the omphalos, oracle pedestal or
 * plain pedestal mesh, which is centred in the item's unit cube. GUI contexts use the GUI path and
 * all other contexts the world path.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class SacredItemRenderer extends BlockEntityWithoutLevelRenderer {
    public SacredItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext display, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        String id = stack.m_150930_(SacredRegistry.OMPHALOS) ? "omphalos"
                : stack.m_150930_(SacredRegistry.ORACLE_ITEM) ? "oracle_offering_pedestal" : "offering_pedestal";
        SacredAssetMesh mesh = SacredAssetMesh.get(id);
        pose.m_85836_();
        // Centres the mesh vertically: a height of 1.2 gives a y offset of 0.5 - 0.6 = -0.1.
        pose.m_85837_(0.5D, 0.5D - mesh.height * 0.5D, 0.5D);
        Minecraft.m_91087_();
        double time = Util.m_137550_() / 50.0D;
        if (display == ItemDisplayContext.GUI) {
            // Only the plain pedestal goes without the emissive layer, and only the omphalos
            // animates flow frames.
            mesh.renderGui(pose, buffers, time, !id.equals("offering_pedestal"), id.equals("omphalos"));
        } else {
            mesh.render(pose, buffers, light, overlay, !id.equals("offering_pedestal"), time, id.equals("omphalos"));
        }
        pose.m_85849_();
    }
}
