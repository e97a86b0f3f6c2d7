// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.network.ServerClock: the server's animation clock: server ticks / 20.
package org.lytharalab.gfbs.gltf.network;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;

public final class ServerClock {
    private static final Map<MinecraftServer, ServerClock> CLOCKS = new WeakHashMap<>();
    private final MinecraftServer server;
    private ServerClock(MinecraftServer server) { this.server = server; }
    public static synchronized ServerClock get(MinecraftServer server) { return CLOCKS.computeIfAbsent(server, ServerClock::new); }
    public double nowSeconds() { return server.m_129921_() / 20.0; }
}
