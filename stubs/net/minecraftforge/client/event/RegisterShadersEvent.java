// Stand-in for Forge's net.minecraftforge.client.event.RegisterShadersEvent: mods load their shader programs from the resource provider.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;
    private final List<ShaderInstance> loaded;

    public RegisterShadersEvent(ResourceProvider resourceProvider, List<ShaderInstance> loaded) {
        this.resourceProvider = resourceProvider;
        this.loaded = loaded;
    }

    public ResourceProvider getResourceProvider() { return resourceProvider; }

    /** Keeps the shader and hands it to the callback (which usually stores it in a field). */
    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        loaded.add(shaderInstance);
        onLoaded.accept(shaderInstance);
    }
}
