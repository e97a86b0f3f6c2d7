/*
 * Defines the astral eye and nebula render types and loads their two shaders. The class extends
 * RenderType only to reach its protected factory and state shards, and it is never instantiated.
 * Shaders registered on the client mod bus are stored in static fields. The render types read
 * those fields when drawn, so types built at class initialization use the shaders once loaded and
 * a built-in shader before then.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
final class CoeusAstralMaterials extends RenderType {
    private static ShaderInstance flowShader;
    private static ShaderInstance glowShader;

    /**
     * These must stay above the render types, because static fields initialize in order and make
     * would otherwise receive null textures.
     */
    static final ResourceLocation FRAME = texture("eye_frame");
    static final ResourceLocation IRIS = texture("iris");
    static final RenderType EYE_FRAME = make("eye_frame", FRAME, false, false, false);
    static final RenderType EYE_IRIS = make("eye_iris", IRIS, false, false, false);
    static final RenderType NEBULA = make("nebula", null, false, false, true);
    static final RenderType FLOW = make("flow", null, true, false, true);

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("belnerix",
                "textures/effect/coeus55/" + name + ".png");
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // The callbacks store the loaded instances that the shader suppliers in make read.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("belnerix", "coeus_astral_flow"),
                        DefaultVertexFormat.f_85819_),
                shader -> flowShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("belnerix", "coeus_astral_glow"),
                        DefaultVertexFormat.f_85819_),
                shader -> glowShader = shader);
    }

    /**
     * repeat selects a custom shader with no texture, and glow prefers the glow shader and a
     * different transparency state. depth switches between two write-mask states. Textured types
     * use the fallback shader with blur on and mipmaps off.
     */
    private static RenderType make(String name, ResourceLocation image, boolean glow,
                                   boolean depth, boolean repeat) {
        return m_173215_("coeus56_" + name, DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS,
                4096, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> repeat && flowShader != null
                                ? glow && glowShader != null ? glowShader : flowShader
                                : GameRenderer.m_172820_()))
                        .m_173290_(repeat
                                ? f_110147_
                                : new RenderStateShard.TextureStateShard(image, true, false))
                        .m_110685_(glow ? f_110136_ : f_110139_)
                        .m_110661_(f_110110_).m_110663_(f_110113_)
                        .m_110687_(depth ? f_110114_ : f_110115_)
                        .m_110675_(f_110126_).m_110691_(false));
    }

    /**
     * Present only to satisfy the superclass, and the no-op setup and clear actions never run.
     */
    private CoeusAstralMaterials() {
        super("coeus_astral", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 256, false,
                true, () -> {
        }, () -> {
        });
    }
}
