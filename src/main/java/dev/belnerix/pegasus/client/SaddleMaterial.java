/*
 * Works the same way as the marble material, but for the saddle_surface shader and the
 * PegasusRenderer.WHITE texture. The shader is stored from the registration callback, and get()
 * returns a fallback until that happens. After that it returns the shared SURFACE type, whose
 * shader shard reads the field through a supplier at draw time.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class SaddleMaterial {
    /**
     * Null until the registration callback runs.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void register(RegisterShadersEvent e) throws IOException {
        // An IOException raised while reading the shader resources propagates out of this handler.
        e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation(
                        "belnerix", "saddle_surface"),
                DefaultVertexFormat.f_85812_), s -> shader = s);
    }

    static RenderType get() {
        // Type.SURFACE is reached only in the second branch, which delays its initialisation until
        // a shader has been stored.
        return shader == null ? RenderType.m_110458_(PegasusRenderer.WHITE) : Type.SURFACE;
    }

    private SaddleMaterial() {
    }

    /**
     * Subclassed only to reach RenderType's protected factory, shards and constants.
     */
    private static final class Type extends RenderType {
        private Type() {
            super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                    false, false, () -> {}, () -> {});
        }

        /**
         * Samples the white texture with both texture shard flags set to false, whereas the marble
         * type passes true as the first flag.
         */
        static final RenderType SURFACE = m_173215_("peirene_saddle_crafted_surface",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192,
                false, false, CompositeState.m_110628_()
                        .m_173292_(new ShaderStateShard(() -> shader))
                        .m_173290_(new TextureStateShard(PegasusRenderer.WHITE, false, false))
                        .m_110685_(f_110134_)
                        .m_110671_(f_110152_).m_110677_(f_110154_)
                        .m_110661_(f_110110_).m_110663_(f_110113_)
                        .m_110687_(f_110114_).m_110691_(true));
    }
}
