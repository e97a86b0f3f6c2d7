// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent: the server is stopping.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
