/*
 * Renders a sword-wave entity as a crescent of layered line strips drawn with FxGeometry.line into
 * the scar render type. Each call first reserves a fixed share of a per-frame vertex budget shared
 * by all waves. That counter goes back to zero only through beginWorldFrame, and
 * lastRenderedVertices reports the total reserved.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.entity.SwordWaveEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SwordWaveRenderer extends EntityRenderer<SwordWaveEntity> {
    public static final int MAX_FRAME_VERTICES = 4096; private static int frameVertices;
    public static void beginWorldFrame() { frameVertices = 0; }
    public static int lastRenderedVertices() { return frameVertices; }
    private static final ResourceLocation TEXTURE = new ResourceLocation("belnerix", "textures/fx/solid.png");


    public SwordWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0f;
    }

    @Override
    public ResourceLocation m_5478_(SwordWaveEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(SwordWaveEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Each wave reserves 768 vertices before drawing; from zero the counter goes 768, 1536,
        // 2304, 3072 and 3840, and 3840 exceeds 3328, so at most five waves draw between resets.
        if (frameVertices > MAX_FRAME_VERTICES - 768) return;
        frameVertices += 768;
        // Builds the basis from the motion: forward falls back to m_20154_ when the motion is near
        // zero, and side is the horizontal perpendicular. A vertical forward leaves side near
        // zero, so side then falls back to the x axis.
        Vec3 forward = entity.m_20184_().m_82541_();
        if (forward.m_82556_() < 0.01) {
            forward = entity.m_20154_();
        }
        Vec3 side = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_).m_82541_();
        if (side.m_82556_() < 0.01) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 up = forward.m_82537_(side).m_82541_();
        Vec3 origin = entity.m_20318_(partialTicks);
        Vec3 cameraOffset = Minecraft.m_91087_()
                .f_91063_
                .m_109153_()
                .m_90583_()
                .m_82546_(origin);
        VertexConsumer vertices = buffer.m_6299_(FxRenderTypes.ENTITY_SCAR);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        boolean minimalParticles = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL;

        for (int layer = 0; layer < 5; layer++) {
            // With the minimal particle setting, only the dark layer 1 and the bright layer 4 are
            // drawn.
            if (minimalParticles && (layer == 0 || layer == 2 || layer == 3)) {
                continue;
            }
            Vec3 previous = null;
            int segments = 32;
            for (int i = 0; i <= segments; i++) {
                // Theta runs from -1.4 to 1.4. The forward offset (cos - 0.5) * 0.72 is 0.36 at
                // the centre and about -0.24 at the tips, which bends the arc into a crescent.
                // Layers 2 and 3 are also shifted back, and up or down.
                double theta = (-1.4 + 2.8 * i / segments);
                double gap = layer == 2 ? -0.14 : layer == 3 ? -0.30 : 0.0;
                Vec3 point = side.m_82490_(Math.sin(theta) * 1.82)
                        .m_82549_(forward.m_82490_((Math.cos(theta) - 0.5) * 0.72 + gap))
                        .m_82549_(up.m_82490_(Math.sin(theta) * 0.07 + (layer == 2 ? 0.065 : layer == 3 ? -0.055 : 0.0)));
                // The taper is near zero at the ends and 1 mid-arc; the 0.02 floor keeps the end
                // segments from vanishing.
                float taper = (float) Math.sin(Math.PI * (i - 0.5) / segments);

                if (previous != null) {
                    // Layers 2 and 3 skip a segment whenever i + layer is a multiple of 7, so they
                    // draw dashed; previous still advances, so the next dash starts at the end of
                    // the gap.
                    if ((layer == 2 || layer == 3) && (i + layer) % 7 == 0) {
                        previous = point;
                        continue;
                    }
                    double width = layer == 0 ? 0.130 : layer == 1 ? 0.060 : layer == 2 ? 0.006 : layer == 3 ? 0.004 : 0.015;
                    int color = layer == 1 ? 0x03050B : layer == 2 || layer == 3 ? 0xD1D2CB : 0xFCFDFF;
                    float alpha = layer == 0 ? 0.07f : layer == 1 ? 0.94f : layer == 2 ? 0.60f : layer == 3 ? 0.35f : 1.0f;
                    FxGeometry.line(vertices, pose, previous, point, cameraOffset, width * Math.max(0.02, taper), color, alpha);
                }
                previous = point;
            }
        }
        // Draws six short ticks along the arc at theta -1.1 to 1.1, pointing back and alternately
        // to each side. Each tick is a wide dark line under a thin light one.
        for (int i = 0; i < 6; i++) {
            double theta = -1.1 + i * 0.44;
            Vec3 start = side.m_82490_(Math.sin(theta) * 1.82).m_82549_(forward.m_82490_((Math.cos(theta) - 0.5) * 0.72));
            Vec3 end = start.m_82549_(forward.m_82490_(-0.32)).m_82549_(side.m_82490_((i % 2 == 0 ? 1 : -1) * 0.11));
            FxGeometry.line(vertices, pose, start, end, cameraOffset, 0.017, 0x050810, 0.86f);
            FxGeometry.line(vertices, pose, start, end, cameraOffset, 0.0035, 0xF0EEDC, 0.78f);
        }

        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
