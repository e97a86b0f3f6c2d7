/*
 * Wraps Player.hurt at both ends, for ServerPlayer instances only. At HEAD, a player that
 * TitanDream.immune accepts takes no damage and hurt returns false. At RETURN, after vanilla
 * damage has been applied, TitanDream.woke can still change the reported result to false.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.titan.TitanDream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class TitanDreamPlayerMixin {
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void titan$immune(DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci) {
        if ((Object)this instanceof ServerPlayer p && TitanDream.immune(p)) ci.setReturnValue(false);
    }

    @Inject(method = "hurt", at = @At("RETURN"), cancellable = true)
    private void titan$result(DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci) {
        if ((Object)this instanceof ServerPlayer p) {
            if (TitanDream.woke(p, source)) ci.setReturnValue(false);
            // end is called for every server-side hurt that reaches RETURN, whatever woke decided.
            TitanDream.end(p, source);
        }
    }
}
