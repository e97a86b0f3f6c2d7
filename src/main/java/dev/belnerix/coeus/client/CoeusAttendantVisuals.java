/*
 * Draws an attendant's glow effects from its visual tag. A seal shows during its first 24 ticks
 * unless the owner's State is SUMMONING. While it returns, a fading tether with circling beads
 * leads toward the owner. Otherwise a cast sequence plays: a charging seal and diamond at the
 * palm, then a layered beam with a ring and spokes at the aim point. The return branch exits
 * early, so a returning attendant shows no cast.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.coeus.CoeusAttendant;
import dev.belnerix.coeus.CoeusEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CoeusAttendantVisuals {
    public static void render(CoeusAttendant attendant, PoseStack pose, MultiBufferSource buffers, float partial) {
        CompoundTag visual = attendant.visual();
        if (visual.m_128456_()) return;
        double now = (double) attendant.m_9236_().m_46467_() + partial;
        double age = now - visual.m_128454_("Born");
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(attendant.m_20318_(partial));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer glow = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);
        CoeusEntity owner = attendant.owner();

        if (age < 24.0D && (owner == null || !owner.visual().m_128461_("State").equals("SUMMONING"))) {
            // The seal's alpha is full until age 18 and reaches 0 at age 24; age 21 gives 0.5.
            CoeusRitualVisuals.seal(pose, buffers, camera, Vec3.f_82478_, new Vec3(0, 1, 0), 1.15D, now,
                    (float) Math.min(1.0D, (24.0D - age) / 6.0D));
        }

        long returning = visual.m_128454_("Return");
        if (returning >= 0L) {
            // t runs from 0 to 1 over 32 ticks. The tether's far end takes the owner offset by
            // 3.55 in y, and six beads at sixths along it circle 0.13 off the line.
            double t = Mth.m_14008_((now - returning) / 32.0D, 0.0D, 1.0D);
            Vec3 to = owner == null ? Vec3.f_82478_
                    : owner.m_20318_(partial).m_82520_(0.0D, 3.55D, 0.0D).m_82546_(attendant.m_20318_(partial));
            CoeusGeometry.line(glow, matrix, Vec3.f_82478_, to, camera, 0.025D, 0xCEB1FF, (float) (0.6D * (1.0D - t)));
            for (int i = 0; i < 6; i++) {
                double q = i / 6.0D;
                double angle = q * 7.0D + now * 0.13D;
                Vec3 c = to.m_82490_(q).m_82520_(Math.cos(angle) * 0.13D, Math.sin(angle) * 0.13D, 0.0D);
                CoeusGeometry.diamond(glow, matrix, c, 0.012D, 0.04D, 0.012D, 0xE6D2FF, (float) (1.0D - t));
            }
            return;
        }

        long cast = visual.m_128454_("Cast");
        long beam = visual.m_128454_("Beam");
        double casting = now - cast;
        double shot = now - beam;
        // The cast window lasts 25 ticks. charge fills over the first 10, and fade drops over the
        // last 5, while the palm seal grows from 0.22 to 0.34.
        if (cast < 0L || casting > 25.0D) return;
        Vec3 palm = CoeusAttendantModel.castPalm().m_82524_((float) Math.toRadians(
                -Mth.m_14189_(partial, attendant.f_19859_, attendant.m_146908_())));
        Vec3 target = new Vec3(visual.m_128459_("AimX"), visual.m_128459_("AimY"), visual.m_128459_("AimZ")).m_82546_(attendant.m_20318_(partial));
        Vec3 delta = target.m_82546_(palm);
        Vec3 direction = delta.m_82541_();
        // Nothing is drawn when delta.m_82556_() is under 0.01.
        if (delta.m_82556_() < 0.01D) return;

        float charge = (float) Math.min(1.0D, casting / 10.0D);
        float fade = (float) Math.min(1.0D, (25.0D - casting) / 5.0D);
        CoeusRitualVisuals.seal(pose, buffers, camera, palm, direction, 0.22D + 0.12D * charge, now, fade);
        CoeusGeometry.diamond(glow, matrix, palm, 0.04D + 0.055D * charge, 0.07D + 0.08D * charge,
                0.04D + 0.055D * charge, 0xEEDFFF, fade);

        // The beam lasts 12 ticks after Beam. Its alpha stays full until tick 8 and then falls;
        // tick 10 gives 0.5.
        if (beam < 0L || shot < 0.0D || shot > 12.0D) return;
        float alpha = (float) Math.min(1.0D, (12.0D - shot) / 4.0D);
        // Three nested lines form the beam: the widest is faintest and the narrowest brightest.
        CoeusGeometry.line(glow, matrix, palm, target, camera, 0.145D, 0x7624D7, alpha * 0.5F);
        CoeusGeometry.line(glow, matrix, palm, target, camera, 0.055D, 0xB782FF, alpha * 0.85F);
        CoeusGeometry.line(glow, matrix, palm, target, camera, 0.018D, 0xFFEAFF, alpha);
        // The helper axis becomes x instead of y when |direction.y| exceeds 0.9, which keeps it
        // away from the beam's own direction.
        Vec3 side = direction.m_82537_(Math.abs(direction.f_82480_) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = direction.m_82537_(side).m_82541_();
        for (int strand = 0; strand < 2; strand++) {
            Vec3 last = palm;
            for (int i = 1; i <= 16; i++) {
                double t = i / 16.0D;
                // Two strands half a turn apart wrap the beam at 0.08 in 16 segments. Their twist
                // scales with delta.m_82553_().
                double angle = t * delta.m_82553_() * 3.0D - now * 0.4D + strand * Math.PI;
                Vec3 point = palm.m_82549_(delta.m_82490_(t))
                        .m_82549_(side.m_82490_(Math.cos(angle) * 0.08D))
                        .m_82549_(up.m_82490_(Math.sin(angle) * 0.08D));
                CoeusGeometry.line(glow, matrix, last, point, camera, 0.009D, 0xDFBAFF, alpha * 0.65F);
                last = point;
            }
        }
        // The impact ring starts at 0.25 and widens 0.025 per tick, reaching 0.55 at tick 12.
        // Eight spokes alternate between 0.65 and 0.36 long.
        CoeusGeometry.ring(glow, matrix, target, side.m_82490_(0.25D + shot * 0.025D),
                up.m_82490_(0.25D + shot * 0.025D), 24, camera, 0.018D, 0xD6B1FF, alpha);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            Vec3 spoke = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            CoeusGeometry.line(glow, matrix, target, target.m_82549_(spoke.m_82490_(i % 2 == 0 ? 0.65D : 0.36D)),
                    camera, 0.015D, 0xF0D5FF, alpha);
        }
    }

    private CoeusAttendantVisuals() {}
}
