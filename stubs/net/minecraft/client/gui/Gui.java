// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the in-game HUD; holds the boss bar overlay and draws the hotbar (Forge's ForgeGui draws the layers).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ItemDecoratorHandler;

public class Gui {
    protected final Minecraft f_92986_;
    private final BossHealthOverlay bossOverlay;

    public Gui(Minecraft minecraft) { this.f_92986_ = minecraft; this.bossOverlay = new BossHealthOverlay(minecraft); }
    /** getBossOverlay */
    public BossHealthOverlay m_93090_() { return bossOverlay; }
    /** renderHotbar: the hotbar's nine items and the off-hand item along the bottom of the screen */
    public void renderHotbar(float partialTick, GuiGraphics guiGraphics) {
        if (!(f_92986_.m_91288_() instanceof Player player)) return;
        int x = guiGraphics.m_280182_() / 2 - 88, y = guiGraphics.m_280206_() - 19;
        for (int i = 0; i < 9; i++) renderSlot(guiGraphics, x + i * 20, y, partialTick, player, player.m_150109_().m_8020_(i), i + 1);
        renderSlot(guiGraphics, x - 29, y, partialTick, player, player.m_21206_(), 10);
    }
    /** renderSlot (mixin target): one hotbar item with its Forge decorations */
    private void renderSlot(GuiGraphics guiGraphics, int x, int y, float partialTick, Player player, ItemStack stack, int seed) {
        if (stack.m_41619_()) return;
        guiGraphics.renderItem(player, stack, x, y, seed);
        ItemDecoratorHandler.of(stack).render(guiGraphics, f_92986_.f_91062_, stack, x, y);
    }
    /** render: the vanilla HUD (here its boss bars, unless the GUI is hidden) */
    public void m_280421_(GuiGraphics guiGraphics, float partialTick) {
        if (!f_92986_.f_91066_.f_92062_) bossOverlay.m_280652_(guiGraphics);
    }
}
