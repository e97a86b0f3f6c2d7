package dev.belnerix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Camera-facing quad helpers shared by the Artemis effects. */
public final class FxGeometry {
    private FxGeometry() {}

    /**
     * from and to are relative to the same origin as camera. Callers passing camera-relative
     * points use Vec3.ZERO. width is the full quad width.
     */
    public static void line(final VertexConsumer out, final Matrix4f pose, final Vec3 from, final Vec3 to,
            final Vec3 camera, final double width, final int rgb, final float alpha) {
        final Vec3 span = to.subtract(from);
        // Zero-length or fully transparent lines emit no vertices.
        if (span.lengthSqr() < 1.0E-10 || alpha <= 0F) return;
        // The cross product with the view direction gives a side vector perpendicular to both, so
        // the quad faces the camera.
        Vec3 side = span.cross(camera.subtract(from)).normalize().scale(width * .5);
        if (side.lengthSqr() < 1.0E-12) {
            // The camera lies on the line; fall back to an x-aligned width instead of a degenerate quad.
            side = new Vec3(width * .5, 0, 0);
        }
        vertex(out, pose, from.subtract(side), rgb, alpha);
        vertex(out, pose, from.add(side), rgb, alpha);
        vertex(out, pose, to.add(side), rgb, alpha);
        vertex(out, pose, to.subtract(side), rgb, alpha);
    }

    public static void star(final VertexConsumer out, final Matrix4f pose, final Vec3 center,
            final Vec3 right, final Vec3 up, final double size, final int rgb, final float alpha) {
        // Two crossing quads form the star, each arm 16% as thick as it is long.
        quad(out, pose, center, right.scale(size * .16), up.scale(size), rgb, alpha);
        quad(out, pose, center, right.scale(size), up.scale(size * .16), rgb, alpha);
    }

    public static void quad(final VertexConsumer out, final Matrix4f pose, final Vec3 center,
            final Vec3 right, final Vec3 up, final int rgb, final float alpha) {
        vertex(out, pose, center.subtract(right).subtract(up), rgb, alpha);
        vertex(out, pose, center.add(right).subtract(up), rgb, alpha);
        vertex(out, pose, center.add(right).add(up), rgb, alpha);
        vertex(out, pose, center.subtract(right).add(up), rgb, alpha);
    }

    public static void vertex(final VertexConsumer out, final Matrix4f pose, final Vec3 point,
            final int rgb, final float alpha) {
        out.vertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, Math.min(255, Math.max(0, (int) (alpha * 255))))
                .endVertex();
    }
}
