// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket: sneak and sprint toggles.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    /**
     * Four actions only; Minecraft's enum has more.
     */
    public enum Action { PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY, START_SPRINTING, STOP_SPRINTING }

    private final Action action;

    public ServerboundPlayerCommandPacket(Action action) { this.action = action; }

    public Action m_134292_() { return action; }
}
