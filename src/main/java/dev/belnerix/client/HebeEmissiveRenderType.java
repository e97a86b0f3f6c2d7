/*
 * Builds and caches one quad render type per texture for the glowing Hebe overlay, so every draw
 * of the same texture shares one batch. Each type uses a fixed shader with the given texture and
 * blending, depth and cull state shards, and is named after the texture path. Extending RenderType
 * gives this class access to the factory method and the state shards.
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

public final class HebeEmissiveRenderType extends RenderType {
    /**
     * Keyed by texture, so repeated calls with one texture always return the same instance.
     */
    private static final Map<ResourceLocation, RenderType> CACHE = new HashMap<>();

    private HebeEmissiveRenderType(
            String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumble, boolean sort,
            Runnable setup, Runnable clear
    ) {
        super(name, format, mode, size, crumble, sort, setup, clear);
    }

    /**
     * The texture is bound with blur and mipmapping off, in quad mode with a 4096-byte buffer and
     * no crumbling or sorting; the final composite state flag is false.
     */
    public static RenderType layer(ResourceLocation texture) {
        return CACHE.computeIfAbsent(texture, t -> m_173215_(
                "hebe_divinity_" + t.m_135815_(),
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
                        .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                        .m_110685_(f_110136_)
                        .m_110663_(f_110113_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110691_(false)
        ));
    }
}
