// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexSorting: order of translucent primitives by a distance key.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    /** DISTANCE_TO_ORIGIN */
    VertexSorting f_276450_ = m_277071_(0f, 0f, 0f);
    /** ORTHOGRAPHIC_Z */
    VertexSorting f_276633_ = centres -> order(centres, v -> -v.z());

    /** sort: indices of primitive centres, farthest first */
    int[] m_277065_(Vector3f[] centres);

    /** byDistance */
    static VertexSorting m_277071_(float x, float y, float z) {
        Vector3f eye = new Vector3f(x, y, z);
        return centres -> order(centres, v -> eye.distanceSquared(v));
    }

    private static int[] order(Vector3f[] centres, java.util.function.ToDoubleFunction<Vector3f> key) {
        Integer[] idx = new Integer[centres.length];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        java.util.Arrays.sort(idx, (a, b) -> Double.compare(key.applyAsDouble(centres[b]), key.applyAsDouble(centres[a])));
        int[] out = new int[idx.length];
        for (int i = 0; i < out.length; i++) out[i] = idx[i];
        return out;
    }
}
