// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.client.render.GltfVertexTransforms: linear blend skinning of one vertex.
package org.lytharalab.gfbs.gltf.client.render;

public final class GltfVertexTransforms {
    private GltfVertexTransforms() {}

    /**
     * Skins vertex {@code vertex} with its four joint influences against the palette (16 column-major floats per
     * joint). Writes position then normal (6 floats) into out. Out-of-range joints and zero weights are skipped;
     * with no usable influence the vertex is copied unchanged.
     */
    public static void skinVertex(int vertex, float px, float py, float pz, float nx, float ny, float nz, int[] joints, float[] weights,
            float[] palette, int jointCount, float[] out) {
        float x = 0, y = 0, z = 0, ox = 0, oy = 0, oz = 0, total = 0;
        for (int k = 0; k < 4; k++) {
            int joint = joints[vertex * 4 + k]; float w = weights[vertex * 4 + k];
            if (w == 0F || joint < 0 || joint >= jointCount) continue;
            int m = joint * 16;
            x += w * (palette[m] * px + palette[m + 4] * py + palette[m + 8] * pz + palette[m + 12]);
            y += w * (palette[m + 1] * px + palette[m + 5] * py + palette[m + 9] * pz + palette[m + 13]);
            z += w * (palette[m + 2] * px + palette[m + 6] * py + palette[m + 10] * pz + palette[m + 14]);
            ox += w * (palette[m] * nx + palette[m + 4] * ny + palette[m + 8] * nz);
            oy += w * (palette[m + 1] * nx + palette[m + 5] * ny + palette[m + 9] * nz);
            oz += w * (palette[m + 2] * nx + palette[m + 6] * ny + palette[m + 10] * nz);
            total += w;
        }
        if (total == 0F) { out[0] = px; out[1] = py; out[2] = pz; out[3] = nx; out[4] = ny; out[5] = nz; return; }
        float len = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
        if (len > 0) { ox /= len; oy /= len; oz /= len; }
        out[0] = x; out[1] = y; out[2] = z; out[3] = ox; out[4] = oy; out[5] = oz;
    }
}
