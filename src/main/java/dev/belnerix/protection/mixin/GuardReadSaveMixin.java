/*
 * Cancels readAdditionalSaveData at its start for living entities, players and server players
 * whenever SharedGuard.canDeserialize returns false.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips reading additional save data when the guard does not allow deserialization. */
@Mixin({LivingEntity.class,Player.class,ServerPlayer.class}) public abstract class GuardReadSaveMixin {
    // Injecting into each class separately means a subclass override is also stopped before its
    // body runs. The cast holds because all three targets are LivingEntity types.
    @Inject(method="readAdditionalSaveData",at=@At("HEAD"),cancellable=true) private void guard$read(CompoundTag tag,CallbackInfo ci){if(!SharedGuard.canDeserialize((LivingEntity)(Object)this))ci.cancel();}
}
