/*
 * Rewrites legacy namespaces in the tag given to the static `EntityType.m_20645_` before its body
 * runs. Ids stored in that tag therefore reach the original code already in the `belnerix`
 * namespace. The change flag is not used.
 */
package dev.belnerix.migration.mixin;

import dev.belnerix.migration.NamespaceMigration;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityType.class, priority = 2000)
public abstract class LegacyEntityTypeMixin {
    @Inject(method = "m_20645_", at = @At("HEAD"), remap = false)
    private static void belnerix$read(
            CompoundTag tag,
            Level level,
            Function<Entity, Entity> transform,
            CallbackInfoReturnable<Entity> cir) {
        NamespaceMigration.nbt(tag);
    }
}
