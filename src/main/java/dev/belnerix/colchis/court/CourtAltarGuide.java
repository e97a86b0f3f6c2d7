/*
 * Draws a floating guide over a court altar block entity: a pulsing ring of 32 quads at height
 * 1.12, two faint crossed beam quads, a bobbing and spinning four-faced diamond, and a centred
 * translated hint label when a player is near. All shapes share one colour and one vertex
 * consumer. The value t adds the partial tick to the level's game time, so pulse, bob and spin run
 * smoothly between ticks on one shared clock. Each pose push is paired with a pop, so every
 * rotation stays local.
 */
package dev.belnerix.colchis.court;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CourtAltarGuide implements BlockEntityRenderer<CourtModule.CourtEntity> {
    public CourtAltarGuide(BlockEntityRendererProvider.Context ignored) {}

    /**
     * Emits the four corners of p in the given order as one quad. Each vertex gets the same amber
     * colour (1, 0.77, 0.24) with alpha a and is transformed by the current pose matrix. The
     * corner order sets the winding.
     */
    private static void quad(PoseStack pose, VertexConsumer out, float a, float[][] p) {
        for (float[] v : p) out.m_252986_(pose.m_85850_().m_252922_(), v[0], v[1], v[2]).m_85950_(1f, 0.77f, 0.24f, a).m_5752_();
    }

    public void m_6922_(CourtModule.CourtEntity entity, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is no game time to animate from, so nothing is drawn.
        if (entity.m_58904_() == null) return;
        Minecraft mc = Minecraft.m_91087_();
        double t = (double) entity.m_58904_().m_46467_() + partial;
        // Alpha swings from 0.46 to 0.90 around 0.68, with a period of about 2π/0.065 ≈ 97 ticks.
        float pulse = 0.68f + 0.22f * (float)Math.sin(t * 0.065);
        pose.m_85836_();
        // Centres on the block so all shapes are built around its vertical middle axis.
        pose.m_85837_(0.5, 0.0, 0.5);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        // Glowing ring around the altar top
        int seg = 32;
        for (int i = 0; i < seg; i++) {
            // A step of π/16 makes 32 segments cover exactly 2π, so seg and this divisor must
            // change together.
            double a0 = i * Math.PI / 16.0;
            double a1 = (i + 1) * Math.PI / 16.0;
            // Each segment is a band 0.04 wide, between radii 0.59 and 0.63, lying just above a
            // full block.
            float outer = 0.63f, inner = 0.59f, y = 1.12f;
            quad(pose, out, pulse, new float[][]{
                    {outer * (float)Math.cos(a0), y, outer * (float)Math.sin(a0)},
                    {outer * (float)Math.cos(a1), y, outer * (float)Math.sin(a1)},
                    {inner * (float)Math.cos(a1), y, inner * (float)Math.sin(a1)},
                    {inner * (float)Math.cos(a0), y, inner * (float)Math.sin(a0)}});
        }
        // Faint crossed light beam rising from the ring
        for (int face = 0; face < 2; face++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(face * 90));
            // The beam uses 12 percent of the pulse alpha and narrows from 0.11 wide at y 1.1 to
            // 0.044 at y 2.27.
            quad(pose, out, 0.12f * pulse, new float[][]{
                    {-0.055f, 1.1f, 0f}, {0.055f, 1.1f, 0f}, {0.022f, 2.27f, 0f}, {-0.022f, 2.27f, 0f}});
            pose.m_85849_();
        }
        // Bobbing, spinning diamond above the beam
        pose.m_85837_(0.0, 1.72 + 0.055 * Math.sin(t * 0.045), 0.0);
        // Spins 1.2 degrees per tick, one full turn every 300 ticks.
        pose.m_252781_(Axis.f_252436_.m_252977_((float) t * 1.2f));
        for (int face = 0; face < 4; face++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(face * 90));
            quad(pose, out, pulse, new float[][]{
                    {0f, 0.30f, 0f}, {0.18f, 0f, 0.18f}, {0f, -0.30f, 0f}, {-0.18f, 0f, 0.18f}});
            pose.m_85849_();
        }
        // Undoes the centring, bob and spin, so the label is placed from the block origin again.
        pose.m_85849_();
        // 256 is a squared distance, so the label shows only within 16 blocks of the block centre.
        if (mc.f_91074_ != null && mc.f_91074_.m_20238_(entity.m_58899_().m_252807_()) < 256.0) {
            pose.m_85836_();
            pose.m_85837_(0.5, 2.36, 0.5);
            pose.m_252781_(mc.m_91290_().m_253208_());
            // The negative x and y scale flip the text upright after the camera rotation, and
            // 0.022 shrinks font pixels to world size.
            pose.m_85841_(-0.022f, -0.022f, 0.022f);
            MutableComponent text = Component.m_237115_("message.belnerix.court.touch_guide");
            Font font = mc.f_91062_;
            // Shifting left by half the text width centres the label. 0xF000F0 draws it at full
            // brightness whatever the local light.
            font.m_272077_(text, -font.m_92852_(text) / 2f, 0f, 0xFFE6A0, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0x40000000, 0xF000F0);
            pose.m_85849_();
        }
    }

    public int m_142163_() { return 96; }
}
