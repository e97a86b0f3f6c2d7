// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: digging, dropping, releasing use, swapping hands.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND }

    private final Action action;
    private final BlockPos pos;
    private final Direction direction;

    /**
     * Keeps no sequence number, unlike Minecraft's packet, which also carries one (zero from this
     * three-argument form).
     */
    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this.action = action;
        this.pos = pos;
        this.direction = direction;
    }

    public Action m_134283_() { return action; }

    public BlockPos m_134280_() { return pos; }

    public Direction m_134282_() { return direction; }
}
