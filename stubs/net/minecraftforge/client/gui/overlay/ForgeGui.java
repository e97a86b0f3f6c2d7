// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui: the HUD: RenderGuiEvent.Pre, the vanilla and registered overlays in order, RenderGuiEvent.Post.
package net.minecraftforge.client.gui.overlay;

import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui extends Gui {
    /** How high the status bars left and right of the hotbar reach (reset each frame; overlays stack on them). */
    public int leftHeight = 39;
    public int rightHeight = 39;
    /** Forge's GuiOverlayManager: the overlays by id and their drawing order (filled by RegisterGuiOverlaysEvent). */
    private Map<ResourceLocation, IGuiOverlay> overlays = Map.of();
    private List<ResourceLocation> order = List.of();

    public ForgeGui(Minecraft mc) { super(mc); }

    /** Host (GuiOverlayManager.init): the registry the overlays are drawn from; the vanilla layers come first. */
    public void useOverlays(Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> order) {
        for (VanillaGuiOverlay vanilla : VanillaGuiOverlay.values()) {
            overlays.put(vanilla.id(), vanilla.overlay);
            order.add(vanilla.id());
        }
        this.overlays = overlays;
        this.order = order;
    }

    /** render: Pre (cancel to skip the HUD), each overlay at the GUI size, Post. */
    @Override
    public void m_280421_(GuiGraphics guiGraphics, float partialTick) {
        int width = guiGraphics.m_280182_(), height = guiGraphics.m_280206_();
        leftHeight = 39;
        rightHeight = 39;
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(f_92986_.m_91268_(), guiGraphics, partialTick))) return;
        for (ResourceLocation id : order) {
            IGuiOverlay overlay = overlays.get(id);
            if (overlay != null) overlay.render(this, guiGraphics, partialTick, width, height);
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(f_92986_.m_91268_(), guiGraphics, partialTick));
    }
}
