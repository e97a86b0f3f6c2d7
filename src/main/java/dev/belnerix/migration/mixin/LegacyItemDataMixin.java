/*
 * Rewrites legacy namespaces in the tag given to the static `ItemStack.m_41712_` before it builds
 * the stack. Ids in the tag therefore resolve under `belnerix`. Nothing uses the change flag.
 */
package dev.belnerix.migration.mixin;

import dev.belnerix.migration.NamespaceMigration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ItemStack.class, priority = 2000)
public abstract class LegacyItemDataMixin {
    @Inject(method = "m_41712_", at = @At("HEAD"), remap = false)
    private static void belnerix$read(CompoundTag tag, CallbackInfoReturnable<ItemStack> cir) {
        NamespaceMigration.nbt(tag);
    }
}
