/*
 * Renders crafted relic item stacks by choosing a mesh form from the stack's item and passing that
 * form, with the display context, pose, buffers, light and overlay, to RelicModelRenderer.draw.
 * Hermes boots choose between two forms by their impervious flag.
 */
package dev.belnerix.client.relicmodel;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.hermes.HermesBootsItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Item renderer that draws crafted relics with their authored mesh. */
public final class CraftedRelicRenderer extends BlockEntityWithoutLevelRenderer {
    public CraftedRelicRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        // Any item that is not a HermesBootsItem renders as the DISCORD form, so this renderer
        // shows a relic other than the boots only as that mesh.
        RelicMeshes.Form form = stack.m_41720_() instanceof HermesBootsItem boots
                ? boots.impervious() ? RelicMeshes.Form.HERMES_IMPERVIOUS : RelicMeshes.Form.HERMES
                : RelicMeshes.Form.DISCORD;
        RelicModelRenderer.draw(form, context, pose, buffers, light, overlay);
    }
}
