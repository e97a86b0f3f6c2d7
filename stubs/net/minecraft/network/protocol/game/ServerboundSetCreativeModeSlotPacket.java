// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket: a creative player putting a stack in a slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ServerboundSetCreativeModeSlotPacket implements Packet<ServerGamePacketListener> {
    private final int slot;
    private final ItemStack stack;

    public ServerboundSetCreativeModeSlotPacket(int slot, ItemStack stack) {
        this.slot = slot;
        this.stack = stack.m_41777_();
    }

    public int m_134561_() { return slot; }

    public ItemStack m_134564_() { return stack; }
}
