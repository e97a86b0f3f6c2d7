// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay: a full-screen overlay (e.g. loading) drawn over everything.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
