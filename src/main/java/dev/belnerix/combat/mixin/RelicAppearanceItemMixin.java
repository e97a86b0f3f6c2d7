/*
 * Draws an extra appearance layer after ItemInHandRenderer.renderItem has done its own drawing.
 * AppearanceLayer.firstBow receives the entity, stack, display context, pose stack and buffers.
 * The hook fires for every renderItem call, so any filtering by item or context is left to
 * firstBow.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.relicappearance.client.AppearanceLayer;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class RelicAppearanceItemMixin {
    @Inject(method = "renderItem", at = @At("TAIL"))
    private void relic$moon(LivingEntity entity, ItemStack stack, ItemDisplayContext display, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
        // The leftHand flag and packedLight are not passed on, so firstBow cannot tell which hand
        // it is drawing or what light level applies.
        AppearanceLayer.firstBow(entity, stack, display, pose, buffers);
    }
}
