// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundInteractPacket: a player attacking or interacting with an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    /**
     * A null hand marks an attack in this stub, unlike Minecraft, whose packet holds a separate
     * action object for attack, interact or interact-at.
     */
    private final InteractionHand hand;
    private final boolean usingSecondaryAction;

    private ServerboundInteractPacket(int entityId, InteractionHand hand, boolean sneaking) {
        this.entityId = entityId;
        this.hand = hand;
        this.usingSecondaryAction = sneaking;
    }

    public static ServerboundInteractPacket m_179605_(Entity target, boolean sneaking) {
        return new ServerboundInteractPacket(target.m_19879_(), null, sneaking);
    }

    public static ServerboundInteractPacket m_179608_(Entity target, boolean sneaking, InteractionHand hand) {
        return new ServerboundInteractPacket(target.m_19879_(), hand, sneaking);
    }

    public Entity m_179603_(ServerLevel level) { return level.m_6815_(entityId); }

    /** True for an attack, false for a use/interaction with {@link #hand()}. */
    public boolean isAttack() { return hand == null; }

    public InteractionHand hand() { return hand; }
}
