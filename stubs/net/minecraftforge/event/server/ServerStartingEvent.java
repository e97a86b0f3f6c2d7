// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent: the server has loaded its levels and is about to start ticking.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
