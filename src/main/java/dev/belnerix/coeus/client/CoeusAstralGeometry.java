/*
 * Geometry helpers for astral effects: vertex writes one full vertex, point offsets a position
 * within a basis, and star draws a camera-facing sparkle through CoeusSerpentVisuals.quad.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

final class CoeusAstralGeometry {
    static void vertex(VertexConsumer out, PoseStack pose, Vec3 position, double u, double w,
                       int rgb, double alpha) {
        // alpha is clamped to 0..1 before scaling, so 1.3 gives 255. rgb is unpacked into 8-bit
        // red, green and blue.
        out.m_252986_(pose.m_85850_().m_252922_(), (float) position.f_82479_,
                        (float) position.f_82480_, (float) position.f_82481_)
                .m_7421_((float) u, (float) w)
                .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
                        (int) (Math.max(0, Math.min(1, alpha)) * 255))
                .m_5752_();
    }

    static Vec3 point(Vec3 center, Vec3 right, Vec3 up, Vec3 front, double x, double y,
                      double z) {
        // Returns center + right*x + up*y + front*z.
        return center.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y))
                .m_82549_(front.m_82490_(z));
    }

    static void star(VertexConsumer out, PoseStack pose, Vec3 center, Vec3 camera,
                     double radius, int color, float alpha) {
        // forward points at the camera, right is perpendicular to forward and world up, and up
        // completes the basis.
        Vec3 forward = camera.m_82546_(center).m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();
        // Two crossed diamonds: a tall one 2.5 radii high and 0.38 wide, and a flat one 1.6 wide
        // and 0.24 high at 80% alpha.
        CoeusSerpentVisuals.quad(out, pose.m_85850_().m_252922_(),
                center.m_82549_(up.m_82490_(radius * 2.50)),
                center.m_82549_(right.m_82490_(radius * 0.38)),
                center.m_82546_(up.m_82490_(radius * 2.50)),
                center.m_82546_(right.m_82490_(radius * 0.38)), color, alpha);
        CoeusSerpentVisuals.quad(out, pose.m_85850_().m_252922_(),
                center.m_82549_(right.m_82490_(radius * 1.60)),
                center.m_82549_(up.m_82490_(radius * 0.24)),
                center.m_82546_(right.m_82490_(radius * 1.60)),
                center.m_82546_(up.m_82490_(radius * 0.24)), color, alpha * 0.80f);
    }

    private CoeusAstralGeometry() {
    }
}
