/*
 * Screens a player's packets at the start of ServerGamePacketListenerImpl's handlers, before
 * vanilla handles them. Each handler first requires a condition on the player's f_8924_ field and
 * lets the packet through when it fails. A stunned player then loses move, interact, item-use and
 * player-action packets. For a player with a ChainCarry record, a move that strays too far from
 * the carry's last point is replaced by sending the player to a clamped point.
 */
package dev.belnerix.bulls.mixin;

import dev.belnerix.bulls.BullAfflictions;
import dev.belnerix.bulls.ChainCarry;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Server-side: clamps the movement of carried players back toward their last carry point,
 *  and drops movement, use and interact packets while stunned. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class BullPlayerActionMixin {

    /**
     * The listener's player, read by every handler here.
     */
    @Shadow public ServerPlayer f_9743_;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void bull$move(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        if (!f_9743_.f_8924_.m_18695_()) return;

        // A stunned player's moves are dropped whole, before carry clamping is considered.
        if (BullAfflictions.stunned(f_9743_)) { ci.cancel(); return; }

        ChainCarry.Carry c = ChainCarry.get(f_9743_);
        // Players without a carry record keep vanilla movement.
        if (c == null) return;

        // Each packet getter is given the player's current coordinate as its argument.
        double x = packet.m_134129_(f_9743_.m_20185_());
        double y = packet.m_134140_(f_9743_.m_20186_());
        double z = packet.m_134146_(f_9743_.m_20189_());
        // Non-finite coordinates are left to vanilla's own validity check.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        // d is the requested step measured from the carry's last point, not from the player's
        // current position.
        Vec3 d = new Vec3(x, y, z).m_82546_(c.last);

        double h = d.m_165924_();
        // Horizontal steps above 0.065 and upward steps above 0.62 are limited; downward steps are
        // never limited.
        if (h > 0.065 || d.f_82480_ > 0.62) {
            // factor shrinks x and z together so their horizontal length becomes 0.065: a step of
            // (0.13, 0.5, 0) gives factor 0.5 and a point 0.065 along +x and 0.5 up, while a step
            // of (0.03, 1.0, 0) keeps factor 1 and only y drops to 0.62.
            double factor = h > 0.065 ? 0.065 / h : 1;
            Vec3 p = c.last.m_82520_(d.f_82479_ * factor,
                Math.min(0.62, d.f_82480_),
                d.f_82481_ * factor);
            // The player is sent through f_8906_ to the clamped point, keeping the rotation values
            // read from the player.
            f_9743_.f_8906_.m_9774_(p.f_82479_, p.f_82480_, p.f_82481_,
                f_9743_.m_146908_(), f_9743_.m_146909_());
            // Cancelling keeps vanilla from also applying the unclamped position.
            ci.cancel();
        }
    }

    /**
     * These four handlers share one rule: when the f_8924_ condition holds and the player is
     * stunned, the packet is discarded.
     */
    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void bull$interact(ServerboundInteractPacket p, CallbackInfo ci) {
        if (!f_9743_.f_8924_.m_18695_()) return;
        if (BullAfflictions.stunned(f_9743_)) ci.cancel();
    }

    @Inject(method = "handleUseItem", at = @At("HEAD"), cancellable = true)
    private void bull$item(ServerboundUseItemPacket p, CallbackInfo ci) {
        if (!f_9743_.f_8924_.m_18695_()) return;
        if (BullAfflictions.stunned(f_9743_)) ci.cancel();
    }

    @Inject(method = "handleUseItemOn", at = @At("HEAD"), cancellable = true)
    private void bull$block(ServerboundUseItemOnPacket p, CallbackInfo ci) {
        if (!f_9743_.f_8924_.m_18695_()) return;
        if (BullAfflictions.stunned(f_9743_)) ci.cancel();
    }

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void bull$action(ServerboundPlayerActionPacket p, CallbackInfo ci) {
        if (!f_9743_.f_8924_.m_18695_()) return;
        if (BullAfflictions.stunned(f_9743_)) ci.cancel();
    }
}
