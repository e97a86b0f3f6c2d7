/*
 * Builds and caches RenderType instances for statue rendering: a stone type and an emissive type
 * per texture, each created on first request and reused, plus a single inventory glow type. The
 * class extends RenderType so its static methods can reach the protected factory and shard
 * constants; the private constructor only forwards to super.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** Render types for statue materials. */
final class StatueMaterialRenderTypes extends RenderType {
    private StatueMaterialRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
            int size, boolean crumble, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumble, sort, setup, clear);
    }

    /**
     * Per-texture caches; computeIfAbsent builds each type once and names it from the texture
     * path, e.g. statue_material_textures/statue/x.png.
     */
    private static final Map<ResourceLocation, RenderType> CACHE = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> EMISSIVE = new HashMap<>();
    /**
     * Uses the same shader and state shards as emissive, but with a fixed texture at
     * TextureAtlas.f_118259_ and the f_110136_ shard where emissive uses f_110139_.
     */
    private static final RenderType INVENTORY_GLOW = m_173215_("divine_inventory_glow",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
            .m_173290_(new RenderStateShard.TextureStateShard(
                    TextureAtlas.f_118259_, false, false))
            .m_110685_(RenderType.f_110136_)
            .m_110663_(RenderType.f_110113_)
            .m_110661_(RenderType.f_110110_)
            .m_110687_(RenderType.f_110115_)
            .m_110691_(false));

    static RenderType inventoryGlow() {
        return INVENTORY_GLOW;
    }

    /**
     * Builds the type on first call with shader m_172646_ and the f_110152_ shard. The first
     * TextureStateShard flag is true only for the textures the inline comment names:
     * belnerix:textures/statue/ares_meshy_albedo.png gives true,
     * belnerix:textures/statue/ares_marble.png gives false, and any other namespace gives false.
     */
    static RenderType stone(ResourceLocation texture) {
        return CACHE.computeIfAbsent(texture, t -> m_173215_(
                "statue_material_" + t.m_135815_(),
                DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 8192,
                false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172646_))
                        // Blur filtering only for the mod's Hebe gold marble and albedo textures.
                        .m_173290_(new RenderStateShard.TextureStateShard(t,
                                t.m_135827_().equals("belnerix")
                                        && (t.m_135815_().startsWith("textures/statue/hebe_")
                                                && t.m_135815_().endsWith("marble_gold.png")
                                        || t.m_135815_().startsWith("textures/statue/")
                                                && t.m_135815_().endsWith("_meshy_albedo.png")),
                                false))
                        .m_110671_(RenderType.f_110152_)
                        .m_110661_(RenderType.f_110110_)
                        .m_110691_(false)));
    }

    /**
     * Caches in the same way as stone but in a separate map, so one texture can have both a stone
     * type and a divine type; it uses a 2048 buffer and the same shader as the inventory glow.
     */
    static RenderType emissive(ResourceLocation texture) {
        return EMISSIVE.computeIfAbsent(texture, t -> m_173215_(
                "statue_divine_" + t.m_135815_(),
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 2048, false,
                false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
                        .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                        .m_110685_(RenderType.f_110139_)
                        .m_110663_(RenderType.f_110113_)
                        .m_110661_(RenderType.f_110110_)
                        .m_110687_(RenderType.f_110115_)
                        .m_110691_(false)));
    }
}
