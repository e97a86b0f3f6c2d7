// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui: the HUD that draws the registered overlays in order; left/rightHeight stack status bars.
package net.minecraftforge.client.gui.overlay;

import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ForgeGui extends Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft mc) { super(mc); }

    /** Draws the overlays in the given order (heights reset first). */
    public void renderOverlays(GuiGraphics guiGraphics, float partialTick, int width, int height, Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> order) {
        leftHeight = 39;
        rightHeight = 39;
        for (ResourceLocation id : order) {
            IGuiOverlay overlay = overlays.get(id);
            if (overlay != null) overlay.render(this, guiGraphics, partialTick, width, height);
        }
    }
}
