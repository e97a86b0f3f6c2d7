/*
 * Draws each gateway entity on the client from its synced kind and age, using the curves in
 * GatewayGeometry. Kind 2 is a spinning, bobbing item from GatewayService.page(). Other kinds draw
 * a ring whose frame and star-sea surface grow as unfold rises, and kind 0 also draws a
 * two-coloured beacon-style column that fades out before the ring opens. suppress() tells a caller
 * whether a beacon has a kind-0 gate right above it.
 */
package dev.belnerix.sanctuary.gateway.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.ModEntities;
import dev.belnerix.sanctuary.gateway.GatewayEntity;
import dev.belnerix.sanctuary.gateway.GatewayGeometry;
import dev.belnerix.sanctuary.gateway.GatewayService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GatewayRenderer extends EntityRenderer<GatewayEntity> {
    private static final ResourceLocation BEAM = new ResourceLocation("textures/entity/beacon_beam.png");
    /**
     * Same radii as GatewayGeometry.RX and RY; the drawn rim and the contains() test agree only
     * while the two pairs match.
     */
    private static final double XR = 1.85;
    private static final double YR = 2.35;

    public GatewayRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0f;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.SANCTUARY_GATEWAY.get(), GatewayRenderer::new);
    }

    /**
     * True when a kind-0 gate stands on the block directly above this beacon; the search box
     * around the beacon is widened by 1, 5 and 1 to catch it. Without a level it returns false.
     */
    public static boolean suppress(BeaconBlockEntity beacon) {
        if (beacon.m_58904_() == null) return false;
        for (GatewayEntity gate : beacon.m_58904_().m_45976_(GatewayEntity.class,
                new AABB(beacon.m_58899_()).m_82377_(1.0, 5.0, 1.0)))
            if (gate.kind() == 0 && gate.m_20183_().m_7495_().equals(beacon.m_58899_()))
                return true;
        return false;
    }

    @Override
    public boolean m_5523_(GatewayEntity gate, Frustum frustum, double x, double y, double z) {
        return gate.m_6783_(gate.m_20275_(x, y, z));
    }

    @Override
    public void m_7392_(GatewayEntity gate, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Page: bobs 0.10 up and down, spins 1.1 degrees per tick at 1.4 times size and full
        // brightness, then returns before any beam or ring work.
        if (gate.kind() == 2) {
            pose.m_85836_();
            pose.m_85837_(0.0, 0.10 * Math.sin((gate.f_19797_ + partial) * 0.055), 0.0);
            pose.m_252781_(Axis.f_252436_.m_252977_((gate.f_19797_ + partial) * 1.1f));
            pose.m_85841_(1.4f, 1.4f, 1.4f);
            Minecraft.m_91087_().m_91291_().m_269128_(GatewayService.page(), ItemDisplayContext.GROUND, 15728880,
                    OverlayTexture.f_118083_, pose, buffers, gate.m_9236_(), gate.m_19879_());
            pose.m_85849_();
            return;
        }

        // Includes the frame fraction but is clamped at DURATION, so interpolation never runs past
        // 200.
        float age = Math.min((float) GatewayGeometry.DURATION, gate.age() + partial);
        float beamAmount = GatewayGeometry.beam(age);
        // At age 40, beam is 0.28 + 0.72 * smooth(0.571) ≈ 0.716, giving width ≈ 0.357 at full
        // height. At age 95 it is 0.5, which halves the height and gives width 0.21.
        if (gate.kind() == 0 && beamAmount > 0.0f) {
            pose.m_85836_();
            // Shifts down one block, so the column starts at the beacon below the entity that
            // suppress() looks for.
            pose.m_85837_(-0.5, -1.0, -0.5);
            // Full height while the beam builds; afterwards height and width shrink with its strength.
            float pixels = age < 80.0f ? 1.0f : beamAmount;
            int height = (int) ((gate.m_9236_().m_151558_() - gate.m_20186_() + 80.0) * pixels);
            float width = age < 80.0f ? 0.20f + 0.22f * beamAmount : 0.42f * beamAmount;
            // A gold segment climbs up over the first 30 ticks; the rest of the column is pale.
            int gold = age < 30 ? (int) (height * GatewayGeometry.smooth(age / 30.0)) : height;
            // At age 15, smooth(0.5) = 0.5, so the lower half is gold and the pale part covers the
            // remaining height - gold above it.
            if (gold > 0) {
                float[] warm = {1.0f, 0.72f, 0.29f};
                BeaconRenderer.m_112184_(pose, buffers, BEAM, partial, 1.0f, gate.m_9236_().m_46467_(), 0, gold, warm, width, width * 2.3f);
            }
            if (gold < height) {
                float[] white = {0.94f, 0.96f, 1.0f};
                BeaconRenderer.m_112184_(pose, buffers, BEAM, partial, 1.0f, gate.m_9236_().m_46467_(), gold, height - gold, white, 0.20f, 0.25f);
            }
            pose.m_85849_();
        }

        float unfold = GatewayGeometry.unfold(age);
        // unfold stays 0 until age 120, so earlier frames draw only the beam; at age 140 it is 0.5
        // and the ring is at half size.
        if (unfold <= 0.0f) return;
        pose.m_85836_();
        // Rotating by the negated yaw makes the ring face along GatewayGeometry.normal(yaw); the
        // ring is then lifted to CENTER.
        pose.m_252781_(Axis.f_252436_.m_252977_(-gate.m_146908_()));
        pose.m_85837_(0.0, GatewayGeometry.CENTER, 0.0);
        // The x scale is floored at 0.015 while y follows unfold, and depth is left unscaled.
        pose.m_85841_(Math.max(0.015f, unfold), unfold, 1.0f);

        // The star sea is a single convex quad covering the ring.
        if (GatewayMaterials.ready()) {
            VertexConsumer consumer = buffers.m_6299_(GatewayMaterials.surface());
            // These are 1.24 times the rim radii of 1.85 and 2.35, so the quad reaches past the
            // rim on every side; UVs run from 0 to 1 across it.
            double rx = 2.294, ry = 2.914;
            double[][] points = {{-rx, -ry, 0.0, 0.0}, {rx, -ry, 1.0, 0.0},
                    {rx, ry, 1.0, 1.0}, {-rx, ry, 0.0, 1.0}};
            // The vertex colour carries the star fade in blue and unfold in alpha, with red and
            // green at 0.
            float stars = GatewayGeometry.stars(age);
            for (double[] p : points) {
                consumer.m_252986_(pose.m_85850_().m_252922_(), (float) p[0], (float) p[1], 0.0f)
                        .m_7421_((float) p[2], (float) p[3]).m_85950_(0.0f, 0.0f, stars, unfold).m_5752_();
            }
        }

        VertexConsumer frame = buffers.m_6299_(GatewayMaterials.frame());
        // 96 segments of 3.75 degrees each, with two quads per segment.
        int segments = 96;
        for (int i = 0; i < segments; i++) {
            double a = Math.PI * 2.0 * i / segments, b = Math.PI * 2.0 * (i + 1) / segments;
            // Two quads along the rim, brightest in the ring's plane and fading out in depth.
            point(pose, frame, a, 1.00, -0.10, 1.00f, 0.94f, 0.77f, 0.00f);
            point(pose, frame, b, 1.00, -0.10, 1.00f, 0.94f, 0.77f, 0.00f);
            point(pose, frame, b, 1.00, 0.00, 1.00f, 0.94f, 0.77f, 0.65f * unfold);
            point(pose, frame, a, 1.00, 0.00, 1.00f, 0.94f, 0.77f, 0.65f * unfold);
            point(pose, frame, a, 1.00, 0.00, 1.00f, 0.94f, 0.77f, 0.65f * unfold);
            point(pose, frame, b, 1.00, 0.00, 1.00f, 0.94f, 0.77f, 0.65f * unfold);
            point(pose, frame, b, 1.00, 0.10, 1.00f, 0.94f, 0.77f, 0.00f);
            point(pose, frame, a, 1.00, 0.10, 1.00f, 0.94f, 0.77f, 0.00f);
        }
        pose.m_85849_();
    }

    private static void band(PoseStack pose, VertexConsumer consumer, double a, double b, double in, double out, double inZ,
                             double outZ, float red, float green, float blue, float alpha) {
        point(pose, consumer, a, in, inZ, red, green, blue, alpha);
        point(pose, consumer, b, in, inZ, red, green, blue, alpha);
        point(pose, consumer, b, out, outZ, red, green, blue, alpha);
        point(pose, consumer, a, out, outZ, red, green, blue, alpha);
    }

    /**
     * Multiplies by edge(angle), so the rim wobbles by a few percent; at angle 0 the factor is 1 +
     * 0.0161 - 0.0168 ≈ 0.999.
     */
    private static void point(PoseStack pose, VertexConsumer consumer, double angle, double scale, double z,
                              float red, float green, float blue, float alpha) {
        scale *= GatewayGeometry.edge(angle);
        consumer.m_252986_(pose.m_85850_().m_252922_(), (float) (Math.cos(angle) * XR * scale), (float) (Math.sin(angle) * YR * scale), (float) z)
                .m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * The beam texture also serves as the entity's texture; the draws above pick their own render
     * types.
     */
    @Override
    public ResourceLocation m_5478_(GatewayEntity gate) { return BEAM; }
}
