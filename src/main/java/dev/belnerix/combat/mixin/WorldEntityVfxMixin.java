/*
 * Wraps each entity the level draws in a WeaponVfxManager world-entity scope, begun at the start
 * of renderEntity and ended at its return, so weapon effects drawn during it are tied to that
 * entity and placed in world space instead of the hand pass.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.client.vfx.WeaponVfxManager;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Opens the weapon effects' world-entity scope around each entity the level draws, so held weapons are sampled in world space. */
@Mixin(LevelRenderer.class)
public abstract class WorldEntityVfxMixin {
    @Inject(method = "renderEntity", at = @At("HEAD"))
    private void vfx$beginEntity(Entity entity, double camX, double camY, double camZ, float partialTick, PoseStack pose, MultiBufferSource buffers, CallbackInfo ci) {
        // Only the entity marks the scope; the camera coordinates, pose and buffers are left
        // unused.
        WeaponVfxManager.beginWorldEntity(entity);
    }

    @Inject(method = "renderEntity", at = @At("RETURN"))
    private void vfx$endEntity(Entity entity, double camX, double camY, double camZ, float partialTick, PoseStack pose, MultiBufferSource buffers, CallbackInfo ci) {
        // Closing on return ends this entity's scope before renderEntity hands control back to the
        // level renderer.
        WeaponVfxManager.endWorldEntity();
    }
}
