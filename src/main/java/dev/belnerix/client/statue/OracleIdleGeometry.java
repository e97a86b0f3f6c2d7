/*
 * Builds the translucent idle effects drawn around an oracle or nameless altar, and returns how
 * many vertices it wrote. render picks the variant, gathers shade geometry first (nameless only)
 * and then glow geometry, each through a Mesh that wraps one render-type buffer and counts its
 * vertices. The nameless peel pieces are computed once per call and shared between shade fills and
 * glow outlines, so both stay aligned at a given phase. Every helper writes quads of four
 * vertices, and triangles pad the fourth with a repeated corner.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.sacred.OracleType;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/** Vertex geometry for the idle oracle and nameless altar effects, split into shade and glow meshes. */
public final class OracleIdleGeometry {
    public static final int GOLD_MAX_VERTICES = 1600;
    public static final int NAMELESS_MAX_VERTICES = 1000;

    /**
     * Same depth as OracleIdlePose.Z, so the rings and discs stay centred under the floating item.
     */
    private static final double CENTER_Z = -0.06;
    private static final double CORE_Y = 0.635;
    private static final double TAU = Math.PI * 2;
    /**
     * Six peel anchor points in 512-pixel texture coordinates, converted with northX and paperY;
     * indices 0 to 2 are paper pieces and 3 to 5 are void pieces.
     */
    private static final int[][] PEEL_PIXELS = {
            {173, 248}, {389, 294}, {266, 383}, {204, 208}, {357, 267}, {197, 346}
    };
    /**
     * Three cracks of three points each, drawn as up to two segments per crack.
     */
    private static final int[][][] CRACK_PIXELS = {
            {{196, 180}, {203, 205}, {197, 231}},
            {{356, 241}, {353, 271}, {357, 301}},
            {{179, 336}, {199, 350}, {221, 358}}
    };
    /**
     * Subset of PEEL_PIXELS indices drawn at lod 2, sized to match peelCount(2).
     */
    private static final int[] FAR_PIECES = {0, 2, 3, 5};
    private static final double[][] PAPER_SHAPE = {
            {-0.94, -0.45}, {-0.21, -0.94}, {0.96, -0.28}, {0.48, 0.81}, {-0.69, 0.62}
    };
    private static final double[][] VOID_SHAPE = {
            {-0.88, -0.67}, {0.22, -1.00}, {0.79, -0.14}, {0.51, 0.91}, {-0.57, 0.43}
    };
    private static final int[] PAPER_COLORS = {0xe0e1d8, 0xd5dfe6, 0xe6e7df};
    /**
     * Beam height stops as fractions of the from-to span, paired with BEAM_FADE so the beam fades
     * out at both ends.
     */
    private static final double[] BEAM_Y = {0, 0.20, 0.76, 1.0};
    private static final double[] BEAM_FADE = {0, 0.88, 0.60, 0};
    /**
     * Horizontal beam stops in multiples of the radius; WIDE is used at lod 0 and LOW otherwise,
     * and both fall to zero at the outer edges.
     */
    private static final double[] WIDE_X = {-1, -2.0 / 3, -1.0 / 3, 0, 1.0 / 3,
            2.0 / 3, 1};
    private static final double[] WIDE_FADE = {0, 0.16, 0.58, 1, 0.58, 0.16, 0};
    private static final double[] LOW_X = {-1, -0.5, 0, 0.5, 1};
    private static final double[] LOW_FADE = {0, 0.40, 1, 0.40, 0};

    public static int render(MultiBufferSource.BufferSource buffers, Matrix4f altarMatrix,
                             Matrix4f itemMatrix, OracleType type, double phase, int lod,
                             boolean photonMotes) {
        // Other types draw nothing and report zero vertices.
        if (type != OracleType.ORACLE && type != OracleType.NAMELESS) return 0;
        // lod is clamped to 0..2, so callers may pass any distance tier and every ternary below
        // sees one of three values.
        lod = Math.max(0, Math.min(2, lod));
        double height = OracleIdlePose.height(type, phase);
        int shadeCount = 0;
        Piece[] pieces = null;
        if (type == OracleType.NAMELESS) {
            Mesh shade = new Mesh(buffers.m_6299_(FxRenderTypes.SHADE));
            radial(shade, altarMatrix, 0.633, 0.082, lod == 0 ? 16 : lod == 1 ? 12 : 8,
                    new double[]{0, 0.47, 1}, new double[]{0.28, 0.10, 0}, 0x071628);
            int count = peelCount(lod);
            pieces = new Piece[count];
            for (int i = 0; i < count; i++) {
                // At lod 2 the four drawn pieces come from FAR_PIECES, so index skips 1 and 4
                // rather than simply dropping the last two.
                int index = lod == 2 ? FAR_PIECES[i] : i;
                pieces[i] = piece(phase, index);
                polygon(shade, itemMatrix, pieces[i]);
            }
            // Read before the glow mesh starts, because each Mesh keeps its own count.
            shadeCount = shade.vertices;
        }
        Mesh glow = new Mesh(buffers.m_6299_(FxRenderTypes.GLOW));
        if (type == OracleType.ORACLE) gold(glow, altarMatrix, phase, height, lod, photonMotes);
        else nameless(glow, altarMatrix, itemMatrix, pieces, phase, height, lod, photonMotes);
        return shadeCount + glow.vertices;
    }

    public static int peelCount(int lod) {
        return lod >= 2 ? 4 : 6;
    }

    /**
     * Maps phase to a 0..1 peel amount: each piece has its own period (126 + 9·index) and offset,
     * rises with smoothstep over the first 30% of the cycle, holds at 1 until 64%, then eases
     * back. For index 0, phase 18.9 gives u 0.15 and progress 0.5, and phase 63 gives u 0.5 and
     * progress 1.
     */
    public static double peelProgress(double phase, int index) {
        double u = wrap((phase + index * 23.6) / (126 + index * 9));
        return u < 0.30 ? smooth(u / 0.30) : u < 0.64 ? 1 : 1 - smooth((u - 0.64) / 0.36);
    }

    private static void gold(Mesh g, Matrix4f m, double t, double h, int lod, boolean photonMotes) {
        // breath swings between 0.76 and 1.0 and scales most gold alphas together.
        double breath = 0.88 + 0.12 * Math.sin(t * 0.023);
        radial(g, m, CORE_Y, 0.290, lod == 0 ? 16 : lod == 1 ? 12 : 8, new double[]{0, 0.25, 0.61, 1},
                new double[]{0.78 * breath, 0.60 * breath, 0.22 * breath, 0}, 0xffe6b4);
        if (lod < 2) beam(g, m, CORE_Y, h + 0.32, 0.22, 0.48 * breath, 0xf5d99e, lod);
        // lod 2 keeps only the inner ring; the wide faint halo is drawn for both rings at lod 0
        // and only the inner ring at lod 1, and the thin bright line is always drawn.
        int rings = lod == 2 ? 1 : 2;
        int segments = lod == 0 ? 48 : lod == 1 ? 32 : 24;
        for (int i = 0; i < rings; i++) {
            double radius = i == 0 ? 0.37 : 0.46;
            double y = h + (i == 0 ? -0.15 : 0.12);
            // The two rings turn in opposite directions.
            double turn = t * (i == 0 ? 0.0070 : -0.0055);
            if (lod == 0 || lod == 1 && i == 0) {
                arc(g, m, radius, turn, TAU, y, segments, 0.021, 0xe8be6b, 0.25 * breath, 0.08);
            }
            arc(g, m, radius, turn, TAU, y, segments, 0.006, 0xfff0ce, 0.92 * breath, 0.08);
            if (lod < 2) {
                int marks = lod == 0 ? 2 : 1;
                for (int k = 0; k < marks; k++) {
                    double a = turn + k * Math.PI + 0.4;
                    star(g, m, Math.cos(a) * radius, y + Math.sin(a) * radius * 0.08,
                            CENTER_Z + Math.sin(a) * radius, 0.020, 0xfff4d8, 0.9);
                }
            }
        }
        // Spiral ribbon rising from just above the core to h − 0.28 while its radius widens from
        // 0.12 to 0.28; fade peaks mid-spiral and pulse moves a brightness wave along it over
        // time.
        if (lod < 2) {
            int steps = lod == 0 ? 32 : 16;
            for (int i = 0; i < steps; i++) {
                double u = (double) i / steps;
                double v = (double) (i + 1) / steps;
                double a = TAU * u - t * 0.013;
                double b = TAU * v - t * 0.013;
                double ra = 0.12 + 0.16 * u;
                double rb = 0.12 + 0.16 * v;
                double fade = Math.sin((u + v) * 0.5 * Math.PI);
                double pulse = 0.7 + 0.3 * Math.sin((u + v) * Math.PI - t * 0.038);
                line(g, m, Math.cos(a) * ra, CORE_Y + 0.06 + u * (h - CORE_Y - 0.34),
                        CENTER_Z + Math.sin(a) * ra, Math.cos(b) * rb,
                        CORE_Y + 0.06 + v * (h - CORE_Y - 0.34), CENTER_Z + Math.sin(b) * rb,
                        0.012, 0xf8d799, 0.65 * fade * pulse);
            }
        }
        int crystals = lod == 2 ? 2 : 3;
        for (int i = 0; i < crystals; i++) {
            // Crystals stay spaced a third of a turn apart even when lod 2 draws only two, which
            // leaves a gap where the third would be.
            double a = t * 0.0045 + i * TAU / 3;
            double r = 0.385 + 0.014 * Math.sin(t * 0.017 + i * 2);
            crystal(g, m, Math.cos(a) * r, h - 0.025 + 0.047 * Math.sin(t * 0.026 + i * 2.10),
                    CENTER_Z + Math.sin(a) * r, 0.035, a + t * 0.013, lod);
        }
        // Motes are drawn here only when photonMotes is false.
        if (!photonMotes) motes(g, m, t, h, lod == 0 ? 6 : lod == 1 ? 3 : 2, true);
    }

    private static void nameless(Mesh g, Matrix4f altar, Matrix4f item, Piece[] pieces, double t,
                                 double h, int lod, boolean photonMotes) {
        // The core radius shrinks as breath grows, since both use the same sine.
        double breath = 0.89 + 0.11 * Math.sin(t * 0.019 + 0.7);
        radial(g, altar, CORE_Y, 0.17 * (0.94 - 0.06 * Math.sin(t * 0.019 + 0.7)),
                lod == 0 ? 16 : lod == 1 ? 12 : 8, new double[]{0, 0.23, 0.61, 1},
                new double[]{0.70 * breath, 0.44 * breath, 0.14 * breath, 0}, 0x91cbe8);
        if (lod < 2) beam(g, altar, CORE_Y, h + 0.29, 0.09, 0.30 * breath, 0xb7ddf3, lod);
        int arcs = lod == 2 ? 2 : 3;
        int segments = lod == 0 ? 7 : lod == 1 ? 6 : 3;
        for (int i = 0; i < arcs; i++) {
            // Three short arcs of 0.65 rad, a third of a turn apart, rotating the opposite way to
            // the gold rings; a star marks the leading end of each arc.
            double a = -t * 0.0042 + i * TAU / 3 + 0.18;
            double y = h - 0.10;
            if (lod == 0) arc(g, altar, 0.33, a, 0.65, y, segments, 0.017, 0x6dabd4, 0.18, 0.045);
            arc(g, altar, 0.33, a, 0.65, y, segments, 0.0048, 0xb1d8ed, 0.73 * breath, 0.045);
            if (lod == 0 || lod == 1 && i == 0) {
                double mark = a + 0.65;
                star(g, altar, Math.cos(mark) * 0.33,
                        y + Math.sin(mark) * 0.33 * 0.045, CENTER_Z + Math.sin(mark) * 0.33,
                        0.014, 0xc1e3f6, 0.85);
            }
        }
        for (Piece piece : pieces) {
            // Paper pieces outline edges 0→1 and 2→3, while void pieces outline a run starting at
            // point 1; lod above 0 drops one edge of each.
            int edges = lod == 0 ? (piece.paper ? 2 : 3) : (piece.paper ? 1 : 2);
            for (int i = 0; i < edges; i++) {
                int from = piece.paper ? i * 2 : (i + 1) % 5;
                int to = (from + 1) % 5;
                double[] a = piece.points[from];
                double[] b = piece.points[to];
                // Shifting z by −0.002 lifts the outline off the shade fill it traces, and alpha
                // grows from 0.75 to 1.0 of its base as the piece peels.
                line(g, item, a[0], a[1], a[2] - 0.002, b[0], b[1], b[2] - 0.002,
                        piece.paper ? 0.014 : 0.016, piece.paper ? 0xd0e8ef : 0x93d9f3,
                        (piece.paper ? 0.70 : 0.92) * (0.75 + 0.25 * piece.progress));
            }
        }
        int cracks = lod == 2 ? 2 : 3;
        for (int i = 0; i < cracks; i++) {
            int segments2 = lod == 2 ? 1 : 2;
            for (int k = 0; k < segments2; k++) {
                int[] a = CRACK_PIXELS[i][k];
                int[] b = CRACK_PIXELS[i][k + 1];
                // strength runs 0.52..0.84, lagging per crack and per segment so the glow appears
                // to travel along each crack.
                double strength = 0.52 + 0.32 * (0.5 + 0.5 * Math.sin(t * 0.025 - i * 1.60 - k * 0.80));
                // The wide soft layer is lod 0 only and sits 0.001 behind the thin bright core
                // line.
                if (lod == 0) {
                    line(g, item, northX(a[0]), paperY(a[1]), -0.038, northX(b[0]),
                            paperY(b[1]), -0.038, 0.025, 0x7ab9d9, strength * 0.42);
                }
                line(g, item, northX(a[0]), paperY(a[1]), -0.039, northX(b[0]),
                        paperY(b[1]), -0.039, 0.010, 0xccefff, strength);
            }
        }
        if (!photonMotes) motes(g, altar, t, h, lod == 0 ? 4 : lod == 1 ? 3 : 2, false);
    }

    /**
     * Places one peel fragment: it drifts sideways (alternating by index parity), up and toward −z
     * in proportion to progress/0.54, then spins in-plane and tilts about two axes before being
     * offset to its anchor.
     */
    private static Piece piece(double t, int index) {
        boolean paper = index < 3;
        double progress = peelProgress(t, index);
        double side = (index & 1) == 0 ? -1 : 1;
        double x = northX(PEEL_PIXELS[index][0]) + side * (0.025 + 0.003 * index) * progress / 0.54;
        double y = paperY(PEEL_PIXELS[index][1]) + (0.006 + 0.002 * index) * progress / 0.54;
        double z = -0.039 - (0.035 + 0.006 * index) * progress / 0.54;
        double spin = 0.15 * Math.sin(t * 0.009 + index * 1.7) + side * 0.13 * progress;
        double tiltX = 0.18 * Math.sin(t * 0.007 + index);
        double tiltY = 0.16 * Math.cos(t * 0.008 + index * 1.4);
        double c = Math.cos(spin), s = Math.sin(spin);
        double cx = Math.cos(tiltX), sx = Math.sin(tiltX);
        double cy = Math.cos(tiltY), sy = Math.sin(tiltY);
        // Paper sizes grow from index 0 and void sizes restart their growth at index 3; because
        // paper implies index < 3, PAPER_COLORS[index] stays in bounds.
        double size = 1.35 * (paper ? 0.039 + 0.002 * index : 0.043 + 0.002 * (index - 3));
        double[][] shape = paper ? PAPER_SHAPE : VOID_SHAPE;
        double[][] points = new double[5][3];
        for (int i = 0; i < 5; i++) {
            double px = (shape[i][0] * c - shape[i][1] * s) * size;
            double py = (shape[i][0] * s + shape[i][1] * c) * size * 1.12;
            double pz = py * sx;
            double yy = py * cx;
            points[i][0] = x + px * cy + pz * sy;
            points[i][1] = y + yy;
            points[i][2] = z - px * sy + pz * cy;
        }
        return new Piece(points, paper ? PAPER_COLORS[index] : 0x071524, paper,
                0.90 + 0.08 * progress, progress);
    }

    private static void polygon(Mesh out, Matrix4f m, Piece piece) {
        // Fans three triangles from point 0 to cover the pentagon; void pieces colour the middle
        // triangle differently from the other two.
        for (int i = 1; i < 4; i++) {
            int color = piece.paper ? piece.color : i == 2 ? 0x0c2136 : piece.color;
            triangle(out, m, piece.points[0], piece.points[i], piece.points[i + 1], color,
                    piece.alpha);
        }
    }

    /**
     * Horizontal disc at height y made of concentric bands; radii are fractions of radius, and
     * vertex alpha interpolates from alpha[band] to alpha[band + 1], so a final alpha of 0 gives a
     * soft rim. Each band emits 4·segments vertices.
     */
    private static void radial(Mesh out, Matrix4f m, double y, double radius, int segments,
                               double[] radii, double[] alpha, int color) {
        for (int band = 0; band < radii.length - 1; band++) {
            for (int i = 0; i < segments; i++) {
                double a = i * TAU / segments;
                double b = (i + 1) * TAU / segments;
                double ca = Math.cos(a), sa = Math.sin(a);
                double cb = Math.cos(b), sb = Math.sin(b);
                double r0 = radius * radii[band], r1 = radius * radii[band + 1];
                out.v(m, ca * r0, y, CENTER_Z + sa * r0, color, alpha[band]);
                out.v(m, ca * r1, y, CENTER_Z + sa * r1, color, alpha[band + 1]);
                out.v(m, cb * r1, y, CENTER_Z + sb * r1, color, alpha[band + 1]);
                out.v(m, cb * r0, y, CENTER_Z + sb * r0, color, alpha[band]);
            }
        }
    }

    /**
     * Two crossed vertical planes, along x and along z, each a grid of quads whose alpha is the
     * product of the horizontal and vertical fades. lod 0 gives 6×3 quads per plane, 144 vertices
     * in all; other lods give 4×3, 96 vertices.
     */
    private static void beam(Mesh out, Matrix4f m, double from, double to, double radius,
                             double opacity, int color, int lod) {
        double[] stops = lod == 0 ? WIDE_X : LOW_X;
        double[] fade = lod == 0 ? WIDE_FADE : LOW_FADE;
        for (int plane = 0; plane < 2; plane++) {
            for (int i = 0; i < stops.length - 1; i++) {
                for (int j = 0; j < BEAM_Y.length - 1; j++) {
                    double a = stops[i] * radius, b = stops[i + 1] * radius;
                    double y0 = from + BEAM_Y[j] * (to - from);
                    double y1 = from + BEAM_Y[j + 1] * (to - from);
                    double x0 = plane == 0 ? a : 0, x1 = plane == 0 ? b : 0;
                    double z0 = CENTER_Z + (plane == 0 ? 0 : a);
                    double z1 = CENTER_Z + (plane == 0 ? 0 : b);
                    out.v(m, x0, y0, z0, color, opacity * fade[i] * BEAM_FADE[j]);
                    out.v(m, x1, y0, z1, color, opacity * fade[i + 1] * BEAM_FADE[j]);
                    out.v(m, x1, y1, z1, color, opacity * fade[i + 1] * BEAM_FADE[j + 1]);
                    out.v(m, x0, y1, z0, color, opacity * fade[i] * BEAM_FADE[j + 1]);
                }
            }
        }
    }

    /**
     * Flat ribbon of width 2·half along a circle starting at angle and spanning span; y shifts by
     * sin·radius·slope, so the ring tilts rather than lying level.
     */
    private static void arc(Mesh out, Matrix4f m, double radius, double angle, double span,
                            double y, int segments, double half, int color, double alpha,
                            double slope) {
        for (int i = 0; i < segments; i++) {
            double a = angle + span * i / segments;
            double b = angle + span * (i + 1) / segments;
            double ca = Math.cos(a), sa = Math.sin(a);
            double cb = Math.cos(b), sb = Math.sin(b);
            out.v(m, ca * (radius - half), y + sa * radius * slope,
                    CENTER_Z + sa * (radius - half), color, alpha);
            out.v(m, ca * (radius + half), y + sa * radius * slope,
                    CENTER_Z + sa * (radius + half), color, alpha);
            out.v(m, cb * (radius + half), y + sb * radius * slope,
                    CENTER_Z + sb * (radius + half), color, alpha);
            out.v(m, cb * (radius - half), y + sb * radius * slope,
                    CENTER_Z + sb * (radius - half), color, alpha);
        }
    }

    private static void crystal(Mesh out, Matrix4f m, double x, double y, double z, double size,
                                double angle, int lod) {
        // Diamond with vertical tips 1.65·size from centre and side points along angle; the third
        // face uses a ridge point perpendicular to that direction to suggest depth.
        double dx = Math.cos(angle) * size, dz = Math.sin(angle) * size;
        double[] top = {x, y + size * 1.65, z}, bottom = {x, y - size * 1.65, z};
        double[] left = {x - dx, y, z - dz}, right = {x + dx, y, z + dz};
        triangle(out, m, top, left, bottom, 0xffe9b5, 0.88);
        triangle(out, m, top, bottom, right, 0xe5b75f, 0.67);
        double[] ridge = {x - Math.sin(angle) * size * 0.28, y, z + Math.cos(angle) * size * 0.28};
        triangle(out, m, top, ridge, right, 0xfff2d4, 0.63);
        if (lod < 2) {
            line(out, m, top[0], top[1], top[2], left[0], left[1], left[2], 0.005, 0xfff1d0, 0.95);
            line(out, m, left[0], left[1], left[2], bottom[0], bottom[1], bottom[2],
                    0.005, 0xfff1d0, 0.80);
        }
    }

    private static void motes(Mesh out, Matrix4f m, double t, double height, int count,
                              boolean gold) {
        for (int i = 0; i < count; i++) {
            // age cycles 0..1 with period 154 for gold or 181 for nameless, and each mote is
            // offset by 29 phase units; alpha is sin²(age·π), so motes appear and vanish at zero
            // alpha.
            double age = wrap((t + i * 29) / (gold ? 154 : 181));
            double a = i * 2.399 + t * (gold ? 0.003 : -0.002);
            double r = gold ? 0.22 + 0.14 * age : 0.19 + 0.08 * Math.sin(i * 1.4 + age);
            // Gold motes rise from 0.715 to h + 0.21, and nameless motes from h − 0.14 to h +
            // 0.14.
            double y = gold ? 0.715 + age * (height - 0.635 + 0.13) : height - 0.14 + age * 0.28;
            double alpha = Math.pow(Math.sin(age * Math.PI), 2) * (gold ? 0.80 : 0.70);
            star(out, m, Math.cos(a) * r, y, CENTER_Z + Math.sin(a) * r,
                    gold ? 0.019 : 0.015, gold ? 0xffebc1 : 0xbedfeb, alpha);
        }
    }

    private static void line(Mesh out, Matrix4f m, double ax, double ay, double az, double bx,
                             double by, double bz, double width, int color, double alpha) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length or fully transparent lines emit nothing, so callers cannot rely on fixed
        // vertex counts.
        if (len < 1.0e-9 || alpha <= 0) return;
        // Widens the line perpendicular to its direction within the x-y plane; a segment running
        // purely along z has no such direction and falls back to an x offset.
        double sx = -dy, sy = dx, sz = 0, n = Math.sqrt(sx * sx + sy * sy);
        if (n < 1.0e-8) {
            sx = 1;
            sy = 0;
            n = 1;
        }
        double k = width * 0.5 / n;
        sx *= k;
        sy *= k;
        out.v(m, ax - sx, ay - sy, az - sz, color, alpha);
        out.v(m, ax + sx, ay + sy, az + sz, color, alpha);
        out.v(m, bx + sx, by + sy, bz + sz, color, alpha);
        out.v(m, bx - sx, by - sy, bz - sz, color, alpha);
    }

    /**
     * Two crossed bars, vertical then horizontal, each 0.13·size thick, in the x-y plane.
     */
    private static void star(Mesh out, Matrix4f m, double x, double y, double z, double size,
                             int color, double alpha) {
        out.v(m, x - size * 0.13, y - size, z, color, alpha);
        out.v(m, x + size * 0.13, y - size, z, color, alpha);
        out.v(m, x + size * 0.13, y + size, z, color, alpha);
        out.v(m, x - size * 0.13, y + size, z, color, alpha);
        out.v(m, x - size, y - size * 0.13, z, color, alpha);
        out.v(m, x + size, y - size * 0.13, z, color, alpha);
        out.v(m, x + size, y + size * 0.13, z, color, alpha);
        out.v(m, x - size, y + size * 0.13, z, color, alpha);
    }

    private static void triangle(Mesh out, Matrix4f m, double[] a, double[] b, double[] c,
                                 int color, double alpha) {
        out.v(m, a[0], a[1], a[2], color, alpha);
        out.v(m, b[0], b[1], b[2], color, alpha);
        out.v(m, c[0], c[1], c[2], color, alpha);
        out.v(m, c[0], c[1], c[2], color, alpha); // Repeated last vertex collapses the quad into a triangle.
    }

    /**
     * Maps a 512-pixel column to −0.5..0.5, so 256 gives 0 and 173 gives about −0.162.
     */
    private static double northX(int pixel) {
        return pixel / 512.0 - 0.5;
    }

    /**
     * Inverted so that pixel row 0 maps to the top, +0.5.
     */
    private static double paperY(int pixel) {
        return 0.5 - pixel / 512.0;
    }

    /**
     * Fractional part, also for negatives: −0.25 gives 0.75.
     */
    private static double wrap(double value) {
        return value - Math.floor(value);
    }

    /**
     * Smoothstep on 0..1: 0.5 gives 0.5, with flat ends at 0 and 1.
     */
    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * progress is kept alongside the points so the glow outlines can brighten with the peel.
     */
    private record Piece(double[][] points, int color, boolean paper, double alpha,
                         double progress) {}

    private static final class Mesh {
        private final VertexConsumer out;
        private int vertices;

        private Mesh(VertexConsumer out) {
            this.out = out;
        }

        /**
         * Unpacks RGB from the int and clamps alpha to 0..1 before scaling it to 0..255, so an
         * alpha of 1.3 becomes 255; the counter feeds render's return value.
         */
        private void v(Matrix4f m, double x, double y, double z, int color, double alpha) {
            out.m_252986_(m, (float) x, (float) y, (float) z)
                    .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255,
                            (int) (255 * Math.max(0, Math.min(1, alpha)))).m_5752_();
            vertices++;
        }
    }

    private OracleIdleGeometry() {}
}
