// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener: the server side of the game connection.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
