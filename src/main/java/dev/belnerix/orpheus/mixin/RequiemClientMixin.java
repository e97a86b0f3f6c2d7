/*
 * Hooks the start of the client level's tick for entities that ride nothing. For any entity
 * OrpheusClient reports as frozen, it skips that entity's whole tick.
 */
package dev.belnerix.orpheus.mixin;

import dev.belnerix.orpheus.OrpheusClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class RequiemClientMixin {
    // Frozen entities skip their tick; previous position and rotation are pinned so they don't interpolate.
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void orpheus$holdSpectated(Entity entity, CallbackInfo ci) {
        if (OrpheusClient.frozen(entity)) {
            entity.f_19854_ = entity.m_20185_();
            entity.f_19855_ = entity.m_20186_();
            entity.f_19856_ = entity.m_20189_();
            entity.f_19859_ = entity.m_146908_();
            entity.f_19860_ = entity.m_146909_();
            // Cancelling here, after the copies, means none of this entity's tick code runs this
            // frame. Entities that are not frozen fall through untouched.
            ci.cancel();
        }
    }
}
