// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client connection's player list.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
    /** Where sent commands go: the host wires this to its integrated server (the player's command source). */
    private final Consumer<String> commandSink;

    public ClientPacketListener(Consumer<String> commandSink) { this.commandSink = commandSink; }

    /** sendCommand (text without the leading slash) */
    public void m_246623_(String command) { commandSink.accept(command); }

    /** Host: adds a tab-list entry. */
    public PlayerInfo addPlayer(UUID id, String name) { return playerInfo.computeIfAbsent(id, k -> new PlayerInfo(id, name)); }
    /** getPlayerInfo */
    @Nullable public PlayerInfo m_104949_(UUID id) { return playerInfo.get(id); }
}
