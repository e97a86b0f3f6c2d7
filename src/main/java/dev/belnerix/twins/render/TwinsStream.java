/*
 * Reroutes glTF drawing for one shared model asset through a cached fast path. render installs a
 * per-instance State in a thread-local scope around GltfRenderer.render, and emit only acts while
 * that scope is set. For each primitive, emit skins positions and normals, reusing the result
 * while the palette and joint count stay equal. It then transforms, colors and packs every vertex
 * into nine ints and writes the triangles either vertex by vertex or through one putBulkData copy
 * from a native buffer. Whenever a condition is unmet, emit returns false without writing; release
 * and clear drop the cached state and free the native buffer.
 */
package dev.belnerix.twins.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.twins.render.mixin.TwinsBufferAccess;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.model.AlphaMode;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitiveAccess;
import org.lytharalab.gfbs.gltf.api.model.GltfTextureInfo;
import org.lytharalab.gfbs.gltf.api.model.PrimitiveMode;
import org.lytharalab.gfbs.gltf.client.render.GltfVertexTransforms;

/**
 * Mode-gated fast stream for the shared Alo glTF model. It intercepts the
 * already-selected base/emissive glTF passes, skins shared glTF geometry once
 * per unique palette and writes packed vertices directly into Minecraft's
 * BufferBuilder, either vertex by vertex or as one bulk upload.
 */
public final class TwinsStream {
    /**
     * The default is "bulk", and "original" turns the fast path off entirely; any other value
     * keeps it on but selects the per-vertex path, because BULK is then false.
     */
    public static final String MODE = System.getProperty("belnerix.twinsStream", "bulk");
    /**
     * Packed colors put red in the low byte of an int, so only on little-endian memory do the bulk
     * bytes come out in red, green, blue, alpha order.
     */
    private static final boolean ENABLED = !MODE.equals("original") && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    private static final boolean BULK = MODE.equals("bulk");
    /**
     * Keyed by object identity, so two equal but distinct instances get separate caches.
     */
    private static final Map<GltfInstance, State> STATES = new IdentityHashMap<>();
    /**
     * Holds the State of the render call in progress on this thread, which is how emit finds its
     * instance.
     */
    private static final ThreadLocal<State> SCOPE = new ThreadLocal<>();
    /**
     * expanded is a heap staging array that only grows through ensure; upload is native memory
     * from MemoryUtil and uploadInts is an int view over the same bytes.
     */
    private static ByteBuffer upload; private static IntBuffer uploadInts; private static int[] expanded = new int[0];
    /**
     * Counters and stage timings are updated by the methods below; the nanos fields accumulate
     * System.nanoTime deltas.
     */
    public static long created, closed, emits, fallbacks, verticesSkinned, skinCacheHits, skinNanos, packNanos, expandNanos, submitNanos; public static boolean hookObserved;
    /**
     * ClassValue caches one PassAccess per pass class, so the reflective lookup runs once per
     * class rather than once per emit.
     */
    private static final ClassValue<PassAccess> PASSES = new ClassValue<>() {
        @Override protected PassAccess computeValue(Class<?> type) { return new PassAccess(type); }
    };
    private static final class PassAccess {
        final Method kind, texture, scale, red, green, blue;
        PassAccess(Class<?> type) {
            // getDeclaredMethod finds only methods declared on the class itself. A missing method
            // surfaces as IllegalStateException from PASSES.get, which emit's RuntimeException
            // catch turns into a fallback.
            try { kind = method(type, "kind"); texture = method(type, "textureInfo"); scale = method(type, "colorScale");
                red = method(type, "redMultiplier"); green = method(type, "greenMultiplier"); blue = method(type, "blueMultiplier"); }
            catch (ReflectiveOperationException x) { throw new IllegalStateException(x); }
        }
        /**
         * setAccessible lets these accessors be invoked even when the pass type or its methods are
         * not public.
         */
        static Method method(Class<?> type, String name) throws ReflectiveOperationException { Method m = type.getDeclaredMethod(name); m.setAccessible(true); return m; }
    }
    private static final class Geometry {
        final GltfPrimitive primitive; final float[] pos, norm, weights, uv0, uv1, colors; final int[] joints, indices; final int count; final boolean supported;
        Geometry(GltfPrimitive primitive) {
            this.primitive = primitive; pos = GltfPrimitiveAccess.positions(primitive); norm = GltfPrimitiveAccess.normals(primitive);
            weights = GltfPrimitiveAccess.weights(primitive); joints = GltfPrimitiveAccess.joints(primitive); uv0 = GltfPrimitiveAccess.texCoords0(primitive);
            uv1 = GltfPrimitiveAccess.texCoords1(primitive); colors = GltfPrimitiveAccess.colors(primitive); indices = GltfPrimitiveAccess.indices(primitive); count = primitive.vertexCount();
            // Only plain triangles without morph targets, with normals and with every attribute
            // sized to the vertex count, are accepted. For example, count 100 needs 300 position
            // and normal floats, 400 joints and weights, 200 per UV set, and 300 or 400 color
            // floats.
            supported = primitive.mode() == PrimitiveMode.TRIANGLES && primitive.morphTargets().isEmpty() && norm != null
                && pos.length == count * 3 && norm.length == count * 3 && (joints == null || joints.length == count * 4)
                && (weights == null || weights.length == count * 4) && (colors == null || colors.length == count * 3 || colors.length == count * 4)
                && (uv0 == null || uv0.length == count * 2) && (uv1 == null || uv1.length == count * 2);
        }
    }
    /**
     * Shared across all instances and keyed by primitive identity, so each primitive's attribute
     * arrays are fetched and checked once.
     */
    private static final Map<GltfPrimitive, Geometry> GEOMETRY = new IdentityHashMap<>();
    private static final class Stream {
        /**
         * Per vertex, skinned holds six floats (position then normal), packed holds nine ints and
         * transformedNormal holds three floats.
         */
        final Geometry g; final float[] skinned; final int[] packed; final float[] transformedNormal; final float[] scratch = new float[6];
        /**
         * ready starts false, which forces the first skin call to compute.
         */
        float[] lastPalette; int lastJointCount = Integer.MIN_VALUE; boolean ready;
        Stream(Geometry g) { this.g = g; skinned = new float[g.count * 6]; packed = new int[g.count * 9]; transformedNormal = new float[g.count * 3]; }
        void skin(float[] palette, int jointCount) {
            // Arrays.equals compares element by element and treats two nulls as equal, so
            // unskinned geometry is computed once and then always hits the cache.
            if (ready && lastJointCount == jointCount && Arrays.equals(lastPalette, palette)) { skinCacheHits++; return; }
            long start = System.nanoTime();
            for (int v = 0; v < g.count; v++) {
                int j = v * 3, o = v * 6;
                // Without a palette or skin attributes, the rest-pose position and normal are
                // copied unchanged.
                if (palette == null || g.joints == null || g.weights == null)
                    { scratch[0] = g.pos[j]; scratch[1] = g.pos[j + 1]; scratch[2] = g.pos[j + 2]; scratch[3] = g.norm[j]; scratch[4] = g.norm[j + 1]; scratch[5] = g.norm[j + 2]; }
                else GltfVertexTransforms.skinVertex(v, g.pos[j], g.pos[j + 1], g.pos[j + 2], g.norm[j], g.norm[j + 1], g.norm[j + 2], g.joints, g.weights, palette, jointCount, scratch);
                System.arraycopy(scratch, 0, skinned, o, 6);
            }
            // The palette is copied rather than referenced, because comparing a reused array
            // against itself would always match. The copy array is reallocated only when the
            // length changes.
            if (palette == null) lastPalette = null; else { if (lastPalette == null || lastPalette.length != palette.length) lastPalette = new float[palette.length]; System.arraycopy(palette, 0, lastPalette, 0, palette.length); }
            lastJointCount = jointCount; ready = true; verticesSkinned += g.count; skinNanos += System.nanoTime() - start;
        }
    }
    private static final class State { final Map<GltfPrimitive, Stream> streams = new IdentityHashMap<>(); final GltfInstance instance; State(GltfInstance instance) { this.instance = instance; created++; } }

    /**
     * Counts the instances that currently have a State.
     */
    public static int active() { return STATES.size(); }
    public static void render(GltfInstance instance, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        // Any asset whose id parts m_135827_ and m_135815_ do not match these two strings is drawn
        // by the plain renderer with no scope set.
        if (!ENABLED || !instance.asset().id().m_135827_().equals("belnerix") ||
                !instance.asset().id().m_135815_().equals("models/entity/alo/alo_shared.glb")) {
            GltfRenderer.render(instance, poseStack, bufferSource, light, overlay); return;
        }
        // The previous scope is saved and restored in finally, so nested render calls and
        // exceptions leave the outer state intact.
        State state = STATES.computeIfAbsent(instance, State::new), previous = SCOPE.get(); SCOPE.set(state);
        try { GltfRenderer.render(instance, poseStack, bufferSource, light, overlay); }
        finally { if (previous == null) SCOPE.remove(); else SCOPE.set(previous); }
    }
    public static boolean emit(VertexConsumer consumer, GltfPrimitive primitive, GltfMaterial material, Object pass,
            Matrix4f model, Matrix3f normal, float[] palette, int jointCount, float[] morph, int light, int overlay, float alpha) {
        State state = SCOPE.get(); if (state == null || !ENABLED) return false; hookObserved = true;
        // The mixin accessor must report the f_85812_ format and TRIANGLES mode, since putBulkData
        // receives the nine-int layout as raw bytes.
        if (!(consumer instanceof BufferBuilder builder) || !builder.m_85732_() || ((TwinsBufferAccess) builder).twins$format() != DefaultVertexFormat.f_85812_
                || ((TwinsBufferAccess) builder).twins$mode() != VertexFormat.Mode.TRIANGLES) { fallbacks++; return false; }
        Geometry g = GEOMETRY.computeIfAbsent(primitive, Geometry::new); if (!g.supported) { fallbacks++; return false; }
        final boolean base; final GltfTextureInfo texture; final float scale, r, gc, b;
        // The pass counts as the base pass only when its kind enum is named BASE; every other kind
        // takes the emissive branch. Cast and unboxing failures fall back.
        try { PassAccess access = PASSES.get(pass.getClass()); base = ((Enum<?>) access.kind.invoke(pass)).name().equals("BASE"); texture = (GltfTextureInfo) access.texture.invoke(pass);
            scale = (Float) access.scale.invoke(pass); r = (Float) access.red.invoke(pass); gc = (Float) access.green.invoke(pass); b = (Float) access.blue.invoke(pass); }
        catch (ReflectiveOperationException | RuntimeException x) { fallbacks++; return false; }
        // Streams live per instance and per primitive, so each instance keeps its own skinning
        // cache.
        Stream stream = state.streams.computeIfAbsent(primitive, key -> new Stream(g));
        // A zero rotation skips the trigonometry and uses cos 1, sin 0.
        stream.skin(palette, jointCount); long start = System.nanoTime(); float cos = texture.rotation() == 0f ? 1f : (float) Math.cos(texture.rotation()), sin = texture.rotation() == 0f ? 0f : (float) Math.sin(texture.rotation());
        // texCoord 1 selects the second UV set, and any other value selects the first. c is the
        // number of color components per vertex: 400 colors over 100 vertices gives 4.
        float[] uv = texture.texCoord() == 1 ? g.uv1 : g.uv0; int c = g.colors == null ? 0 : g.colors.length / g.count;
        // In MASK mode the material's base alpha is left out of vertex alpha.
        float factorAlpha = material.alphaMode() == AlphaMode.MASK ? 1f : material.baseColorAlpha();
        // Each vertex packs 9 ints: position xyz, RGBA color, uv, overlay, light, packed normal.
        for (int v = 0; v < g.count; v++) {
            int o = v * 9, k = v * 6; float x = stream.skinned[k], y = stream.skinned[k + 1], z = stream.skinned[k + 2], nx = stream.skinned[k + 3], ny = stream.skinned[k + 4], nz = stream.skinned[k + 5];
            int[] out = stream.packed;
            // JOML is column-major, so m30, m31 and m32 are the translation; the position is
            // transformed as a point with w equal to 1.
            out[o] = Float.floatToRawIntBits(model.m00() * x + model.m10() * y + model.m20() * z + model.m30());
            out[o + 1] = Float.floatToRawIntBits(model.m01() * x + model.m11() * y + model.m21() * z + model.m31());
            out[o + 2] = Float.floatToRawIntBits(model.m02() * x + model.m12() * y + model.m22() * z + model.m32());
            float red, green, blue, a;
            // Base color is vertex color times material base color times the pass multiplier.
            // Alpha reads a fourth color component only when c is 4.
            if (base) { red = (g.colors == null ? 1f : g.colors[v * c]) * material.baseColorRed() * r;
                green = (g.colors == null ? 1f : g.colors[v * c + 1]) * material.baseColorGreen() * gc;
                blue = (g.colors == null ? 1f : g.colors[v * c + 2]) * material.baseColorBlue() * b;
                a = (g.colors == null || c < 4 ? 1f : g.colors[v * c + 3]) * factorAlpha * alpha; }
            else { float strength = scale * alpha; red = material.emissiveRed() * strength * r;
                green = material.emissiveGreen() * strength * gc; blue = material.emissiveBlue() * strength * b; a = 1f; }
            out[o + 3] = channel(red) | (channel(green) << 8) | (channel(blue) << 16) | (channel(a) << 24);
            // The UV is scaled, then rotated, then offset. With rotation 0, u becomes offsetU plus
            // u times scaleU.
            float u = uv == null ? 0f : uv[v * 2], vv = uv == null ? 0f : uv[v * 2 + 1], su = u * texture.scaleU(), sv = vv * texture.scaleV();
            out[o + 4] = Float.floatToRawIntBits(texture.offsetU() + cos * su - sin * sv);
            out[o + 5] = Float.floatToRawIntBits(texture.offsetV() + sin * su + cos * sv);
            out[o + 6] = overlay; out[o + 7] = light;
            float tnx = normal.m00() * nx + normal.m10() * ny + normal.m20() * nz, tny = normal.m01() * nx + normal.m11() * ny + normal.m21() * nz,
                  tnz = normal.m02() * nx + normal.m12() * ny + normal.m22() * nz;
            // The float normals are kept because the per-vertex path passes floats rather than the
            // packed bytes.
            stream.transformedNormal[v * 3] = tnx; stream.transformedNormal[v * 3 + 1] = tny; stream.transformedNormal[v * 3 + 2] = tnz;
            // For example, 1.0 packs to 127 and -1.0 packs to 129, the byte -127 masked to 255.
            // The cast truncates, so 0.5 gives 63.
            out[o + 8] = normalByte(tnx) | (normalByte(tny) << 8) | (normalByte(tnz) << 16);
        }
        // Indexed geometry draws indices.length vertices, and non-indexed geometry draws every
        // vertex. A trailing partial triangle is dropped, so 100 indices draw 99.
        packNanos += System.nanoTime() - start; int count = g.indices == null ? g.count : g.indices.length; count -= count % 3;
        if (!BULK) { start = System.nanoTime();
            // Each index selects the vertex's nine packed ints, and the color int is split back
            // into four bytes.
            for (int n = 0; n < count; n++) { int o = (g.indices == null ? n : g.indices[n]) * 9, col = stream.packed[o + 3], nn = stream.packed[o + 8];
                consumer.m_5483_(Float.intBitsToFloat(stream.packed[o]), Float.intBitsToFloat(stream.packed[o + 1]), Float.intBitsToFloat(stream.packed[o + 2]))
                    .m_6122_(col & 255, col >>> 8 & 255, col >>> 16 & 255, col >>> 24 & 255)
                    .m_7421_(Float.intBitsToFloat(stream.packed[o + 4]), Float.intBitsToFloat(stream.packed[o + 5]))
                    .m_86008_(overlay).m_85969_(light)
                    .m_5601_(stream.transformedNormal[(g.indices == null ? n : g.indices[n]) * 3],
                        stream.transformedNormal[(g.indices == null ? n : g.indices[n]) * 3 + 1],
                        stream.transformedNormal[(g.indices == null ? n : g.indices[n]) * 3 + 2])
                    .m_5752_(); }
            submitNanos += System.nanoTime() - start; emits++; return true;
        }
        // De-indexing copies nine ints per index, so shared vertices are duplicated: 6 indices
        // give 54 ints. multiplyExact throws rather than wrapping on overflow.
        int ints = Math.multiplyExact(count, 9); ensure(ints); start = System.nanoTime(); for (int n = 0; n < count; n++) { int o = (g.indices == null ? n : g.indices[n]) * 9; System.arraycopy(stream.packed, o, expanded, n * 9, 9); }
        // Writes through uploadInts do not move upload's position, so position 0 and a limit of
        // ints times 4 bytes expose exactly the written region.
        expandNanos += System.nanoTime() - start; start = System.nanoTime(); upload.clear(); uploadInts.clear(); uploadInts.put(expanded, 0, ints); upload.position(0); upload.limit(ints * 4);
        builder.putBulkData(upload); submitNanos += System.nanoTime() - start; emits++; return true;
    }
    /**
     * For example, 0.5 rounds to 128, and values outside 0 to 1 clamp to 0 or 255.
     */
    private static int channel(float value) { return Math.max(0, Math.min(255, Math.round(value * 255f))); }
    private static int normalByte(float value) { return ((byte) (Math.max(-1f, Math.min(1f, value)) * 127f)) & 255; }
    /**
     * Grows only, freeing the old native buffer before allocating count times 4 bytes in native
     * order.
     */
    private static void ensure(int count) { if (expanded.length >= count) return; expanded = new int[count]; if (upload != null) MemoryUtil.memFree(upload);
        upload = MemoryUtil.memAlloc(Math.multiplyExact(count, 4)).order(ByteOrder.nativeOrder()); uploadInts = upload.asIntBuffer(); }
    /**
     * Removing the last instance triggers clear, which also drops the geometry and the native
     * buffer.
     */
    public static void release(GltfInstance instance) { if (STATES.remove(instance) != null) closed++; if (STATES.isEmpty()) clear(); }
    public static void clear() {
        // Instances still present are counted as closed. SCOPE is removed only for the calling
        // thread.
        closed += STATES.size(); STATES.clear(); GEOMETRY.clear();
        if (upload != null) MemoryUtil.memFree(upload); upload = null; uploadInts = null; expanded = new int[0]; SCOPE.remove();
    }
    private TwinsStream() {}
}
