/*
 * Defines four render types for relic ornaments from one factory with three switches: textured or
 * plain colour, transparent routing, and the animated halo texture. Other drawing code asks
 * buffers for the static fields SOLID, GLOW, FUR and HALO. Types built with transparentLocation
 * output through RELIC_TARGET. RELIC_TARGET binds a target from f_91060_ while drawing and rebinds
 * m_91385_() afterwards.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
final class AppearanceMaterials extends RenderType {
    /**
     * The halo texture is used only when animatedTexture is true; every other textured type gets
     * the wool texture.
     */
    static final ResourceLocation HALO_TEXTURE = new ResourceLocation(
            "belnerix", "textures/relic/omphalos_halo.png");
    static final ResourceLocation WOOL_TEXTURE = new ResourceLocation(
            "belnerix", "textures/relic/golden_fleece_wool.png");
    // With shader transparency on, glowing layers are drawn into the entity target.
    private static final RenderStateShard.OutputStateShard RELIC_TARGET =
            new RenderStateShard.OutputStateShard("relic_safe_entity_target",
                    () -> {
                        // Setup binds only when m_91085_() is true and the target is non-null;
                        // otherwise drawing stays on whatever target is already bound.
                        final var minecraft = Minecraft.m_91087_();
                        final RenderTarget target = minecraft.f_91060_.m_109829_();
                        if (Minecraft.m_91085_() && target != null) {
                            target.m_83947_(false);
                        }
                    },
                    () -> {
                        // Teardown checks the same m_91085_() condition as setup but not the null
                        // target, so it rebinds m_91385_() even when setup bound nothing.
                        if (Minecraft.m_91085_()) {
                            Minecraft.m_91087_().m_91385_().m_83947_(false);
                        }
                    });
    static final RenderType SOLID;
    static final RenderType GLOW;
    static final RenderType FUR;
    static final RenderType HALO;

    static {
        // Only GLOW and HALO take the transparent path, and only FUR and HALO are textured, with
        // FUR using the wool texture.
        SOLID = make("metal", false, false, false);
        GLOW = make("light", false, true, false);
        FUR = make("fleece", true, false, false);
        HALO = make("halo", true, true, true);
    }

    /**
     * The texture switch picks both the vertex format and the shader. transparentLocation picks
     * the sort flag, write mask, transparency and output shard. animatedTexture picks the halo
     * texture and overrides the transparency choice.
     */
    private static RenderType make(
            final String name,
            final boolean texture,
            final boolean transparentLocation,
            final boolean animatedTexture
    ) {
        // Each type asks for a 8192-byte buffer in QUADS mode, so callers must emit vertices in
        // groups of four.
        return m_173215_(
                "relic_appearance_" + name,
                texture ? DefaultVertexFormat.f_85819_ : DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS,
                8192,
                false,
                transparentLocation,
                CompositeState.m_110628_()
                        .m_173292_(new ShaderStateShard(() -> texture
                                ? GameRenderer.m_172820_()
                                : GameRenderer.m_172811_()))
                        .m_173290_(texture
                                ? new TextureStateShard(
                                        animatedTexture ? HALO_TEXTURE : WOOL_TEXTURE,
                                        true,
                                        false)
                                : f_110147_)
                        .m_110685_(animatedTexture
                                ? f_110139_
                                : transparentLocation
                                        ? f_110136_
                                        : f_110134_)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(transparentLocation ? f_110115_ : f_110114_)
                        .m_110675_(transparentLocation ? RELIC_TARGET : f_110123_)
                        .m_110691_(false)
        );
    }

    /**
     * The private constructor, with empty setup and teardown, only satisfies RenderType's
     * constructor; subclassing lets make call its protected statics unqualified.
     */
    private AppearanceMaterials() {
        super("relic_appearance", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {
            }, () -> {
        });
    }
}
