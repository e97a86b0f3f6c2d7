/*
 * Sends ArtemisArrowSync's own packet for entities that ArtemisArrowSync.owns accepts. When a new
 * viewer is paired, one extra ArtemisArrowSync.packet goes out after the vanilla pairing data.
 * During regular change updates, each ClientboundSetEntityMotionPacket for such an entity is
 * swapped for that packet.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.effects.ArtemisArrowSync;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerEntity.class)
public abstract class ArtemisArrowTrackingMixin {
    @Shadow @Final private Entity f_8510_;
    @Inject(method = "sendPairingData", at = @At("RETURN"))
    private void artemis$fullSpawnVelocity(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> send, CallbackInfo ci) {
        // Injected at return, so this packet follows the pairing packets vanilla has already
        // handed to send.
        if (ArtemisArrowSync.owns(f_8510_)) send.accept(ArtemisArrowSync.packet(f_8510_));
    }

    @Redirect(method = "sendChanges", at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"))
    private void artemis$fullVelocity(Consumer<Object> send, Object packet) {
        // The redirect catches every Consumer.accept call in sendChanges. Packets of other types,
        // and motion packets for entities that are not owned, pass through as they came.
        send.accept(packet instanceof ClientboundSetEntityMotionPacket && ArtemisArrowSync.owns(f_8510_) ? ArtemisArrowSync.packet(f_8510_) : packet);
    }
}
