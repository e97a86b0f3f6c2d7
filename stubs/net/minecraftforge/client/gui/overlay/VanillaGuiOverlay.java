// Stand-in for Forge's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: the vanilla HUD layers (id and drawing); mods register above/below them.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/**
 * Only two layers exist here; Forge's enum lists many more vanilla HUD layers.
 */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar", (gui, g, partialTick, width, height) -> {
        if (!net.minecraft.client.Minecraft.m_91087_().f_91066_.f_92062_) gui.renderHotbar(partialTick, g);
    }),
    BOSS_EVENT_PROGRESS("boss_event_progress", (gui, g, partialTick, width, height) -> {
        if (!net.minecraft.client.Minecraft.m_91087_().f_91066_.f_92062_) gui.m_93090_().m_280652_(g);
    });

    private final ResourceLocation id;
    final IGuiOverlay overlay;

    VanillaGuiOverlay(String id, IGuiOverlay overlay) { this.id = new ResourceLocation("minecraft", id); this.overlay = overlay; }

    public ResourceLocation id() { return id; }
}
