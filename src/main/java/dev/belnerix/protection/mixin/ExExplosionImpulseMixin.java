/*
 * Keeps explosions from pushing entities that ExKnockbackGuard.impulse flags. During explode the
 * velocity change is skipped for those entities, and after explode returns, flagged players are
 * removed from the explosion's player-to-vector map.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.belnerix.protection.ExKnockbackGuard;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Explosion.class)
public abstract class ExExplosionImpulseMixin {
    /**
     * Shadowed accessor for that player-to-vector map; the RETURN injection edits it in place.
     */
    @Shadow
    public abstract Map<Player, Vec3> m_46078_();

    @WrapOperation(method = "explode", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private void oe$explosionImpulse(Entity entity, Vec3 velocity, Operation<Void> original) {
        // When impulse returns true, the original setDeltaMovement never runs, so the entity keeps
        // the velocity it already had.
        if (!ExKnockbackGuard.impulse(entity)) original.call(entity, velocity);
    }

    // Guarded players get no knockback packet either.
    @Inject(method = "explode", at = @At("RETURN"))
    private void oe$removeImpulsePackets(CallbackInfo ci) {
        // Runs at RETURN, when the map is already filled, and applies the same check used in the
        // velocity wrap to each player key.
        m_46078_().keySet().removeIf(ExKnockbackGuard::impulse);
    }
}
