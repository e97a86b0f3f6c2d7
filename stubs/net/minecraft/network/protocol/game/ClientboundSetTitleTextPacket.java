// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket: title text shown to a player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * Only holds the text, with no wire encoding or handler as vanilla has.
 */
public class ClientboundSetTitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) { this.text = text; }

    @Override public String toString() { return "SetTitleText[" + text.getString() + "]"; }
}
