/*
 * Wraps another VertexConsumer and forwards each call to it, scaling only the alpha of the colour
 * calls by a factor fixed at construction, so existing geometry can be faded without changing the
 * code that draws it. Chainable calls return this wrapper rather than the target, so calls chained
 * after them still pass through the fade.
 */
package dev.belnerix.hermes.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Passes every vertex on to another consumer with its alpha multiplied by a fixed factor. */
public final class HermesAlphaVertexConsumer implements VertexConsumer {
    private final VertexConsumer target;
    private final float alpha;

    public HermesAlphaVertexConsumer(VertexConsumer target, float alpha) {
        this.target = target;
        this.alpha = alpha;
    }

    /**
     * Rounds and clamps to 0..255: with alpha 0.5, 255 becomes 128; with alpha 2, 200 becomes 255
     * instead of 400.
     */
    private int fade(int a) { return Math.max(0, Math.min(255, Math.round(a * alpha))); }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { target.m_5483_(x, y, z); return this; }
    /**
     * The two methods that take r, g, b and a are the only ones that pass through fade; position,
     * texture, normal and end calls reach the target untouched.
     */
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { target.m_6122_(r, g, b, fade(a)); return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { target.m_7421_(u, v); return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { target.m_7122_(u, v); return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { target.m_7120_(u, v); return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { target.m_5601_(x, y, z); return this; }
    @Override public void m_5752_() { target.m_5752_(); }
    @Override public void m_7404_(int r, int g, int b, int a) { target.m_7404_(r, g, b, fade(a)); }
    @Override public void m_141991_() { target.m_141991_(); }
}
