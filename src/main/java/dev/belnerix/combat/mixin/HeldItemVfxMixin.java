/*
 * Brackets vanilla's first-person hand drawing, and each item draw inside it, with begin and end
 * calls to WeaponVfxManager and HebeDivinityVisuals, so both know which pass and which holder an
 * item belongs to while it renders. The hand pass opens at the start of renderHandsWithItems and
 * closes at its return; each renderItem call within it opens and closes its own item scope.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.client.HebeDivinityVisuals;
import dev.belnerix.client.vfx.WeaponVfxManager;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Opens the weapon and chalice effects' hand pass and the held item's owner scope around vanilla's held-item drawing. */
@Mixin(ItemInHandRenderer.class)
public abstract class HeldItemVfxMixin {
    /**
     * Both systems get the hand pass's pose before any held item in that pass is drawn.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void vfx$beginHand(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light, CallbackInfo ci) {
        WeaponVfxManager.beginNativeHand(pose);
        HebeDivinityVisuals.beginHand(pose);
    }

    @Inject(method = "renderHandsWithItems", at = @At("RETURN"))
    private void vfx$endHand(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light, CallbackInfo ci) {
        // Ends run in reverse order of the begins, Hebe first, so WeaponVfxManager's scope stays
        // the outer one in both the hand and the item pairs.
        HebeDivinityVisuals.endHand();
        WeaponVfxManager.endNativeHand();
    }

    @Inject(method = "renderItem", at = @At("HEAD"))
    private void vfx$beginItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Runs for each item this renderer draws; the holder entity and stack are handed over
        // before vanilla draws the item, so effects drawn during it are tied to that owner.
        WeaponVfxManager.beginItem(entity, stack);
        HebeDivinityVisuals.begin(entity);
    }

    @Inject(method = "renderItem", at = @At("RETURN"))
    private void vfx$endItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        HebeDivinityVisuals.end();
        WeaponVfxManager.endItem();
    }
}
