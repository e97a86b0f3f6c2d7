/*
 * Builds glowing detail lines over a sword blade as flat quads, once for each face of the blade
 * (sign -1 and +1 around z = 0.5). render reads a view for the entity from ExRuleState and, when
 * ExRenderTypes.core allows it, fills HAND_CORE with a tapered core strip. It then fills HAND_SCAR
 * with core lines, branch marks, filaments, two edge outlines, rings and a periodic glint. Every
 * quad passes through vertex and adds to the static vertices counter, which render resets at the
 * start and returns at the end. lastPhase and lastPower are public and keep the last view's values
 * after each call.
 */
package dev.belnerix.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ExSwordSurface {
    /**
     * Core centreline points, paired by index with Y; consecutive points form four core segments.
     */
    private static final float[] X = {0.473F, 0.503F, 0.506F, 0.533F, 0.512F};
    private static final float[] Y = {0.620F, 0.950F, 1.210F, 1.550F, 1.990F};
    /**
     * Left and right edge outlines handed to edge; each xs array must match its ys array in
     * length.
     */
    private static final float[] LX = {0.375F, 0.375F, 0.349F, 0.383F, 0.460F, 0.520F};
    private static final float[] LY = {0.870F, 1.110F, 1.350F, 1.560F, 1.850F, 2.070F};
    private static final float[] RX = {0.613F, 0.645F, 0.630F, 0.653F, 0.632F, 0.560F, 0.520F};
    private static final float[] RY = {0.950F, 1.130F, 1.300F, 1.510F, 1.690F, 1.940F, 2.070F};
    /**
     * Shared static counter of vertices written in the current render call; render must reset it
     * before drawing.
     */
    private static int vertices;

    public static float lastPhase;
    public static float lastPower;

    /**
     * Returns the vertex count. With the core strip on, each face adds 4 segments × 4 steps = 16
     * quads, so the strip alone is 128 vertices for both faces.
     */
    public static int render(PoseStack.Pose pose, MultiBufferSource buffers, float time, boolean lod,
                             LivingEntity entity, ItemStack main) {
        ExRuleState.View view = ExRuleState.view(entity, main, time);
        lastPhase = view.phase();
        lastPower = view.power();
        vertices = 0;

        // The core strip is only drawn when the shader pass is active.
        boolean bloom = ExRenderTypes.core(lastPhase, view.power() + view.wind() * .25F, time);
        // The strength passed to core weights wind at a quarter: power 0.6 and wind 0.4 give 0.7.
        if (bloom) {
            VertexConsumer lightConsumer = buffers.m_6299_(ExRenderTypes.HAND_CORE);
            for (int sign = -1; sign <= 1; sign += 2)
                for (int i = 0; i < X.length - 1; i++)
                    for (int j = 0; j < 4; j++) {
                        // Each core segment is cut into four steps at t = 0, .25, .5, .75 and 1,
                        // so the width can change along the strip.
                        float t0 = j * .25F;
                        float t1 = (j + 1) * .25F;
                        float x0 = Mth.m_14179_(t0, X[i], X[i + 1]);
                        float y0 = Mth.m_14179_(t0, Y[i], Y[i + 1]);
                        float x1 = Mth.m_14179_(t1, X[i], X[i + 1]);
                        float y1 = Mth.m_14179_(t1, Y[i], Y[i + 1]);
                        // Half-width grows with power (0.024 at 0, 0.030 at 1) and is scaled by
                        // (2.07 - y) / 0.20 with the limits 0.15 and 1; at y = 1.99 that factor is
                        // 0.4.
                        float w0 = (.024F + .006F * view.power()) * Mth.m_14036_((2.07F - y0) / .20F, .15F, 1F);
                        float w1 = (.024F + .006F * view.power()) * Mth.m_14036_((2.07F - y1) / .20F, .15F, 1F);
                        // u maps core height 0.62..1.99 to 0..1 through (y - .62) / 1.37; v is 0
                        // on the left edge and 1 on the right.
                        vertex(lightConsumer, pose, x0 - w0, y0, surface(y0, sign), (y0 - .62F) / 1.37F, 0F, 0xffffff, 1F);
                        vertex(lightConsumer, pose, x0 + w0, y0, surface(y0, sign), (y0 - .62F) / 1.37F, 1F, 0xffffff, 1F);
                        vertex(lightConsumer, pose, x1 + w1, y1, surface(y1, sign), (y1 - .62F) / 1.37F, 1F, 0xffffff, 1F);
                        vertex(lightConsumer, pose, x1 - w1, y1, surface(y1, sign), (y1 - .62F) / 1.37F, 0F, 0xffffff, 1F);
                        vertices += 4;
                    }
            if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(ExRenderTypes.HAND_CORE);
        }

        VertexConsumer consumer = buffers.m_6299_(ExRenderTypes.HAND_SCAR);
        for (int sign = -1; sign <= 1; sign += 2) {
            // Without the shader pass, a plain core line stands in for the core strip.
            if (!bloom) for (int i = 0; i < X.length - 1; i++)
                line(consumer, pose, X[i], Y[i], surface(Y[i], sign), X[i + 1], Y[i + 1],
                        surface(Y[i + 1], sign), .004F, 0xfff6da, .65F + view.power() * .35F);

            // With lod there are 7 branches 0.15 apart, ending at y = 1.68; otherwise 14 branches
            // 0.075 apart, ending at 1.755.
            int branches = lod ? 7 : 14;
            for (int i = 0; i < branches; i++) {
                float y = .78F + i * (lod ? .15F : .075F);
                float x = coreX(y);
                // Branches alternate sides: even indices go left, odd go right.
                float dir = (i & 1) == 0 ? -1F : 1F;
                // Gaussian bump around lastPhase on the same 0..1 height scale as the core's u; at
                // a distance of 0.1 it is exp(-0.01 / 0.023) ≈ 0.65.
                float pulse = (float) Math.exp(-Math.pow(((y - .62F) / 1.37F) - lastPhase, 2D) / .023D);
                float betweenSurfaces = surface(y, sign) + sign * .002F;
                // Lengths cycle 0.026, 0.034, 0.042 as i % 3 runs 0, 1, 2.
                float length = .026F + (i % 3) * .008F;
                // Each branch is an L: a short diagonal out to the side, then a vertical spur up
                // to y + 0.065. The dark strokes come first, and thin light strokes are laid 0.001
                // further out.
                line(consumer, pose, x, y, betweenSurfaces, x + dir * length, y + .018F, betweenSurfaces,
                        .004F, 0x050911, .80F);
                line(consumer, pose, x + dir * length, y + .018F, betweenSurfaces, x + dir * length,
                        y + .065F, betweenSurfaces, .003F, 0x050911, .80F);
                // Base 0.24, up to 0.49 more from the pulse and 0.30 from power; at full pulse and
                // power this reaches 1.03, which vertex caps at 1.
                float mark = .24F + pulse * .49F + view.power() * .30F;
                line(consumer, pose, x, y, betweenSurfaces + sign * .001F, x + dir * length, y + .018F,
                        betweenSurfaces + sign * .001F, .0013F, 0xf5eed3, mark);
                line(consumer, pose, x + dir * length, y + .018F, betweenSurfaces + sign * .001F, x + dir * length,
                        y + .065F, betweenSurfaces + sign * .001F, .001F, 0xe7e8ea, mark * .80F);
            }

            // Thin filaments on both sides of the core while the blade is powered.
            if (!lod && view.power() > .10F) for (int i = 0; i < X.length - 1; i++)
                for (int side = -1; side <= 1; side += 2) {
                    // cuff does not depend on side, so both filaments of a face lie at z = 0.5 ±
                    // 0.068, beyond the face surface at 0.545.
                    float cuff = .5F + sign * .068F;
                    float lx = side * (.033F + .010F * view.power());
                    line(consumer, pose, X[i] + lx, Y[i] + .025F, cuff, X[i + 1] + lx, Y[i + 1] - .045F,
                            cuff, .0013F, 0xe9e6d9, view.power() * .43F);
                }
            edge(consumer, pose, LX, LY, sign, time, view, lod);
            edge(consumer, pose, RX, RY, sign, time, view, lod);

            // Rings follow whichever of release and settled is stronger; the inner radius is 0.225
            // at action 0 and shrinks to 0.085 at action 1.
            float action = Math.max(view.release(), view.settled());
            if (action > .01) for (int ring = 0; ring < (lod ? 1 : 2); ring++) {
                float radius = .085F + (1F - action) * .14F + ring * .035F;
                float rotation = time * .012F * (ring == 0 ? 1F : -1F);
                // Each ring has 24 steps of 15 degrees; skipping j % 6 of 0 and 5 leaves four arcs
                // of four steps each.
                for (int j = 0; j < 24; j++) {
                    if (j % 6 == 0 || j % 6 == 5) continue; // leave gaps in the ring
                    float a = j * 6.2831855F / 24F + rotation;
                    float na = (j + 1) * 6.2831855F / 24F + rotation;
                    float z = .5F + sign * (.065F + ring * .014F);
                    // Centred at (0.5, 0.61), with the vertical offset scaled by 0.48 so the ring
                    // is flattened.
                    line(consumer, pose, .5F + Mth.m_14089_(a) * radius, .61F + Mth.m_14031_(a) * radius * .48F,
                            z, .5F + Mth.m_14089_(na) * radius, .61F + Mth.m_14031_(na) * radius * .48F,
                            z, .0025F - ring * .0008F, 0xfff5d8, action * (ring == 0 ? .88F : .48F));
                }
            }
        }

        // A short glint every 120 ticks, cycling through three heights.
        float glint = time % 120F;
        if (!lod && glint < 6F) {
            float s = Mth.m_14031_(glint / 6F * 3.1415927F);
            // Successive 120-tick cycles place the glint at heights 1.12, 1.36 and 1.60 in turn.
            float y = 1.12F + ((int) (time / 120F) % 3) * .24F;
            float x = .56F + glint * .004F;
            float z = .57F + glint * .005F;
            line(consumer, pose, x, y, z, x + .025F, y + .07F, z + .005F, .004F * s, 0x03050a, s * .80F);
            line(consumer, pose, x + .006F, y, z + .002F, x + .030F, y + .07F, z + .007F, .001F * s, 0xfffdef, s * .85F);
        }
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(ExRenderTypes.HAND_SCAR);
        return vertices;
    }

    private static void edge(VertexConsumer consumer, PoseStack.Pose pose, float[] xs, float[] ys, int sign,
                             float time, ExRuleState.View view, boolean lod) {
        for (int i = 0; i < xs.length - 1; i++) {
            // envelope is 1 while a segment's mid-height is at most 1.85 and shrinks toward the
            // tip; a midpoint of 1.96 gives (2.08 - 1.96) / 0.23 ≈ 0.52.
            float envelope = Math.min(1F, (2.08F - ((ys[i] + ys[i + 1]) * .5F)) / .23F);
            float z = .5F + sign * (.047F * envelope + .0025F);
            float brightness = .70F + .28F * view.power() + .10F * view.wind();
            // Three stacked strokes, each 0.0005 further from the centre plane: a wide pale shell,
            // a dark outline, then a bright core whose width grows from 0.002 to 0.004 with power.
            line(consumer, pose, xs[i], ys[i], z, xs[i + 1], ys[i + 1], z, .0080F,
                    0xdce5ed, .10F + .16F * view.power()); // contrast shell
            line(consumer, pose, xs[i], ys[i], z + sign * .0005F, xs[i + 1], ys[i + 1], z + sign * .0005F, .0042F, 0x080b14, .75F);
            line(consumer, pose, xs[i], ys[i], z + sign * .001F, xs[i + 1], ys[i + 1], z + sign * .001F,
                    .0020F + view.power() * .0020F, 0xf6fbff, brightness);
            // The outward direction comes from xs[0]: LX starts at 0.375, so its offsets are
            // negative, and RX starts at 0.613, so they are positive.
            if (!lod) {
                // Offset outward from the blade centre, swaying slightly over time.
                float offset = (xs[0] < .5F ? -1F : 1F) * (.009F + .015F * view.power() + .003F * Mth.m_14031_(time * .012F + i * .5F));
                line(consumer, pose, xs[i] + offset, ys[i], z + sign * .010F, xs[i + 1] + offset, ys[i + 1],
                        z + sign * .010F, .0030F, 0x050811, .22F + .48F * view.power());
                line(consumer, pose, xs[i] + offset, ys[i], z + sign * .011F, xs[i + 1] + offset, ys[i + 1],
                        z + sign * .011F, .0013F, 0xe6e5df, .22F + .55F * view.power());
            }
        }
    }

    /**
     * Finds the first segment whose upper Y is at or above y and places y within it by (y - Y[i])
     * / (Y[i+1] - Y[i]), passed with the limits 0 and 1; heights above 1.99 return the last X.
     */
    private static float coreX(float y) {
        for (int i = 0; i < Y.length - 1; i++)
            if (y <= Y[i + 1])
                return Mth.m_14179_(Mth.m_14036_((y - Y[i]) / (Y[i + 1] - Y[i]), 0F, 1F), X[i], X[i + 1]);
        return X[X.length - 1];
    }

    /**
     * Gives z = 0.545 or 0.455 below the taper, narrowing to 0.502 or 0.498 at y = 2.07.
     */
    private static float surface(float y, int sign) {
        // Thickness tapers to the tip above y = 1.85.
        float taper = y > 1.85F ? Mth.m_14036_((2.07F - y) / .22F, 0F, 1F) : 1F;
        return .5F + sign * (.043F * taper + .002F);
    }

    /**
     * The quad is offset perpendicular to the segment in x/y only, so its total width is twice
     * width. Zero-length, fully transparent or zero-width segments add nothing.
     */
    private static void line(VertexConsumer consumer, PoseStack.Pose pose, float ax, float ay, float az,
                             float bx, float by, float bz, float width, int rgb, float alpha) {
        float dx = bx - ax;
        float dy = by - ay;
        float length = Mth.m_14116_(dx * dx + dy * dy);
        if (length < 1.0E-5F || alpha <= 0F || width <= 0F) return;
        float px = -dy / length * width;
        float py = dx / length * width;
        vertex(consumer, pose, ax - px, ay - py, az, 0F, 0F, rgb, alpha);
        vertex(consumer, pose, ax + px, ay + py, az, 0F, 1F, rgb, alpha);
        vertex(consumer, pose, bx + px, by + py, bz, 1F, 1F, rgb, alpha);
        vertex(consumer, pose, bx - px, by - py, bz, 1F, 0F, rgb, alpha);
        vertices += 4;
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int rgb, float alpha) {
        // Colour channels are split from 0xRRGGBB into 0..1; alpha is capped at 1 because callers
        // can pass sums above 1.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_85950_(((rgb >> 16) & 255) / 255F, ((rgb >> 8) & 255) / 255F, (rgb & 255) / 255F, Math.min(1F, alpha))
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                // Full brightness, independent of world lighting.
                .m_85969_(15728880).m_252939_(pose.m_252943_(), 0F, 0F, 1F).m_5752_();
    }

    private ExSwordSurface() {
    }
}
