// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the in-game HUD; holds the boss bar overlay (Forge's ForgeGui draws the layers).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;

public class Gui {
    protected final Minecraft f_92986_;
    private final BossHealthOverlay bossOverlay;

    public Gui(Minecraft minecraft) { this.f_92986_ = minecraft; this.bossOverlay = new BossHealthOverlay(minecraft); }
    /** getBossOverlay */
    public BossHealthOverlay m_93090_() { return bossOverlay; }
    /** render: the vanilla HUD (here its boss bars, unless the GUI is hidden) */
    public void m_280421_(GuiGraphics guiGraphics, float partialTick) {
        if (!f_92986_.f_91066_.f_92062_) bossOverlay.m_280652_(guiGraphics);
    }
}
