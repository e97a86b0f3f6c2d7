/*
 * Adds glowing overlays by forwarding to SacredEngravings with the GLOW material: a seal on the
 * right arm, red veins on either arm and on the chest, each with alpha scaled by its strength.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Glowing seal and vein overlays for the arm and chest, drawn only while their strength is above zero.
 */
final class RelicPulseVisuals {
    static void arm(PoseStack pose, MultiBufferSource buffers, double shoulderX, double authoredScale,
                     double armCenterZ, boolean right, double seal, double pulse) {
        // Returning here skips requesting the GLOW buffer when nothing would be drawn.
        if (seal <= 0 && pulse <= 0) return;
        VertexConsumer glow = buffers.m_6299_(AppearanceMaterials.GLOW);
        if (seal > 0 && right) {
            // The .001 added to scale and depth sets the overlay just beyond the base engraving
            // values, and alpha is .72 at full seal.
            SacredEngravings.seal(glow, pose, shoulderX, authoredScale + .001, armCenterZ + .001,
                0xFFDE82, .72 * seal, .008);
        }
        if (pulse > 0) {
            SacredEngravings.armVeins(glow, pose, shoulderX, authoredScale + .001, armCenterZ + .001,
                right, 0xEC394A, .55 * pulse, .50);
        }
    }

    static void chest(PoseStack pose, MultiBufferSource buffers, double bodyFrontZ, double pulse) {
        if (pulse > 0) {
            // Alpha is .55 at full pulse, the same as the arm veins.
            SacredEngravings.body(buffers.m_6299_(AppearanceMaterials.GLOW), pose, bodyFrontZ + .001,
                0xEC394A, .55 * pulse, .50);
        }
    }

    private RelicPulseVisuals() {
    }
}
