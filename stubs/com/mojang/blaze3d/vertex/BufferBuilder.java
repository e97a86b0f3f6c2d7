// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: packs vertices into bytes per its format; nothing reaches a GPU.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Vector3f;

/**
 * Writes each attribute at its element's offset in the current vertex, so calls may come in any
 * order; unlike the game, endVertex does not check that every element was filled, so unset slots
 * keep whatever bytes were there before.
 */
public class BufferBuilder implements VertexConsumer {
    /** What was built: format, counts and mode. */
    public record DrawState(VertexFormat f_85733_, int vertexCount, VertexFormat.Mode mode) {
        public VertexFormat f_85733_() { return f_85733_; }
        /** vertexBufferSize */
        public int m_166812_() { return vertexCount * f_85733_.m_86020_(); }
    }

    public static final class RenderedBuffer {
        private final DrawState state;
        private ByteBuffer vertices;
        RenderedBuffer(DrawState state, ByteBuffer vertices) { this.state = state; this.vertices = vertices; }
        /** vertexBuffer */
        public ByteBuffer m_231196_() { return vertices; }
        /** drawState */
        public DrawState m_231198_() { return state; }
        /** release */
        public void m_231200_() { vertices = ByteBuffer.allocate(0); }
    }

    private ByteBuffer buffer;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private boolean building;
    private int vertices;
    private VertexSorting sorting;
    private int[] defaultColor;

    public BufferBuilder(int capacity) { buffer = ByteBuffer.allocate(Math.max(capacity, 64)).order(ByteOrder.nativeOrder()); }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true; this.mode = mode; this.format = format; this.vertices = 0; this.sorting = null;
        buffer.clear();
    }
    /** building */
    public boolean m_85732_() { return building; }
    /** setQuadSorting */
    public void m_277127_(VertexSorting sorting) { this.sorting = sorting; }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        int stride = format.m_86020_();
        byte[] out = new byte[vertices * stride];
        buffer.get(0, out);
        // Reorders the bytes of whole quads, and only when Position is the first element, instead
        // of leaving the vertices in place and writing a sorted index buffer as the game does.
        if (sorting != null && mode == VertexFormat.Mode.QUADS && format.offsetOf("Position") == 0) out = sortQuads(out, stride);
        return new RenderedBuffer(new DrawState(format, vertices, mode), ByteBuffer.wrap(out).order(ByteOrder.nativeOrder()));
    }

    private byte[] sortQuads(byte[] data, int stride) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        int quads = vertices / 4, quadBytes = stride * 4;
        Vector3f[] centres = new Vector3f[quads];
        for (int q = 0; q < quads; q++) {
            Vector3f c = new Vector3f();
            for (int v = 0; v < 4; v++) {
                int o = q * quadBytes + v * stride;
                c.add(in.getFloat(o), in.getFloat(o + 4), in.getFloat(o + 8));
            }
            centres[q] = c.mul(0.25f);
        }
        int[] order = sorting.m_277065_(centres);
        byte[] sorted = new byte[data.length];
        for (int q = 0; q < order.length; q++) System.arraycopy(data, order[q] * quadBytes, sorted, q * quadBytes, quadBytes);
        System.arraycopy(data, quads * quadBytes, sorted, quads * quadBytes, data.length - quads * quadBytes);
        return sorted;
    }

    /** Forge: appends already packed vertices of this builder's format. */
    public void putBulkData(ByteBuffer data) {
        int n = data.remaining();
        ensure(n);
        buffer.put(vertices * format.m_86020_(), data, data.position(), n);
        vertices += n / format.m_86020_();
    }

    private void ensure(int extra) {
        int need = (vertices + 1) * format.m_86020_() + extra;
        if (need <= buffer.capacity()) return;
        ByteBuffer grown = ByteBuffer.allocate(Math.max(need, buffer.capacity() * 2)).order(ByteOrder.nativeOrder());
        grown.put(0, buffer, 0, buffer.capacity());
        buffer = grown;
    }

    private int at(String element) {
        if (!building) throw new IllegalStateException("Not building!");
        int off = format.offsetOf(element);
        if (off < 0) return -1;
        ensure(0);
        return vertices * format.m_86020_() + off;
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) {
        int o = at("Position");
        if (o >= 0) { buffer.putFloat(o, (float) x); buffer.putFloat(o + 4, (float) y); buffer.putFloat(o + 8, (float) z); }
        if (defaultColor != null) putColor(defaultColor[0], defaultColor[1], defaultColor[2], defaultColor[3]);
        return this;
    }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
        if (defaultColor != null) throw new IllegalStateException();
        putColor(r, g, b, a);
        return this;
    }
    private void putColor(int r, int g, int b, int a) {
        int o = at("Color");
        if (o >= 0) { buffer.put(o, (byte) r); buffer.put(o + 1, (byte) g); buffer.put(o + 2, (byte) b); buffer.put(o + 3, (byte) a); }
    }
    @Override public VertexConsumer m_7421_(float u, float v) {
        int o = at("UV0");
        if (o >= 0) { buffer.putFloat(o, u); buffer.putFloat(o + 4, v); }
        return this;
    }
    @Override public VertexConsumer m_7122_(int u, int v) { return shorts("UV1", u, v); }
    @Override public VertexConsumer m_7120_(int u, int v) { return shorts("UV2", u, v); }
    private VertexConsumer shorts(String element, int u, int v) {
        int o = at(element);
        if (o >= 0) { buffer.putShort(o, (short) u); buffer.putShort(o + 2, (short) v); }
        return this;
    }
    @Override public VertexConsumer m_5601_(float x, float y, float z) {
        int o = at("Normal");
        // Components are not clamped to -1..1 before scaling, unlike the game, so out-of-range
        // normals wrap around when cast to a byte.
        if (o >= 0) { buffer.put(o, (byte) (int) (x * 127f)); buffer.put(o + 1, (byte) (int) (y * 127f)); buffer.put(o + 2, (byte) (int) (z * 127f)); }
        return this;
    }
    @Override public void m_5752_() { at("Position"); vertices++; }
    @Override public void m_7404_(int r, int g, int b, int a) { defaultColor = new int[]{r, g, b, a}; }
    @Override public void m_141991_() { defaultColor = null; }
}
