/*
 * Calls BrazenTransactions.committed with the player and damage source each time Player's
 * actuallyHurt returns. With remap off, both m_6475_ and actuallyHurt are listed so the injection
 * finds whichever name the running game uses.
 */
package dev.belnerix.brazen.mixin;

import dev.belnerix.brazen.BrazenTransactions;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks Player's own actuallyHurt override. */
@Mixin(value = Player.class, remap = false)
public abstract class BrazenPlayerMixin {

  @Inject(method = { "m_6475_", "actuallyHurt" }, at = @At("RETURN"))
  private void brazen$settled(DamageSource source, float amount, CallbackInfo ci) {
    // The cast goes through Object because the mixin class is not a Player at compile time.
    BrazenTransactions.committed((Player) (Object) this, source);
  }
}
