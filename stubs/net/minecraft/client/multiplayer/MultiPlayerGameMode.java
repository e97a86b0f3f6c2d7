// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's interaction controller.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }
    /** releaseUsingItem */
    public void m_105277_(Player player) { player.m_21253_(); }
}
