/*
 * Wraps the server's six-argument player teleport so that the original teleport runs only inside
 * ControlGuard.teleport, which receives the listener's player and a callback.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.ControlGuard;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ControlTeleportMixin {
    @Shadow public ServerPlayer f_9743_;

    @WrapMethod(method = "teleport(DDDFFLjava/util/Set;)V")
    private void oe$teleport(double x, double y, double z, float yaw, float pitch,
            Set<RelativeMovement> flags, Operation<Void> original) {
        // The callback captures every argument unchanged, so whenever the guard runs it, the
        // vanilla teleport sees exactly what was requested.
        ControlGuard.teleport(this.f_9743_, () -> original.call(x, y, z, yaw, pitch, flags));
    }
}
