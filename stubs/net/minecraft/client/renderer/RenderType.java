// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a named render state with vertex format/mode; vanilla factories; drawing only counts vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling, sortOnUpload;
    private final Optional<RenderType> asOptional;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize; this.affectsCrumbling = affectsCrumbling; this.sortOnUpload = sortOnUpload;
        this.asOptional = Optional.of(this);
    }

    /** format, mode */
    public VertexFormat m_110508_() { return format; }
    public VertexFormat.Mode m_173186_() { return mode; }
    Optional<RenderType> asOptional() { return asOptional; }

    /** end: finishes the builder and "draws" it (counted by BufferUploader); GL state shards are not applied. */
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        if (!builder.m_85732_()) return;
        if (sortOnUpload) builder.m_277127_(sorting);
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /** create */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }
    private static RenderType create(String name, VertexFormat format, CompositeState state) {
        return m_173215_(name, format, VertexFormat.Mode.QUADS, 256, true, false, state);
    }

    // ---- vanilla factories (memoized per texture, so equal requests give the same type)
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private static RenderType cached(String key, java.util.function.Supplier<RenderType> make) { return CACHE.computeIfAbsent(key, k -> make.get()); }
    private static RenderType entityType(String name, ResourceLocation texture, TransparencyStateShard transparency, CullStateShard cull, boolean outline) {
        return cached(name + "/" + texture + "/" + outline, () -> create(name, DefaultVertexFormat.f_85812_, CompositeState.m_110628_()
                .m_173290_(new TextureStateShard(texture, false, false)).m_110685_(transparency).m_110661_(cull)
                .m_110671_(f_110152_).m_110677_(f_110154_).m_110691_(outline)));
    }

    public static RenderType entitySolid(ResourceLocation texture) { return entityType("entity_solid", texture, f_110134_, f_110158_, true); }
    /** entityCutout */
    public static RenderType m_110452_(ResourceLocation texture) { return entityType("entity_cutout", texture, f_110134_, f_110158_, true); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) { return entityType("entity_cutout_no_cull", texture, f_110134_, f_110110_, outline); }
    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) { return entityCutoutNoCull(texture, true); }
    public static RenderType entityCutoutNoCullZOffset(ResourceLocation texture, boolean outline) { return entityType("entity_cutout_no_cull_z_offset", texture, f_110134_, f_110110_, outline); }
    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return entityType("armor_cutout_no_cull", texture, f_110134_, f_110110_, true); }
    public static RenderType entityDecal(ResourceLocation texture) { return entityType("entity_decal", texture, f_110134_, f_110158_, false); }
    /** entityTranslucent */
    public static RenderType m_110454_(ResourceLocation texture, boolean outline) { return entityType("entity_translucent", texture, f_110139_, f_110110_, outline); }
    public static RenderType m_110473_(ResourceLocation texture) { return m_110454_(texture, true); }
    /** entityTranslucentEmissive */
    public static RenderType m_234338_(ResourceLocation texture) { return entityType("entity_translucent_emissive", texture, f_110139_, f_110110_, true); }
    /** beaconBeam */
    public static RenderType m_110460_(ResourceLocation texture, boolean translucent) { return entityType("beacon_beam", texture, translucent ? f_110139_ : f_110134_, f_110158_, false); }

    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.f_85811_, CompositeState.m_110628_().m_110671_(f_110152_).m_110691_(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.f_85811_, CompositeState.m_110628_().m_110685_(f_110139_).m_110671_(f_110152_).m_110691_(true));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.f_85815_, CompositeState.m_110628_().m_110685_(f_110136_).m_110687_(f_110115_).m_110691_(false));
    private static final RenderType LINES = m_173215_("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 256, false, false, CompositeState.m_110628_().m_110685_(f_110139_).m_110661_(f_110110_).m_110691_(false));
    private static final RenderType GLINT_DIRECT = create("entity_glint_direct", DefaultVertexFormat.f_85817_, CompositeState.m_110628_().m_110685_(f_110136_).m_110687_(f_110115_).m_110661_(f_110110_).m_110691_(false));
    private static final RenderType GUI = m_173215_("gui", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false, CompositeState.m_110628_().m_110685_(f_110139_).m_110663_(f_110113_).m_110691_(false));
    /** gui (the mod calls it by this name) */
    public static RenderType gui() { return GUI; }
    /** cutout, translucent, lightning, lines, entityGlintDirect */
    public static RenderType m_110463_() { return CUTOUT; }
    public static RenderType m_110466_() { return TRANSLUCENT; }
    public static RenderType m_110502_() { return LIGHTNING; }
    public static RenderType m_110504_() { return LINES; }
    public static RenderType m_110493_() { return GLINT_DIRECT; }

    /** The shards of a render type. */
    public static final class CompositeState {
        final List<RenderStateShard> states;
        final boolean outline;
        private CompositeState(List<RenderStateShard> states, boolean outline) { this.states = states; this.outline = outline; }

        /** builder */
        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard texture = f_110147_;
            private RenderStateShard shader = new ShaderStateShard(), transparency = f_110134_, depth = f_110113_, cull = f_110158_,
                    lightmap = f_110153_, overlay = f_110155_, output = f_110123_, writeMask = f_110114_;
            CompositeStateBuilder() {}
            public CompositeStateBuilder m_173290_(EmptyTextureStateShard s) { texture = s; return this; }
            public CompositeStateBuilder m_173292_(ShaderStateShard s) { shader = s; return this; }
            public CompositeStateBuilder m_110685_(TransparencyStateShard s) { transparency = s; return this; }
            public CompositeStateBuilder m_110663_(DepthTestStateShard s) { depth = s; return this; }
            public CompositeStateBuilder m_110661_(CullStateShard s) { cull = s; return this; }
            public CompositeStateBuilder m_110671_(LightmapStateShard s) { lightmap = s; return this; }
            public CompositeStateBuilder m_110677_(OverlayStateShard s) { overlay = s; return this; }
            public CompositeStateBuilder m_110675_(OutputStateShard s) { output = s; return this; }
            public CompositeStateBuilder m_110687_(WriteMaskStateShard s) { writeMask = s; return this; }
            /** createCompositeState */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(List.of(texture, shader, transparency, depth, cull, lightmap, overlay, output, writeMask), outline);
            }
        }
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_), () -> state.states.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }
        @Override public String toString() { return "RenderType[" + f_110133_ + ":" + state.states + "]"; }
    }
}
