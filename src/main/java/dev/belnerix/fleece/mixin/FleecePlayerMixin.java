/*
 * Injects into Player damage handling for server players only, so other player instances pass
 * straight through. LethalOrder.begin and end bracket the whole hurt call, and FleeceDamage.begin
 * and end bracket actuallyHurt, which vanilla runs nested inside hurt once damage is applied; each
 * pair gets the same player and source.
 */
package dev.belnerix.fleece.mixin;

import dev.belnerix.fleece.FleeceDamage;
import dev.belnerix.hebe.LethalOrder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, remap = false)
public abstract class FleecePlayerMixin {
    /**
     * Both the mapped and SRG names are listed because remap is off, so the target resolves in
     * either naming.
     */
    @Inject(method = {"hurt", "m_6469_"}, at = @At("HEAD"))
    private void fleece$lethalBegin(DamageSource s, float n, CallbackInfoReturnable<Boolean> ci) {
        if ((Object) this instanceof ServerPlayer p)
            LethalOrder.begin(p, s);
    }
    @Inject(method = {"hurt", "m_6469_"}, at = @At("RETURN"))
    private void fleece$lethalEnd(DamageSource s, float n, CallbackInfoReturnable<Boolean> ci) {
        if ((Object) this instanceof ServerPlayer p)
            LethalOrder.end(p, s);
    }
    @Inject(method = {"actuallyHurt", "m_6475_"}, at = @At("HEAD"))
    private void fleece$begin(DamageSource s, float n, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p)
            FleeceDamage.begin(p, s);
    }
    @Inject(method = {"actuallyHurt", "m_6475_"}, at = @At("RETURN"))
    private void fleece$end(DamageSource s, float n, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p)
            FleeceDamage.end(p, s);
    }
}
