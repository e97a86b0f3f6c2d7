// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a network message (plain data holder here; sending records it).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
