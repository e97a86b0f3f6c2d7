/*
 * Declares the render types used by WarfistGeometry: color-only quads in core and glow variants
 * and a textured sigil variant, each in world and hand versions. All six are built once when the
 * class loads; core, glow and texture only choose among them by the hand flag.
 */
package dev.belnerix.client.ares;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Render types for the warfist effects, split by world/hand and core/glow/sigil. */
public final class WarfistRenderTypes extends RenderType {
    /**
     * Subclassing RenderType gives access to its protected builder and state shards; the
     * constructor is not called in this class.
     */
    private WarfistRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                               boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Each name combines the hand or world and core, glow or sigil parts, so the six types have
     * distinct names such as ares_warfist_hand_glow.
     */
    public static final RenderType WORLD_CORE = color(false, false);
    public static final RenderType WORLD_GLOW = color(false, true);
    public static final RenderType HAND_CORE = color(true, false);
    public static final RenderType HAND_GLOW = color(true, true);
    public static final RenderType WORLD_SIGIL = sigil(false);
    public static final RenderType HAND_SIGIL = sigil(true);

    private static RenderType color(boolean hand, boolean glow) {
        // The hand flag changes only the layering shard and the glow flag changes only the
        // transparency shard; every other state is shared by all four color types.
        return m_173215_("ares_warfist_" + (hand ? "hand_" : "world_") + (glow ? "glow" : "core"),
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                .m_110685_(glow ? f_110136_ : f_110139_)
                .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                .m_110675_(hand ? f_110123_ : f_110126_).m_110691_(false));
    }

    /**
     * The same states as the color types, plus a sigil texture and a textured shader with a
     * matching vertex format, in a smaller buffer of 512.
     */
    private static RenderType sigil(boolean hand) {
        return m_173215_("ares_warfist_" + (hand ? "hand_" : "world_") + "sigil",
            DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 512, false, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172820_))
                .m_173290_(new RenderStateShard.TextureStateShard(
                    new ResourceLocation("belnerix", "textures/effect/ares/warfist_sigils.png"), true, false))
                .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                .m_110675_(hand ? f_110123_ : f_110126_).m_110691_(false));
    }

    public static RenderType core(boolean hand) { return hand ? HAND_CORE : WORLD_CORE; }
    public static RenderType glow(boolean hand) { return hand ? HAND_GLOW : WORLD_GLOW; }
    public static RenderType texture(boolean hand) { return hand ? HAND_SIGIL : WORLD_SIGIL; }
}
