// Stand-in for Minecraft's com.mojang.blaze3d.shaders.Uniform: a named uniform holding its current values (never uploaded).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/**
 * Stores every set value as floats, integers included, and never uploads them, unlike the game's
 * uniform.
 */
public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] values;

    public Uniform(String name, int count) { this.name = name; this.values = new float[Math.max(1, count)]; }

    /** getName */
    public String m_85599_() { return name; }
    /** Current values (observable). */
    public float[] values() { return values; }
    private void put(float... v) { System.arraycopy(v, 0, values, 0, Math.min(v.length, values.length)); }

    @Override public void m_5985_(float x) { put(x); }
    @Override public void m_7971_(float x, float y) { put(x, y); }
    @Override public void m_5805_(float x, float y, float z, float w) { put(x, y, z, w); }
    @Override public void m_142326_(int x, int y) { put(x, y); }
    @Override public void m_5679_(Matrix4f matrix) { float[] m = new float[16]; matrix.get(m); put(m); }
}
