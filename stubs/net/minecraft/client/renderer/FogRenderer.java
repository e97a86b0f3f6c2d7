// Stand-in for Minecraft's net.minecraft.client.renderer.FogRenderer: computes the fog colour and distances, lets Forge's viewport events adjust them, records them in RenderSystem.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    /** setupColor: the overworld sky fog colour by time of day (water/lava tint under fluid) */
    public static void m_109018_(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorld) {
        // Ignores renderDistance and darkenWorld; Minecraft's colour also blends biome sky and fog
        // colours, the sunrise and thunder.
        float r, g, b;
        FogType fluid = camera.m_167685_();
        if (fluid == FogType.WATER) { r = 0.247f; g = 0.463f; b = 0.894f; }
        else if (fluid == FogType.LAVA) { r = 0.6f; g = 0.1f; b = 0f; }
        else {
            float brightness = Math.max(0f, Math.min(1f, (float) Math.cos(level.m_46942_(partialTick) * Math.PI * 2) * 2f + 0.5f));
            r = 0.7529412f * (brightness * 0.94f + 0.06f);
            g = 0.84705883f * (brightness * 0.94f + 0.06f);
            b = 1.0f * (brightness * 0.91f + 0.09f);
            float rain = level.getRainLevel(partialTick);
            if (rain > 0f) { float k = 1f - rain * 0.5f; r *= k; g *= k; b *= 1f - rain * 0.4f; }
        }
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, partialTick, r, g, b);
        MinecraftForge.EVENT_BUS.post(event);
        RenderSystem.clearColor(event.getRed(), event.getGreen(), event.getBlue(), 0f);
        RenderSystem.setShaderFogColor(event.getRed(), event.getGreen(), event.getBlue());
    }

    /** setupFog: distances from the render distance; a cancelled RenderFog event applies its changed distances */
    public static void m_234172_(Camera camera, FogMode mode, float renderDistance, boolean thickFog, float partialTick) {
        // Ignores thickFog; Minecraft's distances also change with blindness, darkness, powder
        // snow, water vision and fire resistance.
        float far = renderDistance, near;
        FogType fluid = camera.m_167685_();
        if (fluid == FogType.WATER) { near = -8f; far = 96f; }
        else if (fluid == FogType.LAVA) { near = 0.25f; far = 1f; }
        else if (mode == FogMode.FOG_SKY) near = 0f;
        else { float shift = Math.max(4f, Math.min(64f, renderDistance / 10f)); near = renderDistance - shift; }
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(mode, camera, partialTick, near, far);
        if (MinecraftForge.EVENT_BUS.post(event)) { near = event.getNearPlaneDistance(); far = event.getFarPlaneDistance(); }
        RenderSystem.setShaderFogStart(near);
        RenderSystem.setShaderFogEnd(far);
    }
}
