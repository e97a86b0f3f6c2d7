/*
 * Collects relic vertices into four float streams, one per material, then replays them in material
 * order into a real buffer source. A render pass calls begin to reset sizes, draws through
 * m_6299_, and then calls submit. Stream arrays persist between passes, so capacity grows at most
 * once for a given load.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Buffers vertices per relic material and replays them into a destination buffer source on submit. */
final class AppearanceBatch implements MultiBufferSource {
    /**
     * There is one shared instance, so the begin–draw–submit sequences of two passes must not
     * interleave.
     */
    static final AppearanceBatch INSTANCE = new AppearanceBatch();
    private final RenderType[] types = {AppearanceMaterials.SOLID, AppearanceMaterials.FUR,
            AppearanceMaterials.HALO, AppearanceMaterials.GLOW};
    /**
     * Streams pair with types by index: FUR and HALO keep uv coordinates, while SOLID and GLOW
     * drop them.
     */
    private final Stream[] streams = {new Stream(false), new Stream(true), new Stream(true), new Stream(false)};

    /**
     * Only the sizes are reset; old floats are overwritten on the next pass.
     */
    void begin() { for (Stream s : streams) s.size = 0; }
    @Override public VertexConsumer m_6299_(RenderType type) {
        // Types are matched by identity, and any render type outside the four throws.
        for (int i = 0; i < types.length; i++) if (type == types[i]) return streams[i];
        throw new IllegalArgumentException("Unknown relic material");
    }
    void submit(MultiBufferSource destination) {
        // Empty streams are skipped, so no buffer is requested for an unused material.
        for (int i = 0; i < types.length; i++) if (streams[i].size > 0)
            streams[i].submit(destination.m_6299_(types[i]));
    }

    private static final class Stream implements VertexConsumer {
        float[] data = new float[8192];
        int size; final boolean textured;
        /**
         * Attributes of the vertex being built. The colour defaults to opaque white and persists
         * until set again.
         */
        float x, y, z, u, v; int r = 255, g = 255, b = 255, a = 255;
        Stream(boolean textured) { this.textured = textured; }
        @Override public VertexConsumer m_5483_(double px, double py, double pz) { x = (float) px; y = (float) py; z = (float) pz; return this; }
        @Override public VertexConsumer m_6122_(int cr, int cg, int cb, int ca) { r = cr; g = cg; b = cb; a = ca; return this; }
        @Override public VertexConsumer m_7421_(float pu, float pv) { u = pu; v = pv; return this; }
        /**
         * Overlay, light and normal values are discarded.
         */
        @Override public VertexConsumer m_7122_(int overlay, int light) { return this; }
        @Override public VertexConsumer m_7120_(int uv, int light) { return this; }
        @Override public VertexConsumer m_5601_(float nx, float ny, float nz) { return this; }
        @Override public void m_7404_(int cr, int cg, int cb, int ca) { m_6122_(cr, cg, cb, ca); }
        @Override public void m_141991_() {}
        // each vertex is stored as 9 floats: position, uv, rgba
        @Override public void m_5752_() {
            // Capacity doubles on demand: 8192 floats hold 910 vertices, and the 911th grows the
            // array to 16384.
            if (size + 9 > data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = x; data[size++] = y; data[size++] = z; data[size++] = u; data[size++] = v;
            data[size++] = r; data[size++] = g; data[size++] = b; data[size++] = a;
        }
        void submit(VertexConsumer out) {
            // Vertices replay in recorded order. Integer colours stored as floats convert back
            // exactly.
            for (int i = 0; i < size; i += 9) {
                out.m_5483_(data[i], data[i + 1], data[i + 2]);
                if (textured) out.m_7421_(data[i + 3], data[i + 4]);
                out.m_6122_((int) data[i + 5], (int) data[i + 6],
                        (int) data[i + 7], (int) data[i + 8]).m_5752_();
            }
        }
    }
}
