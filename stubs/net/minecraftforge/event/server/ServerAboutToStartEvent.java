// Stand-in for Forge's net.minecraftforge.event.server.ServerAboutToStartEvent: the server is about to load its levels.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) { super(server); }
}
