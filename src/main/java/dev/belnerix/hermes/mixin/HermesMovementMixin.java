/*
 * Forwards every movement delta given to Player.checkMovementStatistics to HermesTravel.moved, at
 * the method head before its own statistic updates.
 */
package dev.belnerix.hermes.mixin;

import dev.belnerix.hermes.HermesTravel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Player.class})
public abstract class HermesMovementMixin {
   @Inject(method = "checkMovementStatistics", at = @At("HEAD"))
   private void hermes$acceptedMovement(double deltaX, double deltaY, double deltaZ, CallbackInfo callback) {
      // Only server players are passed on; any other Player instance, such as a client one, is
      // skipped.
      if ((Object)this instanceof ServerPlayer player) {
         HermesTravel.moved(player, deltaX, deltaY, deltaZ);
      }
   }
}
