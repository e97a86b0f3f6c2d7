// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry: creates named play channels (version-checked) and knows the in-process client connection.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    /** The version a side reports for a channel it does not have. */
    public static final String ABSENT = "ABSENT \uD83E\uDD14";
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();
    private static Supplier<ServerPlayer> localPlayer = () -> null;

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Both ends run this same code in-process, so each side must accept the other's (same) version.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version))
            throw new IllegalStateException("Channel " + name + " does not accept its own version " + version);
        if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("Network channel " + name + " already registered");
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.put(name, channel);
        return channel;
    }

    /**
     * Host hook: the server player that stands for the in-process client (null when none, e.g. a
     * dedicated server). Server-to-client messages reach the client when this player is a target;
     * client-to-server messages are sent by this player.
     */
    public static void setLocalPlayer(Supplier<ServerPlayer> player) { localPlayer = player; }

    public static ServerPlayer getLocalPlayer() { return localPlayer.get(); }
}
