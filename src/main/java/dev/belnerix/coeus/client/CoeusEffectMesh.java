/*
 * Holds a prebuilt quad mesh as a flat float array and draws it into a vertex consumer with one
 * color and opacity. The static builders loft(), sphere() and annulus() append vertices to a
 * growable list through add(), and finish() copies that list into the array. sphere() builds a
 * profile and hands it to loft(). draw() transforms each vertex by the current pose matrix, scales
 * the RGB by the vertex brightness and multiplies the alpha by the vertex opacity. at() applies a
 * translation and scale to the pose around a single draw().
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import org.joml.Matrix4f;

final class CoeusEffectMesh {
    // Five floats per vertex: local X/Y/Z, brightness, and opacity; four vertices per quad.
    private final float[] vertices;

    private CoeusEffectMesh(float[] vertices) {
        this.vertices = vertices;
    }

    /**
     * Each quad is 4 vertices of 5 floats, so 20 floats. Every builder emits whole quads, so the
     * division is exact.
     */
    int quads() {
        return vertices.length / 20;
    }

    void draw(PoseStack pose, VertexConsumer out, int rgb, float alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // With rgb 0x8652DB and brightness 0.5, red becomes (int)(134 * 0.5) = 67. Alpha 0.8 at
        // opacity 1 gives 204, and the result is clamped to 0..255.
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        for (int i = 0; i < vertices.length; i += 5) {
            float light = vertices[i + 3];
            out.m_252986_(matrix, vertices[i], vertices[i + 1], vertices[i + 2])
                    .m_6122_((int) (r * light), (int) (g * light), (int) (b * light),
                            Math.min(255, Math.max(0, (int) (alpha * vertices[i + 4] * 255))))
                    .m_5752_();
        }
    }

    void at(PoseStack pose, VertexConsumer out, double x, double y, double z,
            float sx, float sy, float sz, int rgb, float alpha) {
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        pose.m_85841_(sx, sy, sz);
        draw(pose, out, rgb, alpha);
        pose.m_85849_();
    }

    /**
     * Profile row fields are p[0] height, p[1] X radius, p[2] Z radius, p[3] and p[4] X and Z
     * offset, and p[5] opacity. Each pair of adjacent rows times each angular step gives one quad,
     * and side + 1 = sides reaches angle 2π, which closes the loop. Brightness 0.76 + 0.24cos(a -
     * 0.7) runs from 0.52 to 1.0.
     */
    static CoeusEffectMesh loft(int sides, float[][] profile) {
        ArrayList<Float> data = new ArrayList<>();
        for (int row = 0; row < profile.length - 1; row++) {
            for (int side = 0; side < sides; side++) {
                for (int[] corner : new int[][]{{row, side}, {row + 1, side}, {row + 1, side + 1}, {row, side + 1}}) {
                    float[] p = profile[corner[0]];
                    double a = corner[1] * Math.PI * 2.0 / sides;
                    float light = (float) (0.76 + 0.24 * Math.cos(a - 0.7));
                    add(data, (float) Math.cos(a) * p[1] + p[3], p[0], (float) Math.sin(a) * p[2] + p[4],
                            light, p[5]);
                }
            }
        }
        return finish(data);
    }

    /**
     * Rows sweep from -π/2 to π/2, with height sin and radius cos, giving a unit sphere. With
     * bands = 2 the rows are y -1, 0, 1 with radii 0, 1, 0.
     */
    static CoeusEffectMesh sphere(int sides, int bands) {
        float[][] profile = new float[bands + 1][6];
        for (int i = 0; i <= bands; i++) {
            double a = -Math.PI / 2 + Math.PI * i / bands;
            profile[i] = new float[]{
                    (float) Math.sin(a), (float) Math.cos(a), (float) Math.cos(a), 0, 0, 1};
        }
        return loft(sides, profile);
    }

    /**
     * Flat ring at height 0 between the inner and outer radii, with brightness 0.6 to 1.0 and
     * opacity always 1.
     */
    static CoeusEffectMesh annulus(int sides, float inner, float outer) {
        ArrayList<Float> data = new ArrayList<>();
        for (int i = 0; i < sides; i++) {
            for (float[] corner : new float[][]{{i, inner}, {i, outer}, {i + 1, outer}, {i + 1, inner}}) {
                double a = corner[0] * Math.PI * 2.0 / sides;
                add(data, (float) Math.cos(a) * corner[1], 0f, (float) Math.sin(a) * corner[1],
                        (float) (0.8 + 0.2 * Math.cos(a - 0.7)), 1);
            }
        }
        return finish(data);
    }

    private static void add(ArrayList<Float> data, float... v) {
        for (float x : v) {
            data.add(x);
        }
    }

    private static CoeusEffectMesh finish(ArrayList<Float> data) {
        float[] a = new float[data.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = data.get(i);
        }
        return new CoeusEffectMesh(a);
    }
}
