// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: the in-game menu (pauses a single-player game).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.m_237115_("menu.game") : Component.m_237115_("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }
}
