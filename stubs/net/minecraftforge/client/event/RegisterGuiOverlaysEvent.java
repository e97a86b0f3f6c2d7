// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent: registers HUD overlays in drawing order.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> order;

    /** overlays and order are filled in place: the order list is the drawing order of the ids. */
    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> order) {
        this.overlays = overlays;
        this.order = order;
    }

    /** Draws after (above) the overlay other. */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = order.indexOf(other);
        add(at < 0 ? order.size() : at + 1, id, overlay);
    }

    /** Draws after every overlay registered so far. */
    public void registerAboveAll(String id, IGuiOverlay overlay) { add(order.size(), id, overlay); }

    private void add(int index, String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(net.minecraftforge.fml.ModLoadingContext.get().getActiveContainer().getModId(), id);
        if (overlays.putIfAbsent(key, overlay) != null) throw new IllegalStateException("Duplicate GUI overlay " + key);
        order.add(index, key);
    }
}
