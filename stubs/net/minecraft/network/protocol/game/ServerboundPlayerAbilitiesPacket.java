// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket: a client starting or stopping flight.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

public class ServerboundPlayerAbilitiesPacket implements Packet<ServerGamePacketListener> {
    private final boolean flying;

    public ServerboundPlayerAbilitiesPacket(Abilities abilities) { this.flying = abilities.f_35935_; }

    public boolean isFlying() { return flying; }
}
