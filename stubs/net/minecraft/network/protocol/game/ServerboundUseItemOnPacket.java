// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket: a player using the held item on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final BlockHitResult hit;

    /**
     * The sequence is dropped here; Minecraft's packet keeps it.
     */
    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit, int sequence) {
        this.hand = hand;
        this.hit = hit;
    }

    public InteractionHand m_134703_() { return hand; }

    public BlockHitResult m_134706_() { return hit; }
}
