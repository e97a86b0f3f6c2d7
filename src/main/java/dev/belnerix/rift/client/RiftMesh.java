/*
 * Builds the rift body as quads around an animated outline shared through GEOMETRY, whose X and Y
 * arrays are refreshed by outline at the start of every draw. draw scales that outline by the life
 * envelope and emits five nested bands on each face, plus a rim out to a slightly larger flat
 * outline. It hands every corner to point, which places it around the rift centre relative to the
 * camera and counts it in vertices. RiftRefraction reuses X, Y, POINTS and the same scaling.
 */
package dev.belnerix.rift.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.rift.RiftNetwork;
import dev.belnerix.rift.RiftOutline;
import dev.belnerix.rift.RiftShape;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class RiftMesh {
    static final int SEGMENTS = 64;
    static final int POINTS = 130;
    static final RiftOutline GEOMETRY = new RiftOutline();
    static final float[] X = GEOMETRY.X;
    static final float[] Y = GEOMETRY.Y;
    /**
     * Six ring scales give five bands per face. DEPTH pushes each ring off the rift plane, and
     * both arrays end at 0, so the innermost ring collapses to the centre point at z = 0.
     */
    static final float[] SCALES = {1f, 0.910f, 0.720f, 0.420f, 0.120f, 0f};
    static final float[] DEPTH = {0.250f, 0.180f, 0.085f, 0.025f, 0.004f, 0f};
    /**
     * Reset at each draw. One draw counts 2 faces × 5 bands × 130 × 4 = 5200 band vertices plus 2
     * × 130 × 4 = 1040 rim vertices, 6240 in all.
     */
    static int vertices;

    static void outline(float time, int seed) {
        GEOMETRY.update(time, seed);
    }

    static void draw(VertexConsumer out, Matrix4f m, RiftNetwork.State s, Vec3 camera, float age) {
        vertices = 0;
        outline(age * 0.050f, s.seed());
        float e = RiftShape.envelope(age, s.life());
        // Width never reaches zero while height does. At e = 0.25, sqrt(e) = 0.5 gives sx = 0.55 ×
        // width / 4.30, sy = 0.25 × height / 0.90 and depth = 0.5.
        float sx = (float) (0.1 + 0.9 * Math.sqrt(e)) * s.width() / 4.30f;
        float sy = e * s.height() / 0.90f;
        float depth = (float) Math.sqrt(e);
        // Nested rings shrinking towards the centre, on both faces of the rift.
        for (int side = -1; side <= 1; side += 2)
            for (int ring = 0; ring < SCALES.length - 1; ring++)
                for (int i = 0; i < POINTS; i++) {
                    // Wrapping j to 0 closes the loop between the last outline point and the
                    // first.
                    int j = (i + 1) % POINTS;
                    float a = SCALES[ring], b = SCALES[ring + 1];
                    // side flips the sign so the two faces bulge in opposite directions. The ring
                    // index doubles as the layer, so outer bands come out brighter.
                    float za = side * DEPTH[ring] * depth, zb = side * DEPTH[ring + 1] * depth;
                    point(out, m, s, camera, X[i] * a * sx, Y[i] * a * sy, za * thickness(i), ring, age);
                    point(out, m, s, camera, X[j] * a * sx, Y[j] * a * sy, za * thickness(j), ring, age);
                    point(out, m, s, camera, X[j] * b * sx, Y[j] * b * sy, zb * thickness(j), ring + 1, age);
                    point(out, m, s, camera, X[i] * b * sx, Y[i] * b * sy, zb * thickness(i), ring + 1, age);
                }
        // Rim joining each face to a slightly enlarged flat outline.
        for (int side = -1; side <= 1; side += 2)
            for (int i = 0; i < POINTS; i++) {
                int j = (i + 1) % POINTS;
                point(out, m, s, camera, X[i] * sx, Y[i] * sy, side * DEPTH[0] * depth * thickness(i), 1, age);
                point(out, m, s, camera, X[j] * sx, Y[j] * sy, side * DEPTH[0] * depth * thickness(j), 1, age);
                // Outer rim corners sit at z = 0 on an outline widened 1.5% and heightened 10%,
                // drawn at layer 3.
                point(out, m, s, camera, X[j] * sx * 1.015f, Y[j] * sy * 1.10f, 0f, 3, age);
                point(out, m, s, camera, X[i] * sx * 1.015f, Y[i] * sy * 1.10f, 0f, 3, age);
            }
    }

    static float thickness(int i) {
        // t clamps at 0 once X² exceeds 4.63 (|X| above about 2.15), leaving a base of 0.35; at X
        // = 0 the base is 1. The sine term scales this by 0.8 to 1.0, so at X = Y = 0 thickness is
        // 0.8.
        float t = Math.max(0f, 1f - X[i] * X[i] / 4.63f);
        return (0.35f + 0.65f * (float) Math.sqrt(t)) * (0.8f + 0.2f * (float) Math.sin(X[i] * 5.1f + Y[i] * 8f));
    }

    static void point(VertexConsumer out, Matrix4f m, RiftNetwork.State s, Vec3 camera, float x, float y, float z, int layer, float age) {
        // (rx, rz) takes the normal's f_82481_ and negated f_82479_, a vector perpendicular to
        // those two normal components. x spreads along it, z moves along the normal, and y is
        // added unrotated.
        double rx = s.normal().f_82481_, rz = -s.normal().f_82479_;
        float px = (float) (s.center().f_82479_ - camera.f_82479_ + rx * x + s.normal().f_82479_ * z);
        float py = (float) (s.center().f_82480_ - camera.f_82480_ + y);
        float pz = (float) (s.center().f_82481_ - camera.f_82481_ + rz * x + s.normal().f_82481_ * z);
        // Layers 0 to 3 have fixed brightness falling from 0.48 to 0.027. Any higher layer, such
        // as layers 4 and 5 of the inner bands, gets 0.006.
        float brightness = layer == 0 ? 0.48f : layer == 1 ? 0.23f : layer == 2 ? 0.095f : layer == 3 ? 0.027f : 0.006f;
        // The two values after the position map the rift's width and height to 0..1 around its
        // centre. The four-component value scales brightness by 0.32, 0.63 and 1, with a last
        // component of 1.
        out.m_252986_(m, px, py, pz).m_7421_(x / s.width() + 0.5f, y / s.height() + 0.5f)
                .m_85950_(brightness * 0.32f, brightness * 0.63f, brightness, 1f).m_5752_();
        vertices++;
    }

    private RiftMesh() {
    }
}
