/*
 * Builds flat-shaded and textured effect geometry from world-space points and writes it as
 * camera-relative quads into a MultiBufferSource. Lines, tubes, rings, sparks, spears and the
 * faceted fist all end in quad, and the sigil texture ends in stamp; both return early on faint
 * alpha or when AresVfx.reserve(4) fails, then emit four vertices through vertex or tex. One
 * instance fixes the buffer source, matrix, camera position and hand flag for a pass, and the hand
 * flag picks between the hand and world variants in WarfistRenderTypes. The tube, fist, ring,
 * stamp, sparks and spear shapes take their second basis direction from side.
 */
package dev.belnerix.client.ares;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.AresVfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Flat-shaded primitives, including a faceted low-poly fist. */
public final class WarfistGeometry {
    /**
     * Colors are packed as 0xRRGGBB; vertex and tex unpack them by shifting, so CRIMSON becomes
     * red 197, green 43, blue 50.
     */
    public static final int CRIMSON = 0xC52B32;
    public static final int DARK = 0x290B12;
    public static final int FAKE = 0x8F2626;
    public static final int BRONZE = 0xB27A3D;
    public static final int GOLD = 0xD8A45C;
    public static final int PALE = 0xF2C77D;

    private final MultiBufferSource buffers;
    private final Matrix4f matrix;
    public final Vec3 camera;
    /**
     * Selects the hand or world variant of every render type requested by this instance.
     */
    private final boolean hand;

    public WarfistGeometry(MultiBufferSource buffers, Matrix4f matrix, Vec3 camera, boolean hand) {
        this.buffers = buffers;
        this.matrix = matrix;
        this.camera = camera;
        this.hand = hand;
    }

    /**
     * Falls back to a fixed unit x vector when the derived vector's size is 1e-4 or less, so a
     * near-vertical axis still yields a usable basis.
     */
    public static Vec3 side(Vec3 axis) {
        final Vec3 v = axis.m_82537_(new Vec3(0, 1, 0));
        return v.m_82556_() > 1.0e-4 ? v.m_82541_() : new Vec3(1, 0, 0);
    }

    /**
     * Linear fade clamped to 0..1: age 5 of life 20 gives 0.75, and any age past life gives 0.
     */
    public static float fade(double age, double life) { return (float) Math.max(0, Math.min(1, 1 - age / life)); }

    public void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha, boolean glow) {
        // Alpha below 0.003 would round to zero opacity, so nothing is requested from the buffer
        // for it.
        if (alpha < 0.003f || !AresVfx.reserve(4)) return;
        final VertexConsumer out = buffers.m_6299_(glow ? WarfistRenderTypes.glow(hand) : WarfistRenderTypes.core(hand));
        vertex(out, a, color, alpha); vertex(out, b, color, alpha);
        vertex(out, c, color, alpha); vertex(out, d, color, alpha);
    }

    private void vertex(VertexConsumer out, Vec3 p, int color, float alpha) {
        // Positions are made relative to the camera before the matrix is applied, so the matrix
        // must be a camera-relative pose.
        p = p.m_82546_(camera);
        // Alpha is clamped only from above: 1.4 writes 255 and 0.5 writes 127.
        out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
            .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, (int) (Math.min(1f, alpha) * 255)).m_5752_();
    }

    public void line(Vec3 a, Vec3 b, double width, int color, float alpha, boolean glow) {
        final Vec3 axis = b.m_82546_(a);
        // The offset n is built from the segment and the direction to the camera from its
        // midpoint, then scaled by width; the strip spans width on each side of the segment.
        final Vec3 n = axis.m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(0.5))).m_82541_().m_82490_(width);
        // A zero-length segment, or one pointing straight at the camera, leaves n near zero, and
        // the ribbon is skipped rather than drawn as a sliver.
        if (n.m_82556_() < 1.0e-12) return;
        quad(a.m_82549_(n), b.m_82549_(n), b.m_82546_(n), a.m_82546_(n), color, alpha, glow);
    }

    public void tube(Vec3 from, Vec3 to, double r0, double r1, int color, float alpha, int faces) {
        final Vec3 axis = to.m_82546_(from).m_82541_();
        // When from equals to, the axis comes out with no length and fails this check, so nothing
        // is drawn.
        if (axis.m_82556_() < .1) return;
        final Vec3 s = side(axis); final Vec3 u = axis.m_82537_(s).m_82541_();
        for (int i = 0; i < faces; i++) {
            final double t0 = Math.PI * 2 * i / faces, t1 = Math.PI * 2 * (i + 1) / faces;
            final Vec3 v = s.m_82490_(Math.cos(t0)).m_82549_(u.m_82490_(Math.sin(t0)));
            final Vec3 w = s.m_82490_(Math.cos(t1)).m_82549_(u.m_82490_(Math.sin(t1)));
            // Faces are shaded by angle: the face starting at 0.7 radians keeps full alpha, and
            // faces turned away bottom out at 0.65 of it.
            quad(from.m_82549_(v.m_82490_(r0)), to.m_82549_(v.m_82490_(r1)), to.m_82549_(w.m_82490_(r1)), from.m_82549_(w.m_82490_(r0)), color,
                alpha * (.65f + .35f * (float) Math.max(0, Math.cos(t0 - .7))), false);
        }
    }

    /** Faceted fist: an octagonal palm profile, four knuckle plates and a thumb tube. */
    public void fist(Vec3 center, Vec3 axis, double width, boolean divine, float alpha, double time) {
        final Vec3 s = side(axis), u = axis.m_82537_(s).m_82541_();
        // The palm runs from 1.05 widths behind center to 0.55 widths ahead of it along the axis.
        final Vec3 back = center.m_82546_(axis.m_82490_(width * 1.05)), tip = center.m_82549_(axis.m_82490_(width * .55));
        // Eight corners of the palm outline in side and up units, scaled by width; the loop below
        // wraps the last corner back to the first.
        final double[][] profile = {{-.82, -.63}, {.82, -.63}, {1, -.40}, {1, .38}, {.78, .64}, {-.78, .64}, {-1, .38}, {-1, -.40}};
        for (int i = 0; i < profile.length; i++) {
            final double[] p0 = profile[i], p1 = profile[(i + 1) % profile.length];
            final Vec3 a0 = s.m_82490_(p0[0] * width).m_82549_(u.m_82490_(p0[1] * width)), a1 = s.m_82490_(p1[0] * width).m_82549_(u.m_82490_(p1[1] * width));
            // The rear band shrinks to 0.58 of the outline at back and the front band to 0.88 at
            // tip, which tapers both ends of the palm.
            quad(back.m_82549_(a0.m_82490_(.58)), center.m_82549_(a0), center.m_82549_(a1), back.m_82549_(a1.m_82490_(.58)), divine ? DARK : 0x481819, alpha * .68f, false);
            quad(center.m_82549_(a0), tip.m_82549_(a0.m_82490_(.88)), tip.m_82549_(a1.m_82490_(.88)), center.m_82549_(a1), divine ? CRIMSON : FAKE, alpha * .56f, false);
        }
        for (int i = 0; i < 4; i++) {
            // Offsets of -1.5, -0.5, 0.5 and 1.5 times 0.43 widths place the four knuckle plates
            // from -0.645 to +0.645 widths across the tip.
            final Vec3 p = tip.m_82549_(s.m_82490_((i - 1.5) * width * .43));
            final Vec3 x = s.m_82490_(width * .19), y = u.m_82490_(width * .48);
            quad(p.m_82546_(x).m_82546_(y), p.m_82549_(x).m_82546_(y), p.m_82549_(x).m_82549_(y), p.m_82546_(x).m_82549_(y), divine ? CRIMSON : FAKE, alpha * .57f, false);
            line(p.m_82546_(x).m_82549_(y), p.m_82549_(x).m_82549_(y), width * .042, divine ? PALE : BRONZE, alpha * .78f, true);
            // Only the first three plates get a dividing line on their right edge, so the outer
            // edge of the last plate stays bare.
            if (i < 3) line(p.m_82549_(x).m_82546_(y), p.m_82549_(x).m_82549_(y), width * .022, divine ? DARK : 0x481819, alpha * .72f, false);
        }
        final Vec3 thumb = center.m_82549_(s.m_82490_(width * .82)).m_82546_(u.m_82490_(width * .25));
        tube(thumb.m_82546_(axis.m_82490_(width * .60)), thumb.m_82549_(axis.m_82490_(width * .25)), width * .24, width * .30, divine ? CRIMSON : FAKE, alpha * .52f, 4);
        // The gold trim along the top is drawn only for the divine variant.
        if (divine) line(back.m_82549_(u.m_82490_(width * .85)), center.m_82549_(u.m_82490_(width * .85)).m_82549_(s.m_82490_(width * .40)), width * .055, GOLD, alpha * .7f, true);
    }

    /** Segmented flat ring; a broken ring skips every seventh segment. */
    public void ring(Vec3 center, Vec3 normal, double radius, double width, int color, float alpha, int segments, double phase, boolean broken, boolean glow) {
        if (radius <= 0 || alpha < .003) return;
        final Vec3 s = side(normal), u = normal.m_82537_(s).m_82541_();
        for (int i = 0; i < segments; i++) {
            // With 24 segments, indices 0, 7, 14 and 21 are skipped, leaving 20 drawn.
            if (broken && i % 7 == 0) continue;
            final double t0 = Math.PI * 2 * i / segments + phase, t1 = Math.PI * 2 * (i + 1) / segments + phase;
            final Vec3 v = s.m_82490_(Math.cos(t0)).m_82549_(u.m_82490_(Math.sin(t0))), w = s.m_82490_(Math.cos(t1)).m_82549_(u.m_82490_(Math.sin(t1)));
            // The inner radius is held at zero, so a width larger than the radius fills to the
            // center instead of crossing over.
            quad(center.m_82549_(v.m_82490_(Math.max(0, radius - width))), center.m_82549_(w.m_82490_(Math.max(0, radius - width))), center.m_82549_(w.m_82490_(radius + width)), center.m_82549_(v.m_82490_(radius + width)), color, alpha, glow);
        }
    }

    public void stamp(int cell, Vec3 center, Vec3 normal, double size, double rotation, int color, float alpha) {
        if (alpha < .003f || !AresVfx.reserve(4)) return;
        final Vec3 x = side(normal), y = normal.m_82537_(x).m_82541_();
        final Vec3 s = x.m_82490_(Math.cos(rotation)).m_82549_(y.m_82490_(Math.sin(rotation))).m_82490_(size);
        final Vec3 u = y.m_82490_(Math.cos(rotation)).m_82546_(x.m_82490_(Math.sin(rotation))).m_82490_(size);
        final float inset = .001f;
        // The texture is split into a 2x2 grid: cell 0 gives u 0.001 to 0.499, v 0.001 to 0.499,
        // and cell 3 gives u and v 0.501 to 0.999. The inset keeps samples off neighbouring cells.
        final float u0 = (cell % 2) * .5f + inset, v0 = (cell / 2) * .5f + inset;
        final float u1 = u0 + .5f - 2 * inset, v1 = v0 + .5f - 2 * inset;
        final VertexConsumer out = buffers.m_6299_(WarfistRenderTypes.texture(hand));
        tex(out, center.m_82546_(s).m_82549_(u), u0, v0, color, alpha); tex(out, center.m_82549_(s).m_82549_(u), u1, v0, color, alpha);
        tex(out, center.m_82549_(s).m_82546_(u), u1, v1, color, alpha); tex(out, center.m_82546_(s).m_82546_(u), u0, v1, color, alpha);
    }

    private void tex(VertexConsumer out, Vec3 p, float u, float v, int color, float alpha) {
        p = p.m_82546_(camera);
        out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_7421_(u, v)
            .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, (int) (Math.min(1f, alpha) * 255)).m_5752_();
    }

    /** Short glowing streaks that fly outward and fall with age. */
    public void sparks(Vec3 origin, Vec3 direction, double age, int count, float alpha, long seed, boolean divine) {
        final Vec3 s = side(direction), u = direction.m_82537_(s).m_82541_();
        for (int i = 0; i < count; i++) {
            // Each spark's angle steps by a fixed increment plus a seed-based offset; in Java a
            // negative seed gives a negative remainder here.
            final double a = i * 2.399963d + (seed % 31) * .37;
            // Speeds cycle through five values from 0.035 to 0.071.
            final double speed = .035 + (i % 5) * .009;
            final Vec3 d = s.m_82490_(Math.cos(a)).m_82549_(u.m_82490_(Math.sin(a))).m_82549_(direction.m_82490_(.5 + i % 3 * .24));
            // Position grows linearly with age and drops by age squared times 0.0009, so at age 10
            // a spark has fallen 0.09.
            final Vec3 p = origin.m_82549_(d.m_82490_(age * speed)).m_82520_(0, -age * age * .0009, 0);
            final Vec3 q = p.m_82546_(d.m_82490_(.035 + i % 3 * .02));
            line(q, p, .006 + i % 2 * .002, i % 4 == 0 ? CRIMSON : divine ? GOLD : BRONZE, alpha, true);
            AresVfx.decorative();
        }
    }

    public void spear(Vec3 p, Vec3 direction, double size, float alpha) {
        final Vec3 s = side(direction).m_82490_(size * .35), tip = p.m_82549_(direction.m_82490_(size));
        // Passing tip twice makes the quad a triangle.
        quad(p.m_82546_(s), tip, tip, p.m_82549_(s), GOLD, alpha, true); line(p, tip, .009, PALE, alpha * .8f, true);
    }
}
