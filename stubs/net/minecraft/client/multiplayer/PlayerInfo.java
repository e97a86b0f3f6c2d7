// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: a player-list entry (profile id/name and skin).
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final UUID id;
    private final String name;
    private ResourceLocation skin;

    public PlayerInfo(UUID id, String name) { this.id = id; this.name = name; }
    /** getSkinLocation: the downloaded skin if any, else the default one for the id */
    public ResourceLocation m_105337_() { return skin != null ? skin : DefaultPlayerSkin.m_118627_(id); }
    /** getModelName: "slim" or "default", following the default skin choice */
    public String m_105336_() { return (id.hashCode() & 1) == 1 ? "slim" : "default"; }
    /** Host: sets a loaded skin. */
    public void setSkin(ResourceLocation skin) { this.skin = skin; }
    @Override public String toString() { return name + "/" + id; }
}
