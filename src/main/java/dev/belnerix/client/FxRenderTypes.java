/*
 * Builds a fixed set of RenderType constants during class initialization, each from a name, a
 * vertex format, QUADS mode, a size, two flags and a chain of inherited shard constants. The named
 * types differ only in which shards they choose. The hit sprites come from one helper that adds a
 * texture and picks transparency by a glow flag.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Central render states using the vanilla shader instances for this Minecraft version. */
public final class FxRenderTypes extends RenderType {
    /**
     * RenderType has no no-argument constructor, so a forwarding one is required; because it is
     * private, no instance is made outside this class.
     */
    private FxRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                          boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /**
     * The only named type with a texture (both texture booleans false), format f_85812_ and shader
     * m_172700_. It sets no m_110675_ shard, which leaves that state at the builder default.
     */
    public static final RenderType ITEM_FLOW = m_173215_("belnerix_item_flow", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 2048, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
            .m_173290_(new RenderStateShard.TextureStateShard(new ResourceLocation("belnerix", "textures/effect/weapon_flow.png"), false, false))
            .m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_)
            .m_110687_(f_110115_).m_110691_(false));
    public static final RenderType GLOW = m_173215_("belnerix_world_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_)
            .m_110687_(f_110115_).m_110675_(f_110126_).m_110691_(false));
    /**
     * Same chain as GLOW except transparency f_110139_ and size 1024.
     */
    public static final RenderType SHADE = m_173215_("belnerix_void_core", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1024, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
            .m_110687_(f_110115_).m_110675_(f_110126_).m_110691_(false));
    /**
     * Differs from GLOW in transparency f_110134_, in f_110114_ in place of f_110115_, and in its
     * final shard f_110123_, which no other type here uses.
     */
    public static final RenderType VOID_SOLID = m_173215_("belnerix_void_solid", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(f_110134_).m_110661_(f_110110_).m_110663_(f_110113_)
            .m_110687_(f_110114_).m_110675_(f_110123_).m_110691_(false));
    /**
     * Identical to GLOW except the final shard, f_110129_ instead of f_110126_.
     */
    public static final RenderType ENTITY_GLOW = m_173215_("belnerix_entity_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_)
            .m_110687_(f_110115_).m_110675_(f_110129_).m_110691_(false));
    /**
     * One of two types with the sort flag true and f_110158_ after transparency;
     * COEUS_SPELL_SURFACE repeats this chain except for f_110114_.
     */
    public static final RenderType SPIRIT_SURFACE = m_173215_("belnerix_spirit_surface", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(f_110139_).m_110661_(f_110158_).m_110663_(f_110113_)
            .m_110687_(f_110115_).m_110675_(f_110129_).m_110691_(false));
    /**
     * Shares f_110158_ and f_110129_ with COEUS_SPELL_SURFACE but uses transparency f_110134_,
     * f_110116_ (used by no other type here) and sort false.
     */
    public static final RenderType COEUS_SPELL_DEPTH = m_173215_("belnerix_coeus_spell_depth", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(f_110134_).m_110661_(f_110158_).m_110663_(f_110113_)
            .m_110687_(f_110116_).m_110675_(f_110129_).m_110691_(false));
    public static final RenderType COEUS_SPELL_SURFACE = m_173215_("belnerix_coeus_spell_surface", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(f_110139_).m_110661_(f_110158_).m_110663_(f_110113_)
            .m_110687_(f_110114_).m_110675_(f_110129_).m_110691_(false));
    /**
     * Same as SPIRIT_SURFACE except f_110110_ after transparency and sort false; compared with
     * SHADE, only the final shard and the size differ.
     */
    public static final RenderType ENTITY_SCAR = m_173215_("belnerix_entity_scar", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
            .m_110687_(f_110115_).m_110675_(f_110129_).m_110691_(false));

    /**
     * Static initializers run in textual order, so these five are built after the named types;
     * flash, ring and edge get GLOW's transparency, while rift and shards get SHADE's.
     */
    public static final RenderType[] HIT_SPRITES = {
            hitSprite("ex_hit_rift", false), hitSprite("ex_hit_flash", true),
            hitSprite("ex_hit_ring", true), hitSprite("ex_hit_shards", false),
            hitSprite("ex_hit_edge", true)
    };

    /**
     * The texture name is both the render-type suffix and the key for
     * SharedEffectTextures.hitPath. For example, "ex_hit_ring" yields the type name
     * "belnerix_ex_hit_ring". When glow is set it picks GLOW's transparency shard, and
     * otherwise SHADE's.
     */
    private static RenderType hitSprite(String texture, boolean glow) {
        // Uses format f_85819_, shader m_172820_, size 256 and a first texture boolean of true.
        // Because this runs during static initialization, a path from SharedEffectTextures.hitPath
        // that ResourceLocation rejects would make this class fail to initialize.
        return m_173215_("belnerix_" + texture, DefaultVertexFormat.f_85819_,
                VertexFormat.Mode.QUADS, 256, false, false, RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172820_))
                        .m_173290_(new RenderStateShard.TextureStateShard(
                                new ResourceLocation("belnerix", SharedEffectTextures.hitPath(texture)), true, false))
                        .m_110685_(glow ? f_110136_ : f_110139_)
                        .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                        .m_110675_(f_110126_).m_110691_(false));
    }
}
