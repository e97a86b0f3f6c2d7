// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the in-game HUD; holds the boss bar overlay.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;

public class Gui {
    protected final Minecraft f_92986_;
    private final BossHealthOverlay bossOverlay;

    public Gui(Minecraft minecraft) { this.f_92986_ = minecraft; this.bossOverlay = new BossHealthOverlay(minecraft); }
    /** getBossOverlay */
    public BossHealthOverlay m_93090_() { return bossOverlay; }
}
