/*
 * Supplies the two render types the gateway renderer draws with, built lazily and cached in static
 * fields. On shader registration it creates the starsea shader, stores it in sky through the
 * callback, and clears both cached types so the next surface() or frame() call rebuilds them.
 * surface() binds sky and sets its EffectTime uniform each time the type is set up, while frame()
 * uses a built-in game shader. Check ready() before surface(), because its setup lambda
 * dereferences sky.
 */
package dev.belnerix.sanctuary.gateway.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// ── Render types for the gateway ────────────────────────────────────────────
// The surface uses the mod's star-sea shader, driven by an EffectTime uniform;
// the frame is drawn with translucent vertex-colored quads.

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GatewayMaterials extends RenderType {
    private static ShaderInstance sky;
    private static RenderType surface;
    private static RenderType frame;

    private GatewayMaterials() {
        super("sanctuary_gate", DefaultVertexFormat.f_85819_,
                VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Clearing these forces both types to be rebuilt on their next request after the shader is
        // registered again.
        surface = null;
        frame = null;
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("belnerix", "sanctuary_starsea"), DefaultVertexFormat.f_85819_),
                shader -> sky = shader);
    }

    /**
     * False until the registration callback has stored the shader; the renderer skips the star
     * quad until then.
     */
    public static boolean ready() { return sky != null; }

    public static RenderType surface() {
        if (surface == null) {
            surface = m_173215_("sanctuary_starsea", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 256, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() -> {
                                var level = Minecraft.m_91087_();
                                // Runs at each setup of the type, so EffectTime is refreshed every
                                // draw: a time value divided by 20, or 0 when no client level is
                                // loaded.
                                sky.m_173356_("EffectTime").m_5985_(level.f_91073_ == null ? 0.0f : (level.f_91073_.m_46467_() + level.m_91296_()) / 20.0f);
                                return sky;
                            }))
                            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false));
        }
        return surface;
    }

    public static RenderType frame() {
        if (frame == null) {
            // Larger size argument than surface's 256, since one ring emits 96 segments of 8
            // vertices, 768 in all.
            frame = m_173215_("sanctuary_platinum", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 8192, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
        return frame;
    }
}
