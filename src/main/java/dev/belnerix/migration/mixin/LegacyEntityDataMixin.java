/*
 * Rewrites legacy namespaces in the tag given to `Entity.m_20258_` before the original body reads
 * it. The change flag from `nbt` is ignored here.
 */
package dev.belnerix.migration.mixin;

import dev.belnerix.migration.NamespaceMigration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, priority = 2000)
public abstract class LegacyEntityDataMixin {
    @Inject(method = "m_20258_", at = @At("HEAD"), remap = false)
    private void belnerix$read(CompoundTag tag, CallbackInfo ci) {
        NamespaceMigration.nbt(tag);
    }
}
