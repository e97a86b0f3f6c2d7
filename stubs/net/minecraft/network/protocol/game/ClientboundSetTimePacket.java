// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTimePacket: game time and day time for clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long gameTime, dayTime;

    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean daylightCycle) {
        this.gameTime = gameTime;
        // Unlike vanilla, a stopped cycle at day time 0 stays 0 here instead of -1.
        this.dayTime = daylightCycle ? dayTime : -dayTime;
    }

    @Override public String toString() { return "SetTime[" + gameTime + " " + dayTime + "]"; }
}
