/*
 * Routes each server player's actuallyHurt through TwinsRelicDamage in three steps: begin at
 * entry, finishDamage on the damage stored after Forge's onLivingDamage hook, and end at return,
 * each given the same player and damage source. Players that are not ServerPlayer instances pass
 * through with their damage unchanged.
 */
package dev.belnerix.twins.mixin;

import dev.belnerix.twins.TwinsRelicDamage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, priority = 1300)
public abstract class TwinsRelicPlayerMixin {
    /**
     * begin and end bracket the call, so the handler sees the start and finish of every damage
     * pass for this player and source.
     */
    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void begin(DamageSource source, float amount, CallbackInfo ci) {
        if ((Object)this instanceof ServerPlayer p) TwinsRelicDamage.begin(p, source);
    }

    /** passes the damage stored after Forge's onLivingDamage hook through the relic handler */
    @ModifyVariable(method = "actuallyHurt", ordinal = 1, at = @At(value = "STORE", ordinal = 0),
            slice = @Slice(from = @At(value = "INVOKE", remap = false,
                    target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(" +
                            "Lnet/minecraft/world/entity/LivingEntity;" +
                            "Lnet/minecraft/world/damagesource/DamageSource;F)F")))
    private float finish(float amount, DamageSource source, float incoming) {
        // The float returned here replaces the stored damage, so finishDamage decides what the
        // rest of actuallyHurt applies.
        return (Object)this instanceof ServerPlayer p ? TwinsRelicDamage.finishDamage(p, source, amount) : amount;
    }

    @Inject(method = "actuallyHurt", at = @At("RETURN"))
    private void end(DamageSource source, float amount, CallbackInfo ci) {
        // Runs at every return of actuallyHurt, pairing with the begin call above.
        if ((Object)this instanceof ServerPlayer p) TwinsRelicDamage.end(p, source);
    }
}
