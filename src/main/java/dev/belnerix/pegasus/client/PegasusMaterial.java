/*
 * Supplies the render type for the pegasus surface. A mod-bus handler loads the pegasus_surface
 * shader and stores it once the loader hands it back. Until then, get() returns a vanilla render
 * type built from PegasusRenderer.MATERIAL, and afterwards it returns the custom SURFACE type.
 * SURFACE's shader shard reads the static field through a supplier, so it uses whatever shader is
 * stored when it is applied.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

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
public final class PegasusMaterial {
    /**
     * Written by the registration callback and read by get() and by the SURFACE supplier; it is
     * null until shaders are registered.
     */
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Uses the same f_85812_ vertex format that SURFACE declares, so the shader's inputs line
        // up with the vertices written under that type.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("belnerix", "pegasus_surface"),
                DefaultVertexFormat.f_85812_), made -> shader = made);
    }

    // Falls back to a vanilla render type until the custom shader is loaded.
    static RenderType get() {
        return shader == null
                ? RenderType.m_110473_(PegasusRenderer.MATERIAL)
                : Type.SURFACE;
    }

    // Subclass only to reach RenderType's protected factory and shard constants.
    private static final class Type extends RenderType {
        /**
         * Present only to satisfy RenderType's constructor; nothing in this class creates a Type.
         */
        private Type() {
            super("unused", DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 256, false, false, () -> { }, () -> { });
        }

        /**
         * Created when Type is first initialised. get() only reaches it after shader is non-null,
         * so the fallback path never forces this initialisation.
         */
        static final RenderType SURFACE = m_173215_("pegasus_natural_surface",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, true, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_173290_(new RenderStateShard.TextureStateShard(PegasusRenderer.MATERIAL, true, false))
                        .m_110685_(Type.f_110139_)
                        .m_110671_(Type.f_110152_)
                        .m_110677_(Type.f_110154_)
                        .m_110661_(Type.f_110110_)
                        .m_110663_(Type.f_110113_)
                        .m_110687_(Type.f_110114_)
                        .m_110691_(true));
    }

    private PegasusMaterial() {
    }
}
