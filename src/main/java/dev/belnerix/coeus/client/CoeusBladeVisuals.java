/*
 * Draws the boss's glowing blade each frame from four layers: a violet body mesh, glowing outline
 * and rib lines, three spiral streams wound around it, and rising stars, plus a ritual seal on the
 * ground. The body and lines are drawn in a pose pushed to the blade root and turned partly toward
 * the camera. That pose is popped before the spirals and stars, which place themselves by adding
 * world offsets to the root. Every layer uses the same width profile, so the spirals and ribs
 * follow the blade's outline.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.client.FxRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

final class CoeusBladeVisuals {
    // Half-width along the normalised blade height: flares near the hilt, narrows slowly, then tapers to a point.
    private static double width(double y) {
        // The three pieces meet without a jump: at y=0.13 the flare gives 0.70+0.299≈1.00 and the
        // slow narrowing gives 1.00. At 0.70 the narrowing gives 0.886 and the taper gives
        // 0.886·0.30/0.30=0.886, reaching 0 at y=1.
        return y < 0.13 ? 0.70D + 2.30D * y : (y < 0.70D ? 1.00D - 0.20D * (y - 0.13D) : 0.886D * (1.0D - y) / 0.30D);
    }
    static void draw(PoseStack pose, MultiBufferSource buffers, Vec3 camera, Vec3 base, double height, double age, float alpha) {
        // The blade is 12 units tall, so starting it height−12 above base puts its tip at
        // base+height.
        Vec3 root = base.m_82520_(0.0D, height - 12.0D, 0.0D);
        // Only 18% of the yaw toward the camera is applied, so the blade leans slightly toward the
        // viewer rather than billboarding fully.
        double toward = Math.atan2(camera.f_82479_ - base.f_82479_, camera.f_82481_ - base.f_82481_) * 0.18D;
        // This push is matched by the pop before the flow pass; anything drawn between them is in
        // the rotated root frame.
        pose.m_85836_(); pose.m_85837_(root.f_82479_, root.f_82480_, root.f_82481_); pose.m_252781_(Axis.f_252436_.m_252961_((float) toward));
        VertexConsumer matter = buffers.m_6299_(CoeusAstralMaterials.NEBULA);
        for (int side : new int[]{-1, 1}) for (int tube = 0; tube < 4; tube++) for (int y = 0; y < 48; y++) for (int i = 0; i < 4; i++) {
            // Each i picks one corner of a quad: i≥2 takes the next height row and i of 1 or 2
            // steps to the next tube. Tubes 0–3 span angle −1…1 in halves, e.g. tube 0 covers −1
            // to −0.5.
            double yy = (y + (i >= 2 ? 1 : 0)) / 48.0D; double angle = (tube + (i == 1 || i == 2 ? 1 : 0)) / 2.0D - 1.0D;
            double radius = width(yy);
            // Depth (1−|angle|)·0.24·radius is zero at the edges and largest on the centreline, so
            // the two sides form a lens-shaped cross-section. The brighter colour and alpha go on
            // side 1.
            CoeusAstralGeometry.vertex(matter, pose, new Vec3(angle * radius, yy * 12.0D, side * (1.0D - Math.abs(angle)) * 0.24D * radius), 0.5D + angle * 0.4D, yy * 2.8D - age * 0.009D, side == 1 ? 0xD2B6FF : 0x8D63D7, alpha * (side == 1 ? 0.46D : 0.25D));
        }
        // The camera is moved into the root's rotated frame so the line quads face the viewer.
        VertexConsumer glow = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW); Vec3 localCamera = camera.m_82546_(root).m_82524_((float)-toward);
        for (int side : new int[]{-1, 1}) { Vec3 prior = new Vec3(side * width(0.0D), 0.0D, 0.0D); for (int i = 1; i <= 48; i++) { double yy = i / 48.0D; Vec3 point = new Vec3(side * width(yy), yy * 12.0D, 0.0D); CoeusGeometry.line(glow, pose.m_85850_().m_252922_(), prior, point, localCamera, 0.021D, 0xB791FF, alpha * 0.68F); prior = point; } }
        // A single spine line runs from near the hilt to the tip at local height 12.
        CoeusGeometry.line(glow, pose.m_85850_().m_252922_(), new Vec3(0.0D, 0.15D, 0.25D), new Vec3(0.0D, 12.0D, 0.0D), localCamera, 0.035D, 0xE7D7FF, alpha * 0.61F);
        // The 17 ribs sit between heights 0.06 and 0.06+16·0.049=0.844, each with its own sway and
        // pulse phase.
        for (int i = 0; i < 17; i++) { double y = 0.06D + i * 0.049D; double sway = Math.sin(age * 0.065D + i * 1.7D) * 0.06D; double span = width(y);
            Vec3 edge = new Vec3(-span * 0.54D, y * 12.0D, 0.16D), center = new Vec3(sway, y * 12.0D + 0.18D, 0.25D), edge2 = new Vec3(span * 0.42D, y * 12.0D + 0.34D, 0.16D); float pulse = (float)(0.20D + 0.20D * Math.sin(age * 0.08D - i * 0.7D));
            CoeusGeometry.line(glow, pose.m_85850_().m_252922_(), edge, center, localCamera, 0.013D, 0xC4A0FF, alpha * pulse); CoeusGeometry.line(glow, pose.m_85850_().m_252922_(), center, edge2, localCamera, 0.011D, 0xE1C8FF, alpha * pulse); }
        pose.m_85849_(); VertexConsumer flow = buffers.m_6299_(CoeusAstralMaterials.FLOW);
        // Three arms are 120° apart and wind 9 radians from bottom to top. Their alpha, scaled by
        // sin(yy·π), fades to zero at both ends.
        for (int arm = 0; arm < 3; arm++) for (int y = 0; y < 64; y++) for (int i = 0; i < 4; i++) { double yy = (y + (i >= 2 ? 1 : 0)) / 64.0D; double side = i == 0 || i == 3 ? -1.0D : 1.0D; double angle = yy * 9.0D + arm * Math.PI * 2.0D / 3.0D - age * 0.08D; double radius = 0.46D + 0.52D * width(yy) + side * 0.12D * Math.sin(yy * Math.PI);
            CoeusAstralGeometry.vertex(flow, pose, root.m_82520_(Math.cos(angle) * radius, yy * 12.0D, Math.sin(angle) * radius), yy * 3.0D - age * 0.014D, side * 0.21D + arm * 0.31D, 0xD1AAFF, alpha * 0.48D * Math.sin(yy * Math.PI)); }
        CoeusRitualVisuals.seal(pose, buffers, camera, base.m_82520_(0.0D, 0.06D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), 3.1D, age, alpha * 0.75F);
        glow = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);
        // Stepping by about 2.4 radians spreads the 54 stars evenly around the blade. Height wraps
        // with % 1.0, so stars rise and restart at the hilt, and i % 5 picks one of five radii
        // from 0.6 to 1.32.
        for (int i = 0; i < 54; i++) { double y = (i * 0.019D + age * 0.013D) % 1.0D, angle = i * 2.399963D + age * 0.02D, radius = 0.6D + (i % 5) * 0.18D;
            // Every ninth star is drawn larger.
            Vec3 point = root.m_82520_(Math.cos(angle) * radius, y * 12.0D, Math.sin(angle) * radius); CoeusAstralGeometry.star(glow, pose, point, camera, i % 9 == 0 ? 0.070D : 0.024D, 0xD6BBFF, alpha * (float) Math.sin(y * Math.PI) * 0.75F); }
    }
    private CoeusBladeVisuals() {}
}
