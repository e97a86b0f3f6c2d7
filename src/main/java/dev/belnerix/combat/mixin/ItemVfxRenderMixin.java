/*
 * Hooks ItemRenderer's item render just before its targeted PoseStack call, after the model has
 * been drawn while the item's model-space transform is still on the stack. WeaponVfxManager and
 * HebeDivinityVisuals then draw their effects with that pose, the display context, the buffers and
 * the baked model.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.client.HebeDivinityVisuals;
import dev.belnerix.client.vfx.WeaponVfxManager;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Once an item's model is drawn, the weapon effects and the chalice's overlay use the model-space pose it was drawn with. */
@Mixin(ItemRenderer.class)
public abstract class ItemVfxRenderMixin {
    /**
     * Method and target are given by their runtime names, hence remap = false on both; with no
     * ordinal, the hook fires at every call of that PoseStack method inside the render.
     */
    @Inject(method = "m_115143_", remap = false, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;m_85849_()V", remap = false))
    private void vfx$render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo ci) {
        WeaponVfxManager.renderItem(stack, context, pose, buffers, model);
        // Weapon effects draw before the chalice overlay, into the same buffers.
        HebeDivinityVisuals.render(stack, context, pose, buffers, model);
    }
}
