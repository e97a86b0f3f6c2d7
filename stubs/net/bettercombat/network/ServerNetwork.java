// Stand-in for Better Combat's net.bettercombat.network.ServerNetwork (mixin target): server handling of attack requests.
package net.bettercombat.network;

import java.util.List;
import net.bettercombat.logic.AttackHand;
import net.bettercombat.logic.PlayerAttackHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public final class ServerNetwork {
    /** A client's attack request: combo count, hand and target entity ids. */
    public record AttackRequest(int comboCount, boolean isOffHand, List<Integer> entityIds) {}
    /** Handles one attack request on the server thread. */
    @FunctionalInterface
    public interface AttackHandler {
        void handle(ServerPlayer player, AttackRequest request, Object unsupported, Object weapon, AttackHand hand,
                ServerLevel level, boolean start, ServerGamePacketListenerImpl handler);
    }
    public static AttackHandler attackHandler;
    private ServerNetwork() {}

    public static void initializeHandlers() { attackHandler = ServerNetwork::lambda$initializeHandlers$5; }

    /** The attack request body (named as javac names Better Combat's lambda): hits each requested target. */
    private static void lambda$initializeHandlers$5(ServerPlayer player, AttackRequest request, Object unsupported, Object weapon,
            AttackHand hand, ServerLevel level, boolean start, ServerGamePacketListenerImpl handler) {
        float cooldown = PlayerAttackHelper.getAttackCooldownTicksCapped(player);
        if (cooldown <= 0) return;
        for (int id : request.entityIds()) {
            Entity target = level.m_6815_(id);
            if (target != null && target != player) player.m_5706_(target);
        }
    }
}
