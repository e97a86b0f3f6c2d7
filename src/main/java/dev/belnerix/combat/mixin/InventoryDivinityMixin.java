/*
 * Hooks the GUI's item drawing at its start, so InventoryDivinity can draw a halo first and the
 * item is then drawn over it.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.client.statue.InventoryDivinity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws a divine item's halo before the GUI draws the item. */
@Mixin(GuiGraphics.class)
public abstract class InventoryDivinityMixin {
    /**
     * The full descriptor picks the one renderItem overload taking an entity, level, stack, x, y
     * and seed; only calls reaching that overload pass through this hook.
     */
    @Inject(method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;III)V", at = @At("HEAD"))
    private void divinity$halo(LivingEntity entity, Level level, ItemStack stack, int x, int y, int seed, CallbackInfo ci) {
        // The GuiGraphics itself is passed so the halo shares the item's pose and buffers.
        InventoryDivinity.beforeItem((GuiGraphics) (Object) this, entity, level, stack, x, y, seed);
    }
}
