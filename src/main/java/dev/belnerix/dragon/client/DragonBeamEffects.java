/*
 * Draws the dragon's venom beam visuals with the glow and beam render types, in the dragon's
 * render space. DragonRenderer calls draw each frame a beam pose is active. While charging it
 * draws only converging rings and spokes. When firing it draws two crossed textured beam quads,
 * two helical strands, and pulsing rings and sparks at the impact point. Every shape is built from
 * quads: beam gives textured ones, while ribbon and ring give flat-colored ones.
 */
package dev.belnerix.dragon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.client.venom.VenomMaterials;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.dragon.DragonAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class DragonBeamEffects {
    static void draw(ColchianDragon dragon, float partial, Vec3 from, Vec3 end, Vec3 direction, PoseStack pose,
            MultiBufferSource buffers) {
        if (!VenomMaterials.ready()) return;
        // Adding the partial tick to the age keeps every rotation and pulse smooth between game
        // ticks.
        double ticks = dragon.f_19797_ + partial;
        boolean charge = dragon.action() == DragonAction.BEAM_CHARGE;
        Vec3 origin = dragon.m_20318_(partial);
        // Endpoints become offsets from the interpolated dragon position, matching the pose the
        // renderer draws in.
        from = from.m_82546_(origin);
        end = end.m_82546_(origin);
        Vec3 side = direction.m_82537_(new Vec3(0, 1, 0));
        // If the beam points almost straight up, crossing with the Y axis gives a near-zero
        // vector, so the X axis is used instead.
        if (side.m_82556_() < 0.01) side = direction.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        Vec3 up = direction.m_82537_(side).m_82541_();
        // Charge progress goes from 0 to 1 over 48 ticks. For example, actionAge 24 with partial 0
        // gives 0.5. Outside the charge it stays at 1.
        float charged = charge ? Mth.m_14036_((dragon.actionAge() + partial) / 48.0F, 0, 1) : 1;

        VertexConsumer glow = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);
        for (int band = 0; band < 3; band++) {
            // While charging, the ring shrinks from 1.15 to 0.5 as charge builds. Each outer band
            // adds 0.18, so band 2 at charge 0.5 has radius 0.825 + 0.36 = 1.185.
            double radius = charge ? 1.15 - 0.65 * charged : 0.48;
            radius += band * 0.18;
            // Bands sit progressively farther along the beam and get wider. Even and odd bands
            // spin in opposite directions.
            ring(pose, glow, from.m_82549_(direction.m_82490_(0.08 + band * 0.11)), side, up, radius, 0.025 + band * 0.008,
                    0.25F + 0.18F * band, 0.85F, 0.25F, 0.26F + charged * 0.22F, ticks * 0.09 * (band % 2 == 0 ? 1 : -1));
        }
        if (charge) {
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6 + ticks * 0.13;
                // The twelve spokes, spaced 30 degrees apart, pull inward from a reach of 1.9 to
                // 0.6 as charge completes. Each runs from a rim point pushed 0.25 forward back to
                // 38% of that rim near the mouth.
                double reach = 0.6 + (1 - charged) * 1.3;
                Vec3 rim = side.m_82490_(Math.cos(a) * reach).m_82549_(up.m_82490_(Math.sin(a) * reach));
                Vec3 a0 = from.m_82549_(rim).m_82549_(direction.m_82490_(0.25));
                Vec3 b = from.m_82549_(rim.m_82490_(0.38));
                ribbon(pose, glow, a0, b, side.m_82490_(0.018), 0.45F, 0.92F, 0.28F, 0.30F + charged * 0.30F);
            }
            // A charging dragon draws no beam, so the firing visuals below are skipped.
            return;
        }

        double length = from.m_82554_(end);
        if (length < 0.01) return;
        VertexConsumer beam = buffers.m_6299_(VenomMaterials.beam());
        // The first beam quad is widened across the view direction so it faces the camera. The
        // second uses the fixed up axis, giving a cross section that reads from most angles.
        Vec3 towardCamera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(origin.m_82549_(from));
        Vec3 facing = direction.m_82537_(towardCamera).m_82541_();
        // If the camera looks straight along the beam the cross product collapses, so the side
        // axis is used.
        if (facing.m_82556_() < 0.01) facing = side;
        for (Vec3 axis : new Vec3[] { facing, up }) {
            beam(pose, beam, from, end, axis.m_82490_(0.54), length, 0.75F);
        }
        // This static counter is incremented by two per frame, one for each quad just emitted.
        VenomMaterials.beamQuads += 2;
        glow = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);
        for (int strand = 0; strand < 2; strand++) {
            Vec3 previous = null;
            // Samples every 0.65 blocks. The extra 0.64 allows one last sample that is clamped to
            // the exact end. For length 2.0, the samples fall at 0, 0.65, 1.3, 1.95 and 2.0.
            for (double at = 0; at < length + 0.64; at += 0.65) {
                double clamped = Math.min(length, at);
                // The two strands are offset by pi, forming a double helix of radius 0.25 that
                // travels over time.
                double a = clamped * 1.65 - ticks * 0.35 + strand * Math.PI;
                Vec3 point = from.m_82549_(direction.m_82490_(clamped))
                        .m_82549_(side.m_82490_(Math.cos(a) * 0.25)).m_82549_(up.m_82490_(Math.sin(a) * 0.25));
                if (previous != null) ribbon(pose, glow, previous, point, side.m_82490_(0.022), strand == 0 ? 0.65F : 0.30F,
                        0.95F, strand == 0 ? 0.18F : 0.55F, 0.46F);
                previous = point;
            }
        }
        ring(pose, glow, end, side, up, 0.48 + 0.15 * Math.sin(ticks * 0.4), 0.065, 0.52F, 1.0F, 0.30F, 0.70F,
                ticks * 0.12);
        ring(pose, glow, end, side, up, 0.95 + 0.10 * Math.sin(ticks * 0.26), 0.035, 0.24F, 0.75F, 0.42F, 0.25F,
                -ticks * 0.05);
        for (int i = 0; i < 10; i++) {
            double angle = i * Math.PI / 5 + ticks * 0.09;
            // Each spark's phase loops through 0 to 1. A spark moves outward from 0.25 to 0.9 and
            // slightly back from the impact point while fading from alpha 0.6 to 0.
            double phase = (ticks * 0.11 + i * 0.31) % 1.0;
            Vec3 radial = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 tip = end.m_82549_(radial.m_82490_(0.25 + phase * 0.65)).m_82546_(direction.m_82490_(0.04 + phase * 0.20));
            ribbon(pose, glow, tip, tip.m_82549_(radial.m_82490_(0.09 + 0.08 * phase)), up.m_82490_(0.018), 0.7F, 1.0F,
                    0.35F, (float) (0.60 * (1 - phase)));
        }
    }

    /**
     * Emits one quad of half-width side around the segment a to b. The texture's u coordinate runs
     * from 0 to length along the beam, and v runs from 0 to 1 across it.
     */
    private static void beam(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, Vec3 side, double length, float alpha) {
        Vec3[] v = {a.m_82546_(side), b.m_82546_(side), b.m_82549_(side), a.m_82549_(side)};
        for (int i = 0; i < 4; i++) {
            out.m_252986_(pose.m_85850_().m_252922_(), (float) v[i].f_82479_, (float) v[i].f_82480_, (float) v[i].f_82481_)
                    .m_7421_(i == 0 || i == 3 ? 0 : (float) length, i < 2 ? 0 : 1).m_85950_(1, 1, 1, alpha).m_5752_();
        }
    }

    /**
     * Emits an untextured quad around segment a to b, using the same corner order as beam.
     */
    private static void ribbon(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, Vec3 side, float r, float g, float blue,
            float alpha) {
        for (Vec3 v : new Vec3[] { a.m_82549_(side), b.m_82549_(side), b.m_82546_(side), a.m_82546_(side) }) {
            out.m_252986_(pose.m_85850_().m_252922_(), (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                    .m_85950_(r, g, blue, alpha).m_5752_();
        }
    }

    /**
     * Builds a full annulus from 40 segments of pi/20 each. Each quad spans radius minus width to
     * radius plus width. Segments 0, 7, 14, 21, 28 and 35 are dimmed to 35% alpha, which breaks up
     * the ring.
     */
    private static void ring(PoseStack pose, VertexConsumer out, Vec3 center, Vec3 side, Vec3 up, double radius,
            double width, float r, float g, float b, float alpha, double phase) {
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI / 20 + phase;
            double c = (i + 1) * Math.PI / 20 + phase;
            Vec3 x = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            Vec3 y = side.m_82490_(Math.cos(c)).m_82549_(up.m_82490_(Math.sin(c)));
            for (Vec3 v : new Vec3[] { center.m_82549_(x.m_82490_(radius - width)), center.m_82549_(y.m_82490_(radius - width)),
                    center.m_82549_(y.m_82490_(radius + width)), center.m_82549_(x.m_82490_(radius + width)) }) {
                out.m_252986_(pose.m_85850_().m_252922_(), (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                        .m_85950_(r, g, b, alpha * (i % 7 == 0 ? 0.35F : 1)).m_5752_();
            }
        }
    }

    private DragonBeamEffects() {
    }
}
