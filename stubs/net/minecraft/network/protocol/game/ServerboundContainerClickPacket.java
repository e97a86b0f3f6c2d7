// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClickPacket: a click on a menu slot (shift-click moves).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Vanilla's click type and button become one quick-move flag here.
 */
public class ServerboundContainerClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId, slotNum;
    private final boolean quickMove;

    public ServerboundContainerClickPacket(int containerId, int slotNum, boolean quickMove) {
        this.containerId = containerId;
        this.slotNum = slotNum;
        this.quickMove = quickMove;
    }

    public int m_134193_() { return containerId; }

    public int m_134195_() { return slotNum; }

    public boolean quickMove() { return quickMove; }
}
