/*
 * Draws a pair of glowing half-discs, mirrored across x, into the ENTITY_GLOW buffer. render()
 * walks sides, rings and segments and passes each quad corner to vertex(). vertex() maps the polar
 * point to a fixed model-space position and sets a colour and opacity that fade towards the rim
 * and pulse with age.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;

final class PegasusEyeLight {
    /**
     * Each eye is 4 rings of 10 segments. Angles run from 0 to π in steps of π/10, which gives a
     * half-disc. The four vertices per segment make one quad.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, float age, float alpha) {
        // Every quad goes into this one consumer, which is fetched once per call.
        VertexConsumer out = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);
        // One glowing half-disc per eye, built from ring segments.
        for (int side : new int[] { -1, 1 }) {
            for (int ring = 0; ring < 4; ring++) {
                for (int segment = 0; segment < 10; segment++) {
                    float r1 = ring / 4.0F;
                    float r2 = (ring + 1) / 4.0F;
                    float a = segment * (float) Math.PI / 10.0F;
                    float b = (segment + 1) * (float) Math.PI / 10.0F;
                    vertex(pose, out, side, r1, a, age, alpha);
                    vertex(pose, out, side, r2, a, age, alpha);
                    vertex(pose, out, side, r2, b, age, alpha);
                    vertex(pose, out, side, r1, b, age, alpha);
                }
            }
        }
    }

    private static void vertex(PoseStack pose, VertexConsumer out, int side, float radius,
                               float angle, float age, float alpha) {
        // along and across are a point on a unit half-disc; across never goes negative because
        // every angle lies between 0 and π.
        float along = (float) Math.cos(angle) * radius;
        float across = (float) Math.sin(angle) * radius;
        // Pushes the centre outward along x by up to 0.018, falling to 0 at the rim where radius
        // is 1.
        float depth = 0.018F * (1.0F - radius * radius);
        float x = side * (0.204F + depth);
        float y = 2.3705F - 0.039F * along + 0.044F * across;
        float z = -1.2F - 0.132F * along;
        // pulse ranges from 0.68 to 1.0, and its phase shifts with along so the brightness varies
        // across the disc.
        float pulse = 0.84F + 0.16F * (float) Math.sin(age * 0.15 + along * 5.0F);
        // Opacity is quadratic in 1 − radius, so the outer edge is fully transparent and the
        // centre reaches 0.18 × pulse × alpha.
        float opacity = 0.18F * (float) Math.pow(1.0F - radius, 2) * pulse * alpha;
        // Red stays at 1 while green and blue drop with radius; at radius 1 the colour is (1,
        // 0.75, 0.30).
        out.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_85950_(1.0F, 0.88F - 0.13F * radius,
                0.52F - 0.22F * radius, opacity).m_5752_();
    }

    private PegasusEyeLight() {
    }
}
