/*
 * Replaces the GLTF library's vertex-by-vertex output for Hydra entity models with a cached bulk
 * upload on the render thread. render puts a State into a thread-local scope around the library
 * render call, and emit uses that scope to take over only primitives from that State's asset. For
 * each primitive, a Stream skins the vertices against the joint palette and packs each vertex into
 * nine ints. It then expands the index list and copies the result into an off-heap buffer, which
 * goes to the builder in one putBulkData call. When neither the palette nor any pack input has
 * changed, the previous upload buffer is submitted again without repacking.
 */
package dev.belnerix.hydra;

import com.mojang.blaze3d.systems.RenderSystem;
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
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.model.AlphaMode;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfMesh;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitiveAccess;
import org.lytharalab.gfbs.gltf.api.model.GltfTextureInfo;
import org.lytharalab.gfbs.gltf.api.model.PrimitiveMode;
import org.lytharalab.gfbs.gltf.client.render.GltfVertexTransforms;

/**
 * Render-thread bulk path for the Hydra GLTF primitives.
 *
 * <p>The stream reuses packed vertices when both skin and pose are unchanged, and submits eligible
 * triangle primitives through one bulk-data copy. All temporary buffers are owned and reused.
 */
public final class HydraStream {
    /**
     * Read once when the class loads. "original" turns the stream off, and "bulk", the default,
     * uses the bulk upload. Any other value keeps the stream on but writes vertices one at a time
     * through the consumer.
     */
    public static final String MODE =
            System.getProperty("belnerix.hydraStream", "bulk");
    /**
     * Also off on big-endian hosts. Colors and normals are packed with the first component in the
     * low byte, and the native-order int buffer puts that byte first in memory only on
     * little-endian.
     */
    private static final boolean ENABLED =
            !MODE.equals("original") && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    private static final boolean BULK = MODE.equals("bulk");
    /**
     * Holds the State of the render call in progress on this thread, so emit finds nothing outside
     * render.
     */
    private static final ThreadLocal<State> SCOPE = new ThreadLocal<>();

    /** Profiling counters; never rendering inputs. */
    public static long created, closed, emits, fallbacks, verticesSkinned,
            verticesPacked, verticesSubmitted, verticesSkinReused, skinPartialUpdates,
            packedCacheHits, paletteChecks, skinCacheHits,
            skinNanos, packNanos, expandNanos, submitNanos;
    /** Set once an owned primitive reaches the emit hook. */
    public static boolean hookObserved;

    /**
     * Reflective handles to six no-argument methods of a pass object, found by name among the
     * class's declared methods and made accessible. A failed lookup becomes an
     * IllegalStateException.
     */
    private static final class PassAccess {
        final Method kind, texture, scale, red, green, blue;
        PassAccess(Class<?> c) {
            try {
                kind = method(c, "kind"); texture = method(c, "textureInfo"); scale = method(c, "colorScale");
                red = method(c, "redMultiplier"); green = method(c, "greenMultiplier"); blue = method(c, "blueMultiplier");
            } catch (ReflectiveOperationException x) { throw new IllegalStateException(x); }
        }
        static Method method(Class<?> c, String n) throws ReflectiveOperationException {
            Method m = c.getDeclaredMethod(n); m.setAccessible(true); return m;
        }
    }
    /**
     * Caches one PassAccess per pass class. If the lookup for a class throws, nothing is cached,
     * so emit retries and declines on every call for that class.
     */
    private static final ClassValue<PassAccess> PASSES = new ClassValue<>() {
        @Override protected PassAccess computeValue(Class<?> type) { return new PassAccess(type); }
    };

    private static final class Geometry {
        final GltfPrimitive primitive;
        final float[] pos, norm, weights, uv0, uv1, colors;
        final int[] joints, indices;
        final int count;
        final boolean supported;
        Geometry(GltfPrimitive p) {
            primitive = p;
            pos = GltfPrimitiveAccess.positions(p);
            norm = GltfPrimitiveAccess.normals(p);
            weights = GltfPrimitiveAccess.weights(p);
            joints = GltfPrimitiveAccess.joints(p);
            uv0 = GltfPrimitiveAccess.texCoords0(p);
            uv1 = GltfPrimitiveAccess.texCoords1(p);
            colors = GltfPrimitiveAccess.colors(p);
            indices = GltfPrimitiveAccess.indices(p);
            count = p.vertexCount();
            // Only morph-free triangle lists are packed, and they must have normals and attribute
            // lengths that match the vertex count. For example, 8 vertices need 24 position
            // floats, 32 joint ints if joints exist, and 24 or 32 color floats. The optional
            // arrays may be null.
            supported = p.mode() == PrimitiveMode.TRIANGLES && p.morphTargets().isEmpty()
                    && norm != null && pos.length == count * 3 && norm.length == count * 3
                    && (joints == null || joints.length == count * 4)
                    && (weights == null || weights.length == count * 4)
                    && (colors == null || colors.length == count * 3 || colors.length == count * 4)
                    && (uv0 == null || uv0.length == count * 2)
                    && (uv1 == null || uv1.length == count * 2);
        }
    }

    /**
     * Per-primitive cache holding the skinned position and normal (six floats per vertex), the
     * packed output (nine ints per vertex), the last inputs of each stage, and its own off-heap
     * upload buffer.
     */
    private static final class Stream {
        final Geometry g;
        final float[] skinned, scratch = new float[6], transformedNormal;
        final int[] packed;
        float[] lastPalette;
        boolean[] changedJoints = new boolean[0];
        int lastJointCount = Integer.MIN_VALUE;
        boolean ready;
        final Matrix4f lastModel = new Matrix4f();
        final Matrix3f lastNormal = new Matrix3f();
        GltfMaterial lastMaterial; GltfTextureInfo lastTexture;
        boolean packedReady, lastBase;
        int lastLight, lastOverlay; float lastScale, lastR, lastG, lastB, lastAlpha;
        ByteBuffer upload; IntBuffer uploadInts; int uploadCount;
        /**
         * Keeps the buffer if it already holds at least ints values; otherwise frees it and
         * allocates a new one. Math.multiplyExact throws instead of allocating a wrapped size.
         */
        void ensureUpload(int ints) {
            if (upload != null && upload.capacity() >= ints * 4) return;
            if (upload != null) MemoryUtil.memFree(upload);
            upload = MemoryUtil.memAlloc(Math.multiplyExact(ints, 4)).order(ByteOrder.nativeOrder());
            uploadInts = upload.asIntBuffer();
        }
        void close() {
            if (upload != null) MemoryUtil.memFree(upload);
            upload = null; uploadInts = null;
        }
        /**
         * True only after remember has run and every input that feeds packing equals the
         * remembered one. Matrices are compared by value, and material and texture by identity.
         */
        boolean samePack(GltfMaterial mat, GltfTextureInfo tex, Matrix4f model, Matrix3f normal,
                         boolean base, int light, int overlay, float scale, float r, float green, float b, float alpha) {
            return packedReady && lastMaterial == mat && lastTexture == tex && lastBase == base
                    && lastLight == light && lastOverlay == overlay && lastScale == scale
                    && lastR == r && lastG == green && lastB == b && lastAlpha == alpha
                    && lastModel.equals(model) && lastNormal.equals(normal);
        }
        /**
         * Only the bulk path calls this, so the repeat shortcut never fires in per-vertex mode.
         */
        void remember(GltfMaterial mat, GltfTextureInfo tex, Matrix4f model, Matrix3f normal,
                      boolean base, int light, int overlay, float scale, float r, float green, float b, float alpha) {
            lastMaterial = mat; lastTexture = tex; lastBase = base; lastLight = light; lastOverlay = overlay;
            lastScale = scale; lastR = r; lastG = green; lastB = b; lastAlpha = alpha;
            lastModel.set(model); lastNormal.set(normal); packedReady = true;
        }
        Stream(Geometry g) {
            this.g = g; skinned = new float[g.count * 6]; packed = new int[g.count * 9]; transformedNormal = new float[g.count * 3];
        }
        /**
         * Refreshes the skinned array and returns whether any vertex was rewritten. The same
         * palette contents and joint count return false at once, and a null palette matches a
         * previous null one.
         */
        boolean skin(float[] palette, int jointCount) {
            paletteChecks++;
            if (ready && lastJointCount == jointCount && Arrays.equals(lastPalette, palette)) {
                skinCacheHits++; verticesSkinReused += g.count; return false;
            }
            // A partial update needs an earlier result with the same joint count, both palettes
            // present, and joint and weight data. Otherwise every vertex is redone.
            long start = System.nanoTime(); boolean partial = ready && palette != null && lastPalette != null && lastJointCount == jointCount && g.joints != null && g.weights != null;
            if (changedJoints.length < jointCount) changedJoints = new boolean[jointCount];
            // A joint counts as changed when any of its 16 palette floats differs.
            if (partial) for (int n = 0; n < jointCount; n++) {
                boolean different = false; for (int k = 0; k < 16; k++) if (lastPalette[n * 16 + k] != palette[n * 16 + k]) { different = true; break; }
                changedJoints[n] = different;
            }
            int processed = 0;
            for (int v = 0; v < g.count; v++) {
                if (partial) {
                    int at = v * 4; boolean dirty = false;
                    // A vertex is redone only if it gives nonzero weight to an in-range joint that
                    // changed. For example, joints 2,5,0,0 with weights 0.7,0.3,0,0 redo the
                    // vertex when joint 2 or 5 changed, but not when only joint 0 changed.
                    for (int k = 0; k < 4; k++) { int joint = g.joints[at + k]; if (g.weights[at + k] != 0F && joint >= 0 && joint < jointCount && changedJoints[joint]) { dirty = true; break; } }
                    if (!dirty) continue;
                }
                int j = v * 3, o = v * 6;
                if (palette != null && g.joints != null && g.weights != null) {
                    GltfVertexTransforms.skinVertex(v, g.pos[j], g.pos[j + 1], g.pos[j + 2], g.norm[j], g.norm[j + 1], g.norm[j + 2], g.joints, g.weights, palette, jointCount, scratch);
                } else { scratch[0] = g.pos[j]; scratch[1] = g.pos[j + 1]; scratch[2] = g.pos[j + 2]; scratch[3] = g.norm[j]; scratch[4] = g.norm[j + 1]; scratch[5] = g.norm[j + 2]; }
                System.arraycopy(scratch, 0, skinned, o, 6); processed++;
            }
            // Keeps its own copy of the palette, and reallocates that copy only when the length
            // changes.
            if (palette == null) lastPalette = null; else { if (lastPalette == null || lastPalette.length != palette.length) lastPalette = new float[palette.length]; System.arraycopy(palette, 0, lastPalette, 0, palette.length); }
            lastJointCount = jointCount; ready = true; verticesSkinned += processed; verticesSkinReused += g.count - processed;
            // Counts as a partial update only when some, but not all, vertices were redone.
            if (processed < g.count && processed > 0) skinPartialUpdates++;
            skinNanos += System.nanoTime() - start; return processed > 0;
        }
    }

    /** Exactly one GLTF instance; not safe for concurrent renderer calls. */
    public static final class State implements AutoCloseable {
        /**
         * Keyed by identity, so each primitive object gets its own Stream.
         */
        final Map<GltfPrimitive, Stream> streams = new IdentityHashMap<>();
        /**
         * Fixed at construction from every mesh of the instance's asset. emit declines primitives
         * outside this set.
         */
        final Set<GltfPrimitive> owned; final GltfInstance instance;
        /**
         * expanded is scratch space for index expansion, shared by all streams of this State. It
         * grows but only shrinks on close.
         */
        int[] expanded = new int[0]; boolean closed;
        public State(GltfInstance i) {
            RenderSystem.assertOnRenderThread(); instance = i;
            Set<GltfPrimitive> allowed = Collections.newSetFromMap(new IdentityHashMap<>());
            for (GltfMesh mesh : i.asset().meshes()) allowed.addAll(mesh.primitives());
            owned = Collections.unmodifiableSet(allowed); created++;
        }
        void ensure(int count) { if (expanded.length < count) expanded = new int[count]; }
        /**
         * Frees each stream's off-heap buffer. A second call does nothing, and render called
         * afterwards throws.
         */
        @Override public void close() {
            RenderSystem.assertOnRenderThread(); if (closed) return; closed = true;
            streams.values().forEach(Stream::close); streams.clear(); expanded = new int[0]; HydraStream.closed++;
        }
    }

    /**
     * Assets that fail the m_135827_() and m_135815_() checks, or a disabled stream, take the
     * plain library path with no scope installed.
     */
    public static void render(State state, PoseStack p, MultiBufferSource b, int light, int overlay) {
        RenderSystem.assertOnRenderThread(); GltfInstance i = state.instance;
        if (state.closed) throw new IllegalStateException("Closed Hydra stream");
        if (!ENABLED || !i.asset().id().m_135827_().equals("belnerix")
                || !i.asset().id().m_135815_().startsWith("models/entity/hydra/")) {
            GltfRenderer.render(i, p, b, light, overlay); return;
        }
        // Saves and restores any outer scope, so nested render calls on this thread each see their
        // own State.
        State previous = SCOPE.get(); SCOPE.set(state);
        try { GltfRenderer.render(i, p, b, light, overlay); }
        finally { if (previous == null) SCOPE.remove(); else SCOPE.set(previous); }
    }

    /**
     * Returns true once the primitive is written to the builder and false when it declines; every
     * false return happens before anything is written. morph is never read.
     */
    public static boolean emit(VertexConsumer consumer, GltfPrimitive primitive, GltfMaterial material,
                               Object pass, Matrix4f model, Matrix3f normal, float[] palette,
                               int jointCount, float[] morph, int light, int overlay, float alpha) {
        State state = SCOPE.get();
        if (state == null || !ENABLED || !state.owned.contains(primitive)) return false;
        hookObserved = true;
        // Accepts only a BufferBuilder that passes m_85732_() and is set to format f_85812_ in
        // TRIANGLES mode.
        if (!(consumer instanceof BufferBuilder builder && builder.m_85732_()
                && ((TwinsBufferAccess) builder).twins$format() == DefaultVertexFormat.f_85812_
                && ((TwinsBufferAccess) builder).twins$mode() == VertexFormat.Mode.TRIANGLES)) {
            fallbacks++; return false;
        }
        // A new Geometry is built on each call until a Stream exists. A primitive declined here or
        // by the pass lookup below gets no Stream and is checked again on the next call.
        Geometry g = state.streams.get(primitive) == null ? new Geometry(primitive) : state.streams.get(primitive).g;
        if (!g.supported) { fallbacks++; return false; }
        boolean base; GltfTextureInfo texture; float scale, redScale, greenScale, blueScale;
        try {
            PassAccess passAccess = PASSES.get(pass.getClass());
            // BASE passes use the base color; every other kind is packed as emissive.
            base = ((Enum<?>) passAccess.kind.invoke(pass)).name().equals("BASE");
            texture = (GltfTextureInfo) passAccess.texture.invoke(pass); scale = (Float) passAccess.scale.invoke(pass);
            redScale = (Float) passAccess.red.invoke(pass); greenScale = (Float) passAccess.green.invoke(pass); blueScale = (Float) passAccess.blue.invoke(pass);
        } catch (ReflectiveOperationException | RuntimeException x) { fallbacks++; return false; }
        Stream stream = state.streams.get(primitive);
        if (stream == null) state.streams.put(primitive, stream = new Stream(g));
        boolean changed = stream.skin(palette, jointCount);
        // Repacking is skipped only when skinning changed no vertex and every pack input matches.
        boolean reuse = !changed && stream.samePack(material, texture, model, normal, base, light, overlay, scale, redScale, greenScale, blueScale, alpha);
        if (reuse && BULK) {
            // Replays the last upload unchanged. uploadCount is in ints, nine per submitted
            // vertex.
            long t = System.nanoTime(); stream.upload.position(0); stream.upload.limit(stream.uploadCount * 4);
            builder.putBulkData(stream.upload); submitNanos += System.nanoTime() - t;
            verticesSubmitted += stream.uploadCount / 9; packedCacheHits++; emits++; return true;
        }
        // A rotation of zero skips the trig calls.
        long t = System.nanoTime(); float cos = texture.rotation() == 0F ? 1F : (float) Math.cos(texture.rotation()), sin = texture.rotation() == 0F ? 0F : (float) Math.sin(texture.rotation());
        float[] uv = texture.texCoord() == 1 ? g.uv1 : g.uv0;
        // Color components per vertex: 0 without colors, otherwise 3 or 4. With 3, alpha comes
        // from 1.
        int cc = g.colors == null ? 0 : g.colors.length / g.count;
        // MASK materials ignore the base alpha factor.
        float factorAlpha = material.alphaMode() == AlphaMode.MASK ? 1F : material.baseColorAlpha();
        for (int v = 0; v < g.count; v++) {
            int o = v * 9, k = v * 6; float x = stream.skinned[k], y = stream.skinned[k + 1], z = stream.skinned[k + 2], nx = stream.skinned[k + 3], ny = stream.skinned[k + 4], nz = stream.skinned[k + 5];
            int[] out = stream.packed;
            // Applies the model matrix's columns to the skinned point and stores the result as raw
            // float bits.
            out[o] = Float.floatToRawIntBits(model.m00() * x + model.m10() * y + model.m20() * z + model.m30());
            out[o + 1] = Float.floatToRawIntBits(model.m01() * x + model.m11() * y + model.m21() * z + model.m31());
            out[o + 2] = Float.floatToRawIntBits(model.m02() * x + model.m12() * y + model.m22() * z + model.m32());
            float red, green, blue, a;
            if (base) {
                red = (g.colors == null ? 1F : g.colors[v * cc]) * material.baseColorRed() * redScale;
                green = (g.colors == null ? 1F : g.colors[v * cc + 1]) * material.baseColorGreen() * greenScale;
                blue = (g.colors == null ? 1F : g.colors[v * cc + 2]) * material.baseColorBlue() * blueScale;
                a = (g.colors == null || cc < 4 ? 1F : g.colors[v * cc + 3]) * factorAlpha * alpha;
            } else {
                float strength = scale * alpha; red = material.emissiveRed() * strength * redScale; green = material.emissiveGreen() * strength * greenScale; blue = material.emissiveBlue() * strength * blueScale; a = 1F;
            }
            // Red goes in the low byte through alpha in the high byte. channel(0.5) gives
            // round(127.5) = 128.
            out[o + 3] = channel(red) | (channel(green) << 8) | (channel(blue) << 16) | (channel(a) << 24);
            float u = uv == null ? 0F : uv[v * 2], vv = uv == null ? 0F : uv[v * 2 + 1], su = u * texture.scaleU(), sv = vv * texture.scaleV();
            // UV is scaled, rotated by the texture angle, then offset. For example, with rotation
            // zero, scale 2 and offset 0.1, u 0.25 maps to 0.1 + 0.5 = 0.6.
            out[o + 4] = Float.floatToRawIntBits(texture.offsetU() + cos * su - sin * sv);
            out[o + 5] = Float.floatToRawIntBits(texture.offsetV() + sin * su + cos * sv);
            out[o + 6] = overlay; out[o + 7] = light;
            // The float normal is kept for the per-vertex path, which writes it without
            // quantizing.
            float tnx = normal.m00() * nx + normal.m10() * ny + normal.m20() * nz, tny = normal.m01() * nx + normal.m11() * ny + normal.m21() * nz, tnz = normal.m02() * nx + normal.m12() * ny + normal.m22() * nz;
            stream.transformedNormal[v * 3] = tnx; stream.transformedNormal[v * 3 + 1] = tny; stream.transformedNormal[v * 3 + 2] = tnz;
            // Stored as signed bytes in the low three bytes; the top byte stays zero.
            out[o + 8] = normalByte(tnx) | (normalByte(tny) << 8) | (normalByte(tnz) << 16);
        }
        verticesPacked += g.count; packNanos += System.nanoTime() - t;
        // Without indices, vertices are drawn in list order. A trailing partial triangle is
        // dropped, so 10 indices send 9.
        int count = g.indices == null ? g.count : g.indices.length; count -= count % 3;
        // Per-vertex mode writes each indexed vertex through the consumer's chained calls. It
        // never calls remember, so it repacks on every call.
        if (!BULK) {
            t = System.nanoTime();
            for (int n = 0; n < count; n++) {
                int o = (g.indices == null ? n : g.indices[n]) * 9, c = stream.packed[o + 3], nn = stream.packed[o + 8];
                consumer.m_5483_(Float.intBitsToFloat(stream.packed[o]), Float.intBitsToFloat(stream.packed[o + 1]), Float.intBitsToFloat(stream.packed[o + 2]))
                        .m_6122_(c & 255, c >>> 8 & 255, c >>> 16 & 255, c >>> 24 & 255).m_7421_(Float.intBitsToFloat(stream.packed[o + 4]), Float.intBitsToFloat(stream.packed[o + 5]))
                        .m_86008_(overlay).m_85969_(light).m_5601_(stream.transformedNormal[(g.indices == null ? n : g.indices[n]) * 3], stream.transformedNormal[(g.indices == null ? n : g.indices[n]) * 3 + 1], stream.transformedNormal[(g.indices == null ? n : g.indices[n]) * 3 + 2]).m_5752_();
            }
            submitNanos += System.nanoTime() - t; emits++; return true;
        }
        // Nine ints per emitted vertex. A count that overflows throws ArithmeticException.
        int ints = Math.multiplyExact(count, 9); state.ensure(ints); stream.ensureUpload(ints);
        t = System.nanoTime();
        // Each index copies its vertex's nine packed ints into consecutive slots, so shared
        // vertices are duplicated.
        for (int n = 0; n < count; n++) { int o = (g.indices == null ? n : g.indices[n]) * 9; System.arraycopy(stream.packed, o, state.expanded, n * 9, 9); }
        // The limit covers exactly this upload in bytes, so putBulkData sends no leftover data
        // from a larger earlier upload.
        expandNanos += System.nanoTime() - t; t = System.nanoTime(); stream.upload.clear(); stream.uploadInts.clear(); stream.uploadInts.put(state.expanded, 0, ints); stream.upload.position(0); stream.upload.limit(ints * 4);
        // Inputs are remembered after the upload, so a later matching call can replay this buffer.
        builder.putBulkData(stream.upload); stream.uploadCount = ints; stream.remember(material, texture, model, normal, base, light, overlay, scale, redScale, greenScale, blueScale, alpha);
        verticesSubmitted += count; submitNanos += System.nanoTime() - t; emits++; return true;
    }
    /**
     * Maps 0..1 to 0..255 with rounding and clamping: 1.2 gives 255 and -0.1 gives 0.
     */
    private static int channel(float f) { return Math.max(0, Math.min(255, Math.round(f * 255f))); }
    /**
     * Clamps to -1..1, truncates to -127..127 and keeps the two's-complement byte: -1 gives 129
     * and 0.5 gives 63.
     */
    private static int normalByte(float f) { return (byte) ((int) (Math.max(-1F, Math.min(1F, f)) * 127F)) & 255; }
    private HydraStream() {}
}
