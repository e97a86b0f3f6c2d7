/*
 * Builds and caches shader-backed render types for the horn relic forms, GROWTH and HARVEST, using
 * two shaders registered on the client mod bus. material() returns the base surface type, falling
 * back to a plain texture type until the main shader has loaded. glow() draws an extra pass for
 * the harvest horn, sliding its rim quad corners along their edges. The shader state pushes
 * per-draw uniforms each time a type is applied, reading the static shader fields at that moment.
 */
package dev.belnerix.client.relicmodel;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;

/** Shader-backed render types for the horn relics. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HornRadiance {
    /**
     * form is stored as 1 for HARVEST and 0 otherwise, and tier is clamped to 0..4, so keys that
     * would draw identically share one cached type; glow keeps the rim pass type separate from the
     * base material.
     */
    private record Key(ResourceLocation texture, int form, int tier, boolean glow) {}
    private static ShaderInstance shader;
    private static ShaderInstance glowShader;
    /**
     * Plain HashMap with no locking; its size at insertion time also names each new render type.
     */
    private static final Map<Key, RenderType> TYPES = new HashMap<>();

    public static boolean horn(RelicMeshes.Form form) {
        return form == RelicMeshes.Form.GROWTH || form == RelicMeshes.Form.HARVEST;
    }

    /**
     * Both shaders are needed for the glow pass, while material() only checks the main shader.
     */
    public static boolean ready() { return shader != null && glowShader != null; }

    @SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
        // Each shader registration drops the cached types, so naming starts again from
        // olympian_horn_0.
        TYPES.clear();
        // The callbacks store the loaded shaders in the static fields; the vertex format matches
        // the one the render types declare.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("belnerix", "horn_relic"), DefaultVertexFormat.f_85812_), s -> shader = s);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("belnerix", "horn_glow"), DefaultVertexFormat.f_85812_), s -> glowShader = s);
    }

    public static RenderType material(ResourceLocation texture, RelicMeshes.Form form, int tier) {
        if (shader == null) return RenderType.m_110458_(texture);
        // The tier is clamped, so tier 7 maps to 4 and tier -2 maps to 0.
        Key key = new Key(texture, form == RelicMeshes.Form.HARVEST ? 1 : 0, Math.max(0, Math.min(4, tier)), false);
        return TYPES.computeIfAbsent(key, Type::make);
    }

    /** Emits the glowing rim surface of the harvest horn. */
    public static void glow(RelicMeshes.Mesh mesh, PoseStack.Pose pose, MultiBufferSource buffers,
                            ResourceLocation texture, RelicMeshes.Form form, int tier, int overlay) {
        if (!ready() || form != RelicMeshes.Form.HARVEST) return;
        Key key = new Key(texture, 1, Math.max(0, Math.min(4, tier)), true);
        VertexConsumer out = buffers.m_6299_(TYPES.computeIfAbsent(key, Type::make));
        float[] vertices = mesh.vertices();
        Matrix3f normals = RelicModelRenderer.normalMatrix(pose);
        // Derive the rim edge from the U spread between adjacent corners of each quad.
        final float thickness = 0.97F;
        final float curve = 1.5999999F;
        // Each quad spans 48 floats: four vertices of 12 (position 0-2, normal 3-5, colour 6-8,
        // atlas U 9, atlas V 10, material 11), as RelicMeshes.load lays them out.
        for (int v = 0; v < vertices.length; v += 12 * 4) {
            int atlas = (int) vertices[v + 11];
            if (atlas != 6 || vertices[v + 10] < 0.5F) continue; // material 6 quads in the upper atlas half only
            for (int c = 0; c < 4; ++c) {
                int offset = v + c * 12;
                // Corners 0 and 1 use the edge from corner 0 to corner 1, and corners 2 and 3 use
                // the edge from corner 3 to corner 2, so both sides of the quad slide in the same
                // U direction.
                int low = c < 2 ? v : v + 12 * 3;
                int high = c < 2 ? v + 12 : v + 12 * 2;
                // Multiplying by 4 undoes the quarter-width atlas cell, and dividing by 0.97
                // undoes the cell margin, giving the raw U spread; an atlas U step of 0.1 gives
                // 0.1 × 4 / 0.97 ≈ 0.412.
                float dv = (vertices[high + 9] - vertices[low + 9]) * 4.0F / thickness;
                // An edge with no U spread has no direction and would divide by zero, so the corner
                // is emitted in place.
                if (Math.abs(dv) < 1.0e-5F) dv = Float.POSITIVE_INFINITY;
                // Inverts the atlas mapping for column 1, where material 6 sits, and centres the
                // raw U: raw u 1.0 gives local 0.5 and span 0.8, while raw u 0.5 gives 0 and no
                // shift.
                float local = (vertices[offset + 9] * 4.0F - 1.0F - 0.015F) / thickness - 0.5F;
                float span = local * curve;
                // Small offset along the vertex normal.
                float inward = 0.001F;
                // The edge vector divided by the raw U spread is the position change per unit of
                // U, so scaling it by span pushes the corner along the edge; the normal term adds
                // the small lift.
                float x = vertices[offset] + (vertices[high] - vertices[low]) / dv * span
                        + vertices[offset + 3] * inward;
                float y = vertices[offset + 1] + (vertices[high + 1] - vertices[low + 1]) / dv * span
                        + vertices[offset + 4] * inward;
                float z = vertices[offset + 2] + (vertices[high + 2] - vertices[low + 2]) / dv * span
                        + vertices[offset + 5] * inward;
                // Uses a fixed full-bright light value and white vertex colour at slightly reduced
                // alpha, and keeps the mesh's UV, so the glow ignores world lighting.
                out.m_252986_(pose.m_252922_(), x, y, z).m_85950_(1.0F, 1.0F, 1.0F, 0.9764706F)
                        .m_7421_(vertices[offset + 9], vertices[offset + 10]).m_86008_(overlay).m_85969_(15728880)
                        .m_252939_(normals, vertices[offset + 3], vertices[offset + 4], vertices[offset + 5]).m_5752_();
            }
        }
    }

    private static final class Type extends RenderType {
        Type() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {}); }
        /**
         * Builds a QUADS type with an 8192-byte buffer; the base and glow variants differ in the
         * shader they bind and in the two states chosen by key.glow().
         */
        static RenderType make(Key key) {
            return m_173215_("olympian_horn_" + TYPES.size(), DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 8192, false, false, CompositeState.m_110628_()
                    .m_173292_(new ShaderStateShard(() -> {
                        // This supplier runs whenever the type is set up, so time, density and the
                        // bake flag are refreshed on every draw rather than fixed when the type is
                        // built.
                        var s = key.glow() ? glowShader : shader;
                        s.m_173356_("DivineTime").m_5985_(RelicRadiance.time());
                        s.m_173356_("DivineForm").m_5985_(key.form());
                        // Density falls to 0 while RelicRadiance is disabled, and the system
                        // property belnerix.horn.bake is reread on every draw.
                        s.m_173356_("DivineDensity").m_5985_(RelicRadiance.enabled() ? RelicRadiance.density(key.tier()) : 0.0F);
                        s.m_173356_("HornBaking").m_5985_(Boolean.getBoolean("belnerix.horn.bake") ? 1.0F : 0.0F);
                        s.m_173356_("HornGlowPass").m_5985_(key.glow() ? 1.0F : 0.0F);
                        return s;
                    }))
                    .m_173290_(new TextureStateShard(key.texture(), true, false))
                    .m_110685_(key.glow() ? f_110135_ : f_110134_).m_110671_(f_110152_).m_110677_(f_110154_)
                    .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(key.glow() ? f_110115_ : f_110114_).m_110691_(true));
        }
    }
    private HornRadiance() {}
}
