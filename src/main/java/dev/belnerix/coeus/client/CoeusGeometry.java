/*
 * Draws glowing line work and small solids for two entity renderers, delegating the primitive
 * emission to FxGeometry. ring() traces closed curves from line segments, diamond() builds an
 * eight-faced bipyramid from triangles, and tablet() builds a six-faced box. cage() composes these
 * into a cage of curved ribs, studded bands, floor rings and tick marks, plus an inner ring whose
 * opacity follows the health ratio. Both renderers return TEXTURE, test enlarged bounds for
 * culling so effects reaching past the entity box still draw, and render a model and its effect
 * layers before calling the superclass.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxGeometry;
import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.coeus.CoeusAttendant;
import dev.belnerix.coeus.CoeusCage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CoeusGeometry {
    public static final int SILVER = 0xD6C5FF;
    public static final int VIOLET = 0x8652DB;
    public static final int GOLD = 0xC5A567;
    public static final int STONE = 0xA8A0BC;
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "belnerix", "textures/block/identity/rite_light.png");

    private CoeusGeometry() {
    }

    public static void line(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 camera,
            double width, int color, float alpha) {
        FxGeometry.line(v, m, a, b, camera, width, color, alpha);
    }

    /**
     * Point at angle t is c + x·cos t + z·sin t, so x and z may differ in length to give an
     * ellipse. The final step at t = 2π returns to the start point c + x, closing the ring.
     */
    public static void ring(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 x, Vec3 z,
            int steps, Vec3 camera, double width, int color, float alpha) {
        Vec3 last = c.m_82549_(x);
        for (int i = 1; i <= steps; i++) {
            double t = i * Math.PI * 2 / steps;
            Vec3 next = c.m_82549_(x.m_82490_(Math.cos(t))).m_82549_(z.m_82490_(Math.sin(t)));
            line(v, m, last, next, camera, width, color, alpha);
            last = next;
        }
    }

    /**
     * Odd faces use a darker shade: the mask keeps halving from borrowing across channels, then
     * 0x20 is added to each. For example 0xEAD6FF becomes 0x756B7F + 0x202020 = 0x958B9F. Lower
     * triangles list their edge points in reverse order because they mirror the upper ones.
     */
    public static void diamond(VertexConsumer v, Matrix4f m, Vec3 c, double width, double height,
            double depth, int color, float alpha) {
        Vec3 top = c.m_82520_(0, height, 0);
        Vec3 bottom = c.m_82520_(0, -height, 0);
        Vec3[] edge = {c.m_82520_(width, 0, 0), c.m_82520_(0, 0, depth), c.m_82520_(-width, 0, 0),
                c.m_82520_(0, 0, -depth)};
        for (int i = 0; i < 4; i++) {
            int shade = i % 2 == 0 ? color : ((color & 0xfefefe) >> 1) + 0x202020;
            tri(v, m, top, edge[i], edge[(i + 1) % 4], shade, alpha);
            tri(v, m, bottom, edge[(i + 1) % 4], edge[i], shade, alpha);
        }
    }

    private static void tri(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, int color, float alpha) {
        // Emits the triangle as a quad by repeating the last vertex.
        FxGeometry.vertex(v, m, a, color, alpha);
        FxGeometry.vertex(v, m, b, color, alpha);
        FxGeometry.vertex(v, m, c, color, alpha);
        FxGeometry.vertex(v, m, c, color, alpha);
    }

    /**
     * right and front are unit directions rotated by angle in the XZ plane and scaled to size.
     * Each call offsets the center along one axis vector and spans the other two, and each face
     * gets a fixed shade.
     */
    public static void tablet(VertexConsumer v, Matrix4f m, Vec3 center, double angle,
            double width, double height, double thickness, float alpha) {
        Vec3 right = new Vec3(Math.cos(angle), 0, -Math.sin(angle)).m_82490_(width);
        Vec3 front = new Vec3(Math.sin(angle), 0, Math.cos(angle)).m_82490_(thickness);
        Vec3 up = new Vec3(0, height, 0);
        FxGeometry.quad(v, m, center.m_82549_(front), right, up, STONE, alpha);
        FxGeometry.quad(v, m, center.m_82546_(front), right, up, 0x746B85, alpha);
        FxGeometry.quad(v, m, center.m_82549_(right), front, up, 0xC6BDD5, alpha);
        FxGeometry.quad(v, m, center.m_82546_(right), front, up, 0x82758F, alpha);
        FxGeometry.quad(v, m, center.m_82549_(up), right, front, 0xDDD6E7, alpha);
        FxGeometry.quad(v, m, center.m_82546_(up), right, front, 0x645D72, alpha);
    }

    /**
     * Pulse oscillates between 0.64 and 0.80. Profile pairs are (radius, height); ten ribs sit 36°
     * apart, and each rib segment is drawn twice, as a wide violet stroke and a thin bright core.
     */
    public static void cage(PoseStack pose, MultiBufferSource buffers, Vec3 camera,
            double time, float health) {
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer glow = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);
        float pulse = 0.72f + 0.08f * (float) Math.sin(time * 0.045);
        double[][] profile = {
            {1.245, 0.33}, {1.265, 1.0}, {1.235, 1.8}, {1.145, 2.45},
            {0.965, 2.95}, {0.675, 3.34}, {0.315, 3.58}
        };
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5;
            Vec3 last = null;
            for (double[] point : profile) {
                Vec3 next = new Vec3(point[0] * Math.cos(a), point[1], point[0] * Math.sin(a));
                if (last != null) {
                    line(glow, m, last, next, camera, 0.026, VIOLET, pulse);
                    line(glow, m, last, next, camera, 0.008, 0xF0D9FF, 0.95f);
                }
                last = next;
            }
        }
        // Horizontal bands studded with small diamonds, linked by diagonal threads.
        for (int row = 0; row < 5; row++) {
            // Band heights are 0.55, 1.03, 1.51, 1.99 and 2.47. Radius shrinks only above 1.8: at
            // 1.99 it is 1.25 - 0.19 * 0.22 ≈ 1.208, and at 2.47 it is ≈ 1.103.
            double y = 0.55 + row * 0.48;
            double r = 1.25 - Math.max(0, y - 1.8) * 0.22;
            ring(glow, m, new Vec3(0, y, 0), new Vec3(r, 0, 0), new Vec3(0, 0, r), 64, camera,
                    0.005, VIOLET, 0.22f);
            for (int i = 0; i < 12; i++) {
                // Each row is rotated by 0.32 rad so the diamonds stagger, and each diamond is
                // jittered vertically by 0.09·sin(i·2.3). Even-indexed diamonds in the lower four
                // rows send a thread 0.36 rad further around and 0.30 higher.
                double a = i * Math.PI / 6 + row * 0.32;
                Vec3 c = new Vec3(r * Math.cos(a), y + 0.09 * Math.sin(i * 2.3), r * Math.sin(a));
                diamond(glow, m, c, 0.018, 0.035, 0.018, 0xEAD6FF, pulse);
                Vec3 next = new Vec3(r * Math.cos(a + 0.36), y + 0.30, r * Math.sin(a + 0.36));
                if (row < 4 && i % 2 == 0) {
                    line(glow, m, c, next, camera, 0.005, SILVER, 0.36f);
                }
            }
        }
        // Five floor rings; radii above 1.5 are silver and the inner ones violet.
        for (double r : new double[]{0.62, 0.91, 1.13, 1.85, 2.03}) {
            ring(glow, m, new Vec3(0, 0.02, 0), new Vec3(r, 0, 0), new Vec3(0, 0, r), 96, camera,
                    0.009, r > 1.5 ? SILVER : VIOLET, 0.5f);
        }
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI / 16;
            Vec3 c = new Vec3(1.94 * Math.cos(a), 0.025, 1.94 * Math.sin(a));
            // Scaling c by 0.97 and 1.03 makes a short radial tick from about 1.88 to 2.00.
            line(glow, m, c.m_82490_(0.97), c.m_82490_(1.03), camera, 0.008, SILVER, 0.5f);
        }
        // Opacity goes from 0.25 at zero health to 0.75 at full health.
        ring(glow, m, new Vec3(0, 0.025, 0), new Vec3(0.38, 0, 0), new Vec3(0, 0, 0.38), 48,
                camera, 0.012, SILVER, 0.25f + 0.5f * health);
    }

    public static final class CageRenderer extends EntityRenderer<CoeusCage> {
        public CageRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(CoeusCage entity) {
            return TEXTURE;
        }

        @Override
        public boolean m_5523_(CoeusCage entity, Frustum frustum,
                double x, double y, double z) {
            return frustum.m_113029_(entity.m_20191_().m_82377_(1.0, 1.7, 1.0));
        }

        @Override
        public void m_7392_(CoeusCage entity, float yaw, float partial, PoseStack pose,
                MultiBufferSource buffers, int light) {
            // cage() works in entity-local coordinates, so the camera is expressed relative to the
            // entity's interpolated position.
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
                    .m_82546_(entity.m_20318_(partial));
            CoeusCageModel.render(pose, buffers, light, entity.f_19797_ + partial);
            cage(pose, buffers, camera, entity.f_19797_ + partial,
                    entity.m_21223_() / entity.m_21233_());
            super.m_7392_(entity, yaw, partial, pose, buffers, light);
        }
    }

    public static final class AttendantRenderer extends EntityRenderer<CoeusAttendant> {
        public AttendantRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(CoeusAttendant entity) {
            return TEXTURE;
        }

        @Override
        public boolean m_5523_(CoeusAttendant entity, Frustum frustum,
                double x, double y, double z) {
            // Base box reaches 1 block around the entity and 3.7 above. Below, it reaches 2.2
            // while Return is non-negative, otherwise 0.1.
            CompoundTag data = entity.visual();
            AABB bounds = new AABB(
                    entity.m_20185_() - 1, entity.m_20186_() - (data.m_128454_("Return") >= 0 ? 2.2 : 0.1),
                    entity.m_20189_() - 1,
                    entity.m_20185_() + 1, entity.m_20186_() + 3.7, entity.m_20189_() + 1);
            // For 12 ticks after the Beam tick, the box also covers the span from the aim point to
            // the entity, grown by 0.8.
            if (data.m_128454_("Beam") >= 0
                    && entity.m_9236_().m_46467_() - data.m_128454_("Beam") < 12) {
                bounds = bounds.m_82367_(new AABB(
                        new Vec3(data.m_128459_("AimX"), data.m_128459_("AimY"), data.m_128459_("AimZ")),
                        entity.m_20182_())).m_82400_(0.8);
            }
            // While Return is set and the owner is known, the box also covers the span up to 3.55
            // above the owner.
            if (data.m_128454_("Return") >= 0 && entity.owner() != null) {
                bounds = bounds.m_82367_(new AABB(
                        entity.m_20182_(), entity.owner().m_20182_().m_82520_(0, 3.55, 0))).m_82400_(0.15);
            }
            return frustum.m_113029_(bounds);
        }

        @Override
        public void m_7392_(CoeusAttendant entity, float yaw, float partial, PoseStack pose,
                MultiBufferSource buffers, int light) {
            CoeusAttendantModel.render(entity, pose, buffers, partial);
            CoeusAttendantVisuals.render(entity, pose, buffers, partial);
            super.m_7392_(entity, yaw, partial, pose, buffers, light);
        }
    }
}
