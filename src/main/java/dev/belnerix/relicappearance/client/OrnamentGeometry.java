/*
 * Emits small procedural shapes vertex by vertex into a VertexConsumer, transforming each point by
 * the pose's matrix before writing it. Every shape ends in calls to v or uv. These write a
 * position, an optional texture coordinate and an RGB colour with clamped alpha, and count each
 * vertex in the shared vertices field. Shapes are laid out as runs of four vertices per quad, so
 * every shape here emits a multiple of four vertices. The SPHERE and TUFT tables are computed once
 * and reused by ball and woolTuft, and shade bakes lighting into colours by scaling their
 * channels.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/** Small vertex-built shapes used by the relic ornaments. */
final class OrnamentGeometry {
    /**
     * Running count of vertices emitted through v and uv; nothing in this class reads or resets
     * it.
     */
    static long vertices;
    /**
     * SPHERE holds 10 × 5 quads, 200 points, and TUFT holds 6 × 3 quads, 72 points, for cheaper
     * tufts; each point is x, y, z on the unit sphere plus a baked light factor.
     */
    private static final float[][] SPHERE = sphere(10, 5), TUFT = sphere(6, 3);

    /**
     * Treats (x, y, z) as a point with w = 1, so the translation m30, m31, m32 is added; the
     * matrix's last row is not used.
     */
    private static VertexConsumer position(VertexConsumer consumer, PoseStack pose, double x, double y, double z) {
        Matrix4f m = pose.m_85850_().m_252922_();
        return consumer.m_5483_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
            m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
            m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
    }

    /**
     * Scales each 8-bit channel and clamps only the top at 255: 0x808080 at 1.5 gives 128 × 1.5 =
     * 192 per channel, 0xC0C0C0, and 0xFF0000 at 2 stays 0xFF0000.
     */
    static int shade(int rgb, double scale) {
        int r = Math.min(255, (int) (((rgb >> 16) & 255) * scale));
        int g = Math.min(255, (int) (((rgb >> 8) & 255) * scale));
        int b = Math.min(255, (int) ((rgb & 255) * scale));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Alpha is clamped to 0..1, then scaled and truncated, so 0.5 becomes 127 and 1.2 becomes 255.
     */
    static void v(VertexConsumer consumer, PoseStack pose, double x, double y, double z, int rgb, double alpha) {
        position(consumer, pose, x, y, z).m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, (int) (Math.max(0, Math.min(1, alpha)) * 255)).m_5752_();
        vertices++;
    }

    /**
     * Same as v, but writes the texture coordinate between position and colour.
     */
    static void uv(VertexConsumer consumer, PoseStack pose, double x, double y, double z, double u, double v, int rgb, double alpha) {
        position(consumer, pose, x, y, z).m_7421_((float) u, (float) v).m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
            (int) (Math.max(0, Math.min(1, alpha)) * 255)).m_5752_();
        vertices++;
    }

    /**
     * The half-width offset is perpendicular to the segment in the XY plane only, so z differences
     * never change the thickness. For example, (0,0) to (1,0) with width .2 gives offset (0, .1)
     * and corners (0,.1), (0,-.1), (1,-.1), (1,.1). The length floor stops endpoints that coincide
     * in XY from dividing by zero.
     */
    static void line(VertexConsumer consumer, PoseStack pose, double x1, double y1, double z1, double x2, double y2, double z2, double width, int rgb, double alpha) {
        double dx = x2 - x1, dy = y2 - y1, length = Math.max(0.00001, Math.sqrt(dx * dx + dy * dy));
        double px = -dy / length * width * 0.5, py = dx / length * width * 0.5;
        v(consumer, pose, x1 + px, y1 + py, z1, rgb, alpha);
        v(consumer, pose, x1 - px, y1 - py, z1, rgb, alpha);
        v(consumer, pose, x2 - px, y2 - py, z2, rgb, alpha);
        v(consumer, pose, x2 + px, y2 + py, z2, rgb, alpha);
    }

    /**
     * Approximates a circle in the XY plane at depth z with parts chords; 4 parts give a square
     * through angles 0, π/2, π and 3π/2, and parts of 0 or less draw nothing.
     */
    static void ring(VertexConsumer consumer, PoseStack pose, double x, double y, double z, double radius, double width, int rgb, double alpha, int parts) {
        for (int index = 0; index < parts; index++) {
            double a = Math.PI * 2 * index / parts, b = Math.PI * 2 * (index + 1) / parts;
            line(consumer, pose, x + Math.cos(a) * radius, y + Math.sin(a) * radius, z,
                x + Math.cos(b) * radius, y + Math.sin(b) * radius, z, width, rgb, alpha);
        }
    }

    /**
     * Two crossed diamond quads: a tall thin one reaching 1.8 × radius up and down with half-width
     * .22 × radius, then a wide flat one reaching radius sideways with half-height .17 × radius.
     */
    static void star(VertexConsumer consumer, PoseStack pose, double x, double y, double z, double radius, int rgb, double alpha) {
        v(consumer, pose, x, y - radius * 1.8, z, rgb, alpha); v(consumer, pose, x + radius * 0.22, y, z, rgb, alpha);
        v(consumer, pose, x, y + radius * 1.8, z, rgb, alpha); v(consumer, pose, x - radius * 0.22, y, z, rgb, alpha);
        v(consumer, pose, x - radius, y, z, rgb, alpha); v(consumer, pose, x, y - radius * 0.17, z, rgb, alpha);
        v(consumer, pose, x + radius, y, z, rgb, alpha); v(consumer, pose, x, y + radius * 0.17, z, rgb, alpha);
    }

    /**
     * Scales the chosen unit shell per axis into an ellipsoid at (x, y, z), colouring each vertex
     * by light times its baked factor, with alpha fixed at 1.
     */
    static void ball(VertexConsumer consumer, PoseStack pose, double x, double y, double z, double rx, double ry, double rz, int rgb, double light, boolean tuft) {
        float[][] shell = tuft ? TUFT : SPHERE;
        for (float[] point : shell) {
            v(consumer, pose, x + point[0] * rx, y + point[1] * ry, z + point[2] * rz, shade(rgb, light * point[3]), 1);
        }
    }

    /**
     * Two quads, one on each side of the axis running from the base (cx, cy) to the tip at base
     * plus (dx, dy). Each has a side corner 48% along, pushed out by width on the perpendicular,
     * and a midrib corner at 47% set back .003 in z. Shading rises from .62 at the base to 1.20 on
     * the midrib, and the sides use 1.05 and .84 so one reads as lit and one as shaded.
     */
    static void leaf(VertexConsumer consumer, PoseStack pose, double cx, double cy, double cz, double dx, double dy, double width, int rgb, double light) {
        double length = Math.max(0.0001, Math.hypot(dx, dy)), px = -dy / length * width, py = dx / length * width;
        for (int side : new int[]{-1, 1}) {
            v(consumer, pose, cx, cy, cz, shade(rgb, light * 0.62), 1);
            v(consumer, pose, cx + dx * 0.48 + px * side, cy + dy * 0.48 + py * side, cz, shade(rgb, light * (side == 1 ? 0.84 : 1.05)), 1);
            v(consumer, pose, cx + dx, cy + dy, cz, shade(rgb, light * 1.12), 1);
            v(consumer, pose, cx + dx * 0.47, cy + dy * 0.47, cz - 0.003, shade(rgb, light * 1.20), 1);
        }
    }

    /**
     * The minor angle steps in quarter turns, so the tube has only four faces; each of the steps
     * segments emits four quads, 16 vertices. Shade is a .48 base plus a diffuse term and a sharp
     * power-12 highlight, both taken toward fixed directions.
     */
    static void torus(VertexConsumer consumer, PoseStack pose, double cx, double cy, double cz, double major, double minor, int rgb, double light, int steps) {
        for (int s = 0; s < steps; s++) {
            for (int m = 0; m < 4; m++) {
                for (int c = 0; c < 4; c++) {
                    // Corner c walks (s,m), (s+1,m), (s+1,m+1), (s,m+1), so the four vertices go
                    // round the quad in order.
                    int ss = s + (c == 1 || c == 2 ? 1 : 0), mm = m + (c >= 2 ? 1 : 0);
                    double u = Math.PI * 2 * ss / steps, v = Math.PI / 2 * mm;
                    double nx = Math.cos(u) * Math.cos(v), ny = Math.sin(u) * Math.cos(v), nz = Math.sin(v);
                    double shade = 0.48 + 0.44 * Math.max(0, -0.55 * ny - 0.65 * nz + 0.35 * nx) + 0.28 * Math.pow(Math.max(0, -0.25 * ny - 0.94 * nz), 12);
                    double ring = major + minor * Math.cos(v);
                    v(consumer, pose, cx + Math.cos(u) * ring, cy + Math.sin(u) * ring, cz + minor * Math.sin(v), shade(rgb, light * shade), 1);
                }
            }
        }
    }

    /**
     * Lathes a profile around the Y axis at the pose origin: each adjacent pair of y entries
     * becomes a band of sides quads using the radius at the same index. So radius needs at least
     * y.length entries, and fewer than two y values draw nothing. Light depends on the column
     * angle, with an 8% ripple per layer from cos(layer × 1.8).
     */
    static void vessel(VertexConsumer consumer, PoseStack pose, double[] y, double[] radius, int rgb, double light, int sides) {
        for (int layer = 0; layer < y.length - 1; layer++) {
            for (int side = 0; side < sides; side++) {
                for (int c = 0; c < 4; c++) {
                    int row = layer + (c >= 2 ? 1 : 0), column = side + (c == 1 || c == 2 ? 1 : 0);
                    double a = Math.PI * 2 * column / sides, light2 = 0.67 + 0.27 * Math.max(0, -Math.sin(a)) + 0.23 * Math.pow(Math.max(0, Math.cos(a + 0.8)), 14);
                    light2 *= 0.92 + 0.08 * Math.cos(layer * 1.8);
                    v(consumer, pose, Math.cos(a) * radius[row], y[row], Math.sin(a) * radius[row], shade(rgb, light * light2), 1);
                }
            }
        }
    }

    /**
     * Draws the tuft shell like ball, but derives texture coordinates from the tuft centre plus a
     * small share of each point's offset, so nearby tufts sample nearby texels; brightness is
     * raised by 10%.
     */
    static void woolTuft(VertexConsumer consumer, PoseStack pose, double x, double y, double z, double rx, double ry, double rz, int rgb, double light) {
        for (float[] v : TUFT) {
            double nx = x + v[0] * rx, ny = y + v[1] * ry, nz = z + v[2] * rz;
            uv(consumer, pose, nx, ny, nz, 0.50 + x * 0.56 + v[0] * 0.04, 0.15 + y * 0.53 + v[1] * 0.035, shade(rgb, light * v[3] * 1.10), 1);
        }
    }

    /** Unit sphere as quads; each entry holds the normal and a baked light factor. */
    private static float[][] sphere(int steps, int slices) {
        // Four corners per quad, so the array holds steps × slices × 4 points, filled in order
        // through cursor.
        float[][] out = new float[steps * slices * 4][4];
        int cursor = 0;
        for (int lat = 0; lat < slices; lat++) {
            for (int lon = 0; lon < steps; lon++) {
                for (int c = 0; c < 4; c++) {
                    int ln = lon + (c == 1 || c == 2 ? 1 : 0), lt = lat + (c >= 2 ? 1 : 0);
                    // lat_ runs from 0 to π, taking y from the pole at 1 down to -1.
                    double long_ = Math.PI * 2 * ln / steps, lat_ = Math.PI * lt / slices;
                    float x = (float) (Math.sin(lat_) * Math.cos(long_)), y = (float) Math.cos(lat_), z = (float) (Math.sin(lat_) * Math.sin(long_));
                    // The factor is .62 plus .38 times the positive part of the dot product with
                    // (.40, -.60, -.55); that vector's length is about .91, so factors range from
                    // .62 to about .97.
                    out[cursor++] = new float[]{x, y, z, (float) (0.62 + 0.38 * Math.max(0, -0.60 * y - 0.55 * z + 0.40 * x))};
                }
            }
        }
        return out;
    }

    private OrnamentGeometry() {
    }
}
