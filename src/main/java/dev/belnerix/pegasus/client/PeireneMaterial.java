/*
 * Registers the peirene_surface shader on the client mod bus and keeps the loaded instance in a
 * static field that the registration callback sets. get() can be called before any shader exists:
 * it picks between a fallback keyed on the marble texture and the shared SURFACE render type.
 * SURFACE reads the field through a supplier instead of capturing it, so it draws with whatever
 * instance the field holds at that moment.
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

/** Carved marble surface drawn with a custom shader; falls back to a plain entity
 * cutout while the shader is not loaded. */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class PeireneMaterial {
    /**
     * Shared by the fallback and by SURFACE's texture shard, so both paths sample the same image.
     */
    private static final ResourceLocation MARBLE = new ResourceLocation("belnerix",
            "textures/block/olympus_light_carved_marble.png");
    /**
     * Null until the callback passed at registration runs; from then on get() returns SURFACE.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) throws IOException {
        // The ShaderInstance constructor throws IOException when the shader resources cannot be
        // read, and this handler passes it on rather than catching it.
        e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation(
                "belnerix", "peirene_surface"), DefaultVertexFormat.f_85812_),
                s -> shader = s);
    }

    static RenderType get() {
        // Type.SURFACE is reached only in the non-null branch, so Type and its field are first
        // initialised only after a shader has been stored.
        return shader == null ? RenderType.m_110458_(MARBLE) : Type.SURFACE;
    }

    private PeireneMaterial() {
    }

    /**
     * Extends RenderType only to reach its protected factory, state shards and constants from a
     * static field; the class is used only through SURFACE.
     */
    private static final class Type extends RenderType {
        private Type() {
            super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false,
                    false, () -> {}, () -> {});
        }

        static final RenderType SURFACE = m_173215_("peirene_carved_marble_gold",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192,
                false, false, CompositeState.m_110628_().m_173292_(new ShaderStateShard(
                        () -> shader)).m_173290_(new TextureStateShard(
                        MARBLE, true, false)).m_110685_(f_110134_)
                        .m_110671_(f_110152_).m_110677_(f_110154_)
                        .m_110661_(f_110110_).m_110663_(f_110113_)
                        .m_110687_(f_110114_)
                        .m_110691_(true));
    }
}
