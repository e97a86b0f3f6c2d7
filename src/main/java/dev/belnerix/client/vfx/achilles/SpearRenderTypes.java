/*
 * Defines the two translucent render types that draw the spear's ribbon texture and registers the
 * client assets they need. HAND uses a built-in shader with one vertex format; WORLD uses the
 * custom achilles_flow shader with another format and an extra output state. The shader is read
 * through a supplier and only assigned when RegisterShadersEvent fires, so WORLD cannot draw with
 * it before that event; the same subscriber also registers the extra shard model.
 */
package dev.belnerix.client.vfx.achilles;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Extending RenderType gives access to its protected factory and state shards; the private
 * constructor is never called here.
 */
public final class SpearRenderTypes extends RenderType {
    private SpearRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                             int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                             Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("belnerix", "textures/effect/achilles/ribbon.png");
    private static ShaderInstance shader;
    public static final RenderType HAND = m_173215_("achilles_hand",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192,
            false, false, RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
                    .m_173290_(new RenderStateShard.TextureStateShard(TEXTURE, true, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
    public static final RenderType WORLD = m_173215_("achilles_world",
            DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 8192,
            false, false, RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(TEXTURE, true, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110675_(f_110126_)
                    .m_110691_(false));

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class Models {
        @SubscribeEvent
        public static void shader(RegisterShadersEvent e) throws IOException {
            // The callback stores the loaded instance, and it also runs again when shaders are
            // reloaded, replacing the stored one.
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    new ResourceLocation("belnerix", "achilles_flow"),
                    DefaultVertexFormat.f_85819_), s -> shader = s);
        }

        @SubscribeEvent
        public static void models(ModelEvent.RegisterAdditional e) {
            // Registered as an extra model so the shard model is baked and available even though
            // no block or item refers to it.
            e.register(new ResourceLocation("belnerix", "effect/achilles/shard"));
        }
    }
}
