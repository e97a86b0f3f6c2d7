// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemPacket: a player using the held item in the air.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;

    public ServerboundUseItemPacket(InteractionHand hand, int sequence) { this.hand = hand; }

    public InteractionHand m_134712_() { return hand; }
}
