/*
 * Builds the render types for the emissive layer drawn by AresMesh, one per texture, and caches
 * them. The class extends RenderType only to reach its builder and state fields, and its private
 * constructor is never called.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class AresRenderType extends RenderType {
    /**
     * Keyed by texture, so repeated emissive calls for one texture return the same instance.
     */
    private static final Map<ResourceLocation, RenderType> CACHE = new HashMap<>();

    private AresRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                           boolean crumble, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumble, sort, setup, clear);
    }

    static RenderType emissive(ResourceLocation texture) {
        // Named from the texture path, for example ares_seams_textures/item/ares_steel.png. Uses
        // QUADS mode to match AresMesh's four-vertex faces.
        return CACHE.computeIfAbsent(texture, t -> m_173215_("ares_seams_" + t.m_135815_(),
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
                        .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                        .m_110685_(RenderType.f_110139_)
                        .m_110663_(f_110113_).m_110661_(f_110110_).m_110687_(f_110115_).m_110691_(false)));
    }
}
