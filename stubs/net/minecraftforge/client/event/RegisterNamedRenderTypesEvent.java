// Stand-in for Forge's net.minecraftforge.client.event.RegisterNamedRenderTypesEvent: names (block, entity) render type pairs that models can refer to.
package net.minecraftforge.client.event;

import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterNamedRenderTypesEvent extends Event {
    /** A named pair: the chunk-layer type and the entity (item) type. */
    public record RenderTypes(RenderType block, RenderType entity) {}

    private final Map<ResourceLocation, RenderTypes> renderTypes;

    public RegisterNamedRenderTypesEvent(Map<ResourceLocation, RenderTypes> renderTypes) { this.renderTypes = renderTypes; }

    public void register(String name, RenderType blockRenderType, RenderType entityRenderType) {
        ResourceLocation key = new ResourceLocation(net.minecraftforge.fml.ModLoadingContext.get().getActiveContainer().getModId(), name);
        if (renderTypes.putIfAbsent(key, new RenderTypes(blockRenderType, entityRenderType)) != null) throw new IllegalStateException("Duplicate render type " + key);
    }
}
