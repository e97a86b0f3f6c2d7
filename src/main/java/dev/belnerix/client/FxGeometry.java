/*
 * Builds coloured quads directly into a VertexConsumer. line makes a ribbon facing a given camera
 * point, star overlaps two thin crossed quads, and quad emits four corners around a centre. Every
 * corner goes through vertex, which applies the pose, unpacks RGB from a 0xRRGGBB int and clamps
 * alpha × 255 to 0–255.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Camera-facing quad helpers shared by the Artemis effects. */
public final class FxGeometry {
    private FxGeometry() {}

    public static void line(final VertexConsumer out, final Matrix4f pose, final Vec3 from, final Vec3 to,
            final Vec3 camera, final double width, final int rgb, final float alpha) {
        final Vec3 span = to.m_82546_(from);
        // Near-zero spans and non-positive alpha emit no vertices at all.
        if (span.m_82556_() < 1.0E-10 || alpha <= 0F) return;
        // side is perpendicular to both the line and the direction to the camera point and is half
        // the width long, so the ribbon faces that point; it vanishes when the camera point lies
        // on the line.
        Vec3 side = span.m_82537_(camera.m_82546_(from)).m_82541_().m_82490_(width * .5);
        if (side.m_82556_() < 1.0E-12) {
            // The camera lies on the line; fall back to an x-aligned width instead of a degenerate quad.
            side = new Vec3(width * .5, 0, 0);
        }
        vertex(out, pose, from.m_82546_(side), rgb, alpha);
        vertex(out, pose, from.m_82549_(side), rgb, alpha);
        vertex(out, pose, to.m_82549_(side), rgb, alpha);
        vertex(out, pose, to.m_82546_(side), rgb, alpha);
    }

    public static void star(final VertexConsumer out, final Matrix4f pose, final Vec3 center,
            final Vec3 right, final Vec3 up, final double size, final int rgb, final float alpha) {
        // Arms are 0.16 × size by size half-extents, so size 1 gives a 0.32 × 2 vertical bar
        // crossed by a 2 × 0.32 horizontal bar.
        quad(out, pose, center, right.m_82490_(size * .16), up.m_82490_(size), rgb, alpha);
        quad(out, pose, center, right.m_82490_(size), up.m_82490_(size * .16), rgb, alpha);
    }

    public static void quad(final VertexConsumer out, final Matrix4f pose, final Vec3 center,
            final Vec3 right, final Vec3 up, final int rgb, final float alpha) {
        // Corners follow one winding: −r−u, +r−u, +r+u, −r+u.
        vertex(out, pose, center.m_82546_(right).m_82546_(up), rgb, alpha);
        vertex(out, pose, center.m_82549_(right).m_82546_(up), rgb, alpha);
        vertex(out, pose, center.m_82549_(right).m_82549_(up), rgb, alpha);
        vertex(out, pose, center.m_82546_(right).m_82549_(up), rgb, alpha);
    }

    public static void vertex(final VertexConsumer out, final Matrix4f pose, final Vec3 point,
            final int rgb, final float alpha) {
        // Alpha 0.5 becomes 127 by truncation, and values above 1 clamp at 255.
        out.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, Math.min(255, Math.max(0, (int) (alpha * 255))))
                .m_5752_();
    }
}
