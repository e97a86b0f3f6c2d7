// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: stack of pose/normal matrices with real JOML maths.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Each entry pairs a pose matrix with a normal matrix; the bottom entry starts as identity, and
 * push copies the top entry so later changes leave the entry below untouched.
 */
public class PoseStack {
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f m_252922_() { return pose; }
        public Matrix3f m_252943_() { return normal; }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.addLast(new Pose(new Matrix4f(), new Matrix3f())); }

    /** translate (double) */
    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }

    /** translate (float) */
    public void m_252880_(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }

    /** scale; the normal matrix gets the inverse scale as in the game */
    public void m_85841_(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x > 0f) return;
            p.normal.scale(-1f);
            return;
        }
        float ix = 1f / x, iy = 1f / y, iz = 1f / z;
        float k = (float) (1.0 / Math.cbrt(ix * iy * iz));
        p.normal.scale(k * ix, k * iy, k * iz);
    }

    /** mulPose */
    public void m_252781_(Quaternionf rotation) {
        Pose p = stack.getLast();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }

    /** mulPoseMatrix */
    public void m_252931_(Matrix4f matrix) { stack.getLast().pose.mul(matrix); }

    /** pushPose */
    public void m_85836_() {
        Pose p = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    /** popPose */
    public void m_85849_() { stack.removeLast(); }

    /** last */
    public Pose m_85850_() { return stack.getLast(); }

    /** setIdentity */
    public void m_166856_() {
        Pose p = stack.getLast();
        p.pose.identity();
        p.normal.identity();
    }
}
