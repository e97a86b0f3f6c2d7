/*
 * Loads a statue triangle mesh from a JSON descriptor and draws it from cached GPU vertex buffers.
 * load reads the vertex floats, resolves the texture and recursively builds up to two lower levels
 * of detail, which render hands off to by camera distance. render then picks one of three paths: a
 * shader-pipeline buffer when StatueShaderBridge is active and its cache works, per-frame
 * streaming when that cache fails, or a static buffer drawn with the shader that registerShader
 * stores. Emissive and GUI passes keep their own buffers, and close releases all of them on the
 * render thread.
 */
package dev.belnerix.client.statue;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.belnerix.vfx.LodPolicy;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Statue triangle mesh with cached GPU buffers for world, shader-pack, emissive and GUI rendering. */
final class ArtemisTriangleMesh implements AutoCloseable {
    /**
     * Floats per vertex in the vertex array, as the code reads them: 0–2 position, 3–5 normal, 6–7
     * texture coordinates, 8–10 colour, and 11 the factor the code calls ao.
     */
    private static final int STRIDE = 12;
    /**
     * System property read once at class load; when set, render never tries the cached shader
     * buffer and always streams.
     */
    private static final boolean FORCE_STREAM = Boolean.getBoolean("statue.shader.forceStream");

    /**
     * System property read once at class load that turns on the console lines printed on load,
     * upload and release.
     */
    private static final boolean DIAGNOSTICS = Boolean.getBoolean("artemis.mesh.diagnostics");

    private final float[] vertices;
    private final StatueMeshData data;
    private final ResourceLocation texture;
    private final RenderType bufferedType;
    /**
     * Static, and filled only by the registerShader callback; the static-buffer path in render
     * reads it, so registration must happen before that path draws.
     */
    private static ShaderInstance shader;
    /**
     * Each buffer is built lazily on the first draw of its pass and nulled by close; shaderGpu and
     * emissiveGpu are also dropped when the bridge pipeline object changes.
     */
    private VertexBuffer gpu, shaderGpu, emissiveGpu, guiGpu;
    /**
     * Pipeline object the emissive buffer was built for, compared by identity; null when it was
     * built without the shader bridge.
     */
    private Object emissivePipeline;
    /**
     * Positions of the light, overlay and entity attributes in the emissive buffer's format; the
     * entity position stays -1 when the format lacks it, which skips the constant-attribute step.
     */
    private int emissiveLightAttribute = -1, emissiveOverlayAttribute = -1, emissiveEntityAttribute = -1;
    private RenderType shaderType;
    private Object shaderPipeline;
    private int shaderUploads;
    /**
     * Attribute positions in the shader buffer's format, set while that buffer is built; the build
     * throws unless all three are found.
     */
    private int lightAttribute, overlayAttribute, entityAttribute;
    /**
     * Set once the shader cache throws; from then on render streams for this mesh instead of
     * retrying.
     */
    private boolean shaderCacheFailed;
    /**
     * Scratch matrix reused by every draw for model-view times the pose, so no matrix is allocated
     * per frame.
     */
    private final Matrix4f modelView = new Matrix4f();
    private int uploads;
    /**
     * Next lower level of detail; it stays null when the descriptor has no "lod" object, and
     * lodDistanceSquared is then unused.
     */
    private ArtemisTriangleMesh lod;
    private float lodDistanceSquared;

    static void registerShader(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("belnerix", "artemis_statue"), DefaultVertexFormat.f_85811_),
                loaded -> shader = loaded);
    }

    private ArtemisTriangleMesh(StatueMeshData data, ResourceLocation texture) {
        this.data = data; this.vertices = data.vertices(); this.texture = texture;
        this.bufferedType = RenderType.m_110452_(texture);
    }

    /**
     * Entry point for the top level, which starts at depth 0.
     */
    static ArtemisTriangleMesh load(JsonObject descriptor) throws IOException {
        return load(descriptor, 0);
    }

    private static ArtemisTriangleMesh load(JsonObject descriptor, int depth) throws IOException {
        // Depths 0, 1 and 2 are accepted, so a chain holds the base mesh plus at most two lower
        // levels; a third nested "lod" throws.
        if (depth > 2) throw new IOException("Too many statue LOD levels");
        ResourceLocation resource = new ResourceLocation(descriptor.get("triangle_mesh").getAsString());
        int expected = descriptor.get("triangles").getAsInt();
        // The triangle count must lie in 1 to 200,000 before it is handed to StatueMeshData.read
        // as the expected size.
        if (expected < 1 || expected > 200_000) throw new IOException("Invalid Artemis triangle count");
        try (InputStream in = new BufferedInputStream(Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_())) {
            StatueMeshData data = StatueMeshData.read(in, expected);
            // Meshy albedo meshes are reordered for GPU upload.
            if (descriptor.get("texture").getAsString().endsWith("_meshy_albedo.png")) data = data.orderedForGpu();
            if (DIAGNOSTICS) System.out.println("ARTEMIS_MESH_LOAD triangles=" + expected + " retainedBytes=" + data.retainedBytes() + " path=" + (StatueShaderBridge.active() ? "shader-vbo" : "static-vbo"));
            // The texture is resolved from this descriptor, so each level of detail resolves its
            // own.
            ArtemisTriangleMesh mesh = new ArtemisTriangleMesh(data, StatueTextures.resolve(Minecraft.m_91087_().m_91098_(), descriptor));
            if (descriptor.has("lod")) {
                JsonObject lower = descriptor.getAsJsonObject("lod");
                float distance = lower.get("distance").getAsFloat();
                // NaN, infinite, zero and negative distances are rejected before recursing.
                if (!Float.isFinite(distance) || distance <= 0.0F) throw new IOException("Invalid Artemis LOD");
                mesh.lod = load(lower, depth + 1);
                mesh.lodDistanceSquared = LodPolicy.squaredDistance(distance);
                // Only checked when the child has a level of its own: the child's squared switch
                // distance, already set by the recursive load, must exceed this level's, otherwise
                // loading fails.
                if (mesh.lod.lod != null && mesh.lod.lodDistanceSquared <= mesh.lodDistanceSquared) throw new IOException("Unordered statue LOD distances");
            }
            return mesh;
        }
    }

    /**
     * Builds the static buffer on the first call and returns the cached one after that.
     */
    private VertexBuffer buffer() {
        if (gpu != null) return gpu;
        // Meshy atlas meshes upload their indexed storage unless expanded drawing is forced.
        boolean indexed = texture.m_135815_().endsWith("_meshy_albedo.png") && data.indexed()
                && !Boolean.getBoolean("belnerix.statue.expanded");
        // Indexed storage uploads each stored vertex once; expanded storage walks every triangle
        // corner through data.offset.
        int stored = indexed ? data.storedVertexCount() : data.vertexCount();
        BufferBuilder builder = new BufferBuilder(stored * 32);
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85811_);
        for (int corner = 0; corner < stored; corner++) {
            // Indexed data is read in order at corner × STRIDE; expanded data maps each corner to
            // its float offset.
            int i = indexed ? corner * STRIDE : data.offset(corner);
            // A fixed directional light is baked into the colour: the normal dotted with (0.44,
            // 0.72, -0.535), clamped at zero.
            float lambert = Math.max(0.0F, 0.44F * vertices[i + 3] + 0.72F * vertices[i + 4] - 0.535F * vertices[i + 5]);
            // E.g. normal (0,1,0) gives lambert 0.72 and shade ao × 0.888, while (0,0,1) gives 0
            // and shade ao × 0.60, the floor.
            float shade = vertices[i + 11] * (0.60F + 0.40F * lambert);
            builder
                    .m_5483_(vertices[i], vertices[i + 1], vertices[i + 2])
                    .m_85950_(vertices[i + 8] * shade, vertices[i + 9] * shade, vertices[i + 10] * shade, 1.0F)
                    .m_7421_(vertices[i + 6], vertices[i + 7])
                    .m_85969_(0)
                    .m_5601_(vertices[i + 3], vertices[i + 4], vertices[i + 5])
                    .m_5752_();
        }
        BufferBuilder.RenderedBuffer built = builder.m_231175_();
        // The layout is checked before upload, so a mismatch fails before any GPU buffer exists.
        StaticStatueGpuBuffer.verifyLayout(built, data, indexed);
        VertexBuffer created = indexed ? StaticStatueGpuBuffer.uploadIndexed(built, data) : upload(built);
        gpu = created;
        uploads++;
        if (DIAGNOSTICS) System.out.println("ARTEMIS_MESH_UPLOAD triangles=" + data.vertexCount() / 3 + " count=" + uploads + " cached=1");
        return created;
    }

    /**
     * The squared camera distance picks the level, and a lower level may delegate again to its own
     * lower level.
     */
    void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay, double distanceSquared) {
        if (lod != null && LodPolicy.useLower(distanceSquared, lodDistanceSquared)) {
            lod.render(pose, buffers, light, overlay, distanceSquared);
            return;
        }
        if (StatueShaderBridge.active()) {
            // The cached path is tried only while streaming isn't forced, the cache hasn't failed
            // before, and the bridge reports cache support.
            if (!FORCE_STREAM && !shaderCacheFailed && StatueShaderBridge.cacheAvailable()) try {
                renderShaderCached(pose, light, overlay);
                return;
            } catch (RuntimeException | LinkageError e) {
                // Any runtime or linkage failure disables the cache for this mesh for good and
                // frees its buffer; this frame then falls through to streaming.
                shaderCacheFailed = true;
                if (shaderGpu != null) { shaderGpu.close(); shaderGpu = null; }
                LogUtils.getLogger().warn("Statue shader cache unavailable for this renderer; using standard entity submission", e);
            }
            // The streaming path resubmits every vertex each frame with this frame's pose, light
            // and overlay, so it needs no cached buffer.
            VertexConsumer out = buffers.m_6299_(bufferedType);
            for (int t = 0; t < data.vertexCount(); t += 3) for (int corner = 0; corner < 4; corner++) {
                // Each triangle is submitted as a quad whose last corner repeats the third vertex.
                int i = data.offset(t + Math.min(corner, 2));
                float ao = vertices[i + 11];
                out.m_252986_(pose.m_85850_().m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                        .m_85950_(vertices[i + 8] * ao, vertices[i + 9] * ao, vertices[i + 10] * ao, 1.0F)
                        .m_7421_(vertices[i + 6], vertices[i + 7])
                        .m_86008_(overlay)
                        .m_85969_(light)
                        .m_252939_(pose.m_85850_().m_252943_(), vertices[i + 3], vertices[i + 4], vertices[i + 5])
                        .m_5752_();
            }
            return;
        }
        // Static path: the statue's own shader, with light passed as the StatueLight uniform
        // rather than per vertex.
        VertexBuffer mesh = buffer();
        if (StaticStatueGpuBuffer.PROFILE) StaticStatueGpuBuffer.frameDraws++;
        RenderType state = StatueMaterialRenderTypes.stone(texture);
        state.m_110185_();
        try {
            RenderSystem.enableCull();
            // Light is split into its low and high 16 bits; e.g. 15728880 (0xF000F0) becomes 240
            // and 240.
            RenderSystem.setShader(() -> shader); shader.m_173348_("StatueLight").m_142326_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
            modelView.set(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
            mesh.m_85921_(); mesh.m_253207_(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        } finally { VertexBuffer.m_85931_(); state.m_110188_(); }
    }

    /**
     * Draws the shader-pipeline buffer, building it first when missing; it throws when the vertex
     * format lacks the needed attributes, which render catches and turns into streaming.
     */
    private void renderShaderCached(PoseStack pose, int light, int overlay) {
        // A changed shader pipeline invalidates the cached buffer, so it is rebuilt at that point.
        Object pipeline = StatueShaderBridge.pipeline();
        if (shaderGpu != null && shaderPipeline != pipeline) { shaderGpu.close(); shaderGpu = null; }
        // The wrapped type is made once and kept, even when the pipeline later changes.
        if (shaderType == null) shaderType = StatueShaderBridge.wrap(bufferedType);
        shaderType.m_110185_();
        try {
            if (shaderGpu == null) {
                // Initial capacity is 64 bytes per quad corner at four corners per triangle; e.g.
                // 300 vertices give 400 corners and 25,600 bytes.
                BufferBuilder builder = new BufferBuilder(data.vertexCount() * 4 / 3 * 64);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                for (int t = 0; t < data.vertexCount(); t += 3) for (int corner = 0; corner < 4; corner++) {
                    // Corners 0 to 3 map to triangle vertices 0, 1, 2 and 2.
                    int i = data.offset(t + Math.min(corner, 2));
                    float ao = vertices[i + 11];
                    builder.m_5483_(vertices[i], vertices[i + 1], vertices[i + 2])
                            .m_85950_(vertices[i + 8] * ao, vertices[i + 9] * ao, vertices[i + 10] * ao, 1.0F)
                            .m_7421_(vertices[i + 6], vertices[i + 7]).m_86008_(0)
                            .m_85969_(0).m_5601_(vertices[i + 3], vertices[i + 4], vertices[i + 5]).m_5752_();
                }
                BufferBuilder.RenderedBuffer built = builder.m_231175_();
                // Attribute indices come from the element names of the built buffer's format.
                ImmutableList<String> names = built.m_231198_().f_85733_().m_166911_();
                lightAttribute = names.indexOf("UV2");
                overlayAttribute = names.indexOf("UV1");
                entityAttribute = names.indexOf("iris_Entity");
                if (lightAttribute < 0 || overlayAttribute < 0 || entityAttribute < 0) {
                    built.m_231200_();
                    throw new IllegalStateException("Statue cache requires Iris extended entity vertices: " + names);
                }
                shaderGpu = upload(built);
                shaderPipeline = pipeline;
                shaderUploads++;
                if (DIAGNOSTICS) System.out.println("STATUE_SHADER_UPLOAD triangles=" + data.vertexCount() / 3 + " count=" + shaderUploads + " verticesCached=" + data.vertexCount() * 4 / 3);
            }
            shaderGpu.m_85921_();
            // Light, overlay and entity ids are supplied as constant attributes per draw
            // instead of being read from the cached vertex data.
            GL20.glDisableVertexAttribArray(lightAttribute);
            // Light and overlay use the same low/high 16-bit split as the static path's uniform.
            GL30.glVertexAttribI2i(lightAttribute, light & 0xFFFF, (light >>> 16) & 0xFFFF);
            GL20.glDisableVertexAttribArray(overlayAttribute);
            GL30.glVertexAttribI2i(overlayAttribute, overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
            GL20.glDisableVertexAttribArray(entityAttribute);
            GL30.glVertexAttribI3i(entityAttribute, StatueShaderBridge.entity(), StatueShaderBridge.block(), StatueShaderBridge.item());
            modelView.set(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
            shaderGpu.m_253207_(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        } finally { VertexBuffer.m_85931_(); shaderType.m_110188_(); }
    }

    /** Emissive mask pass drawn over the same statue geometry. */
    void renderEmissive(PoseStack pose, MultiBufferSource buffers, ResourceLocation mask, float opacity) {
        renderEmissive(pose, buffers, mask, opacity, 1.0F, 1.0F, 1.0F);
    }

    /** Emissive mask pass tinted with the given colour. */
    void renderEmissive(PoseStack pose, MultiBufferSource buffers, ResourceLocation mask, float opacity, float red, float green, float blue) {
        // Zero or negative opacity draws nothing and builds nothing.
        if (opacity <= 0.0F) return;
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109911_();
        // The bridge pipeline is used only when the bridge is active and its cache available;
        // otherwise pipeline is null, and a buffer built for the bridge is dropped.
        boolean iris = StatueShaderBridge.active() && StatueShaderBridge.cacheAvailable();
        Object pipeline = iris ? StatueShaderBridge.pipeline() : null;
        // The geometry doesn't depend on the mask, so one cached buffer serves any mask.
        if (emissiveGpu != null && emissivePipeline != pipeline) { emissiveGpu.close(); emissiveGpu = null; }
        RenderType type = StatueMaterialRenderTypes.emissive(mask);
        if (iris) type = StatueShaderBridge.wrap(type);
        // The shader colour is copied before the pass and restored in finally, so the tint and
        // opacity don't reach later draws.
        float[] before = RenderSystem.getShaderColor().clone();
        type.m_110185_();
        try {
            if (emissiveGpu == null) {
                BufferBuilder builder = new BufferBuilder(data.vertexCount() * 4 / 3 * 64);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                for (int t = 0; t < data.vertexCount(); t += 3) for (int corner = 0; corner < 4; corner++) {
                    int i = data.offset(t + Math.min(corner, 2));
                    // Vertices are pushed slightly outward along the normal so this second shell
                    // stays in front of the base statue.
                    builder.m_5483_(vertices[i] + vertices[i + 3] * 8e-05,
                                    vertices[i + 1] + vertices[i + 4] * 8e-05,
                                    vertices[i + 2] + vertices[i + 5] * 8e-05)
                            .m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(vertices[i + 6], vertices[i + 7])
                            .m_86008_(0).m_85969_(15728880)
                            .m_5601_(vertices[i + 3], vertices[i + 4], vertices[i + 5]).m_5752_();
                }
                BufferBuilder.RenderedBuffer built = builder.m_231175_();
                ImmutableList<String> names = built.m_231198_().f_85733_().m_166911_();
                emissiveLightAttribute = names.indexOf("UV2");
                emissiveOverlayAttribute = names.indexOf("UV1");
                emissiveEntityAttribute = names.indexOf("iris_Entity");
                // Unlike the shader path, missing attributes don't throw; the index stays -1 and
                // the constant-attribute step is skipped.
                emissiveGpu = upload(built);
                emissivePipeline = pipeline;
                if (DIAGNOSTICS) System.out.println("SACRED_EMISSIVE_UPLOAD triangles=" + data.vertexCount() / 3 + " mask=" + mask);
            }
            RenderSystem.setShaderColor(red, green, blue, opacity);
            emissiveGpu.m_85921_();
            if (iris && emissiveEntityAttribute >= 0) {
                GL20.glDisableVertexAttribArray(emissiveLightAttribute);
                GL30.glVertexAttribI2i(emissiveLightAttribute, 240, 240);
                GL20.glDisableVertexAttribArray(emissiveOverlayAttribute);
                GL30.glVertexAttribI2i(emissiveOverlayAttribute, 0, 0);
                GL20.glDisableVertexAttribArray(emissiveEntityAttribute);
                GL30.glVertexAttribI3i(emissiveEntityAttribute, StatueShaderBridge.entity(), StatueShaderBridge.block(), StatueShaderBridge.item());
            }
            modelView.set(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
            emissiveGpu.m_253207_(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        } finally {
            VertexBuffer.m_85931_();
            type.m_110188_();
            RenderSystem.setShaderColor(before[0], before[1], before[2], before[3]);
        }
    }

    /** Cached full-bright inventory representation of the statue. */
    void renderGui(PoseStack pose, MultiBufferSource buffers) {
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109911_();
        bufferedType.m_110185_();
        try {
            // Full light and the overlay constant are baked in once, so this buffer is never
            // rebuilt for a pipeline change.
            if (guiGpu == null) {
                BufferBuilder builder = new BufferBuilder(data.vertexCount() * 4 / 3 * 64);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                for (int t = 0; t < data.vertexCount(); t += 3) for (int corner = 0; corner < 4; corner++) {
                    int i = data.offset(t + Math.min(corner, 2));
                    float ao = vertices[i + 11];
                    builder.m_5483_(vertices[i], vertices[i + 1], vertices[i + 2])
                            .m_85950_(vertices[i + 8] * ao, vertices[i + 9] * ao, vertices[i + 10] * ao, 1.0F)
                            .m_7421_(vertices[i + 6], vertices[i + 7]).m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(15728880).m_5601_(vertices[i + 3], vertices[i + 4], vertices[i + 5]).m_5752_();
                }
                guiGpu = upload(builder.m_231175_());
                if (DIAGNOSTICS) System.out.println("SACRED_GUI_UPLOAD triangles=" + data.vertexCount() / 3 + " cached=1");
            }
            modelView.set(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
            guiGpu.m_85921_();
            guiGpu.m_253207_(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        } finally { VertexBuffer.m_85931_(); bufferedType.m_110188_(); }
    }

    /** GUI emissive overlay drawn with the cached GUI geometry; skipped until that geometry exists. */
    void renderGuiEmissive(PoseStack pose, MultiBufferSource buffers, ResourceLocation mask, float opacity) {
        // Depends on renderGui having built guiGpu; until then it returns without drawing.
        if (guiGpu == null || opacity <= 0.0F) return;
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109911_();
        RenderType type = StatueMaterialRenderTypes.emissive(mask);
        float[] before = RenderSystem.getShaderColor().clone();
        type.m_110185_();
        try {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, opacity);
            modelView.set(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
            guiGpu.m_85921_();
            guiGpu.m_253207_(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        } finally {
            VertexBuffer.m_85931_();
            type.m_110188_();
            RenderSystem.setShaderColor(before[0], before[1], before[2], before[3]);
        }
    }

    /**
     * The success flag closes the new buffer if uploading throws, so a failed upload leaves no
     * buffer behind.
     */
    private static VertexBuffer upload(BufferBuilder.RenderedBuffer built) {
        VertexBuffer created = new VertexBuffer(VertexBuffer.Usage.STATIC);
        boolean success = false;
        try { created.m_85921_(); created.m_231221_(built); success = true; return created; }
        finally { VertexBuffer.m_85931_(); if (!success) created.close(); }
    }

    @Override
    public void close() {
        // Lower levels close first, recursively.
        if (lod != null) lod.close();
        VertexBuffer retired = gpu, retiredShader = shaderGpu, retiredEmissive = emissiveGpu, retiredGui = guiGpu;
        // Fields are cleared before disposal so later draws build fresh buffers instead of using
        // closed ones.
        gpu = null; shaderGpu = null; emissiveGpu = null; guiGpu = null; shaderPipeline = null; emissivePipeline = null;
        Runnable dispose = () -> {
            if (retired != null) retired.close();
            if (retiredShader != null) retiredShader.close();
            if (retiredEmissive != null) retiredEmissive.close();
            if (retiredGui != null) retiredGui.close();
        };
        // Buffers are closed on the render thread: at once when already there, otherwise queued as
        // a render call.
        if (RenderSystem.isOnRenderThread()) dispose.run(); else RenderSystem.recordRenderCall(dispose::run);
        // The count reports only the static buffer.
        if (DIAGNOSTICS) System.out.println("ARTEMIS_MESH_RELEASE buffers=" + ((retired == null ? 0 : 1)));
    }
}
