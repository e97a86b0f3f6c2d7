/*
 * While HebeRitual.active holds for the connection's player and f_8924_.m_18695_() is true, drops
 * that player's move and interaction packets. Only the two values read from a move packet are kept
 * and applied.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.hebe.HebeRitual;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class HebeRitualInputMixin {
    @Shadow public ServerPlayer f_9743_;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void hebe$move(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // The y and x values are taken from the packet, using the player's current values as
        // fallbacks.
        if (f_9743_.f_8924_.m_18695_() && HebeRitual.active(f_9743_)) {
            float y = packet.m_134131_(f_9743_.m_146908_());
            float x = packet.m_134142_(f_9743_.m_146909_());
            // Non-finite values are ignored, but the packet is still cancelled.
            if (Float.isFinite(y) && Float.isFinite(x)) {
                f_9743_.m_146922_(y);
                // x is passed through Mth.m_14036_ with bounds -90 and 90 before being applied.
                f_9743_.m_146926_(Mth.m_14036_(x, -90F, 90F));
            }
            ci.cancel();
        }
    }

    /**
     * Any of these eight handlers returns at once for a player in the ritual, so the packet has no
     * effect.
     */
    @Inject(method = {
        "handlePlayerAction", "handleUseItem", "handleUseItemOn",
        "handleInteract", "handleContainerClick", "handleSetCarriedItem",
        "handleSetCreativeModeSlot", "handlePlayerCommand"
    }, at = @At("HEAD"), cancellable = true)
    private void hebe$lock(CallbackInfo ci) {
        if (f_9743_.f_8924_.m_18695_() && HebeRitual.active(f_9743_)) ci.cancel();
    }
}
