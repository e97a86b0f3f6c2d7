/*
 * Turns impact cues into a list of at most four cuts and redraws every live cut each frame as
 * camera-relative quad strips, over up to six layers. accept merges cues from one owner and swing
 * that arrive close in time and space into a single cut. motion stores velocities that place reads
 * to orient a cut. render first drops expired cuts and velocity records, then draws the rest. Cut
 * size follows ExRuleTiming.closure, and the final flash follows ExRuleTiming.terminal. All of
 * this state is static, with no locking.
 */
package dev.belnerix.client.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.effects.WeaponFxNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Short-lived world cuts placed at impact cues that close over their lifetime and end in a terminal flash. */
public final class ExRuleImpact {
    /**
     * Keeps one latest velocity per owner entity id; render drops an entry 12 clock units after
     * its timestamp.
     */
    private static final Map<Integer, Motion> MOTION = new HashMap<>();
    /**
     * Kept oldest first, so accept evicts from index 0.
     */
    private static final List<Cut> CUTS = new ArrayList<>();
    /**
     * rendered counts per-layer cut draws from layers 0 to 4 only, because layer 5 continues
     * before the increment. lastVertices goes up by four for each quad segment emits.
     */
    public static long accepted, rendered;
    public static int lastVertices;

    private ExRuleImpact() {}

    private record Motion(Vec3 velocity, double at) {}

    /**
     * owner, swing and born stay fixed, so re-aiming a cut with place never restarts its lifetime.
     */
    private static final class Cut {
        Vec3 point, axis, side, normal;
        boolean strong;
        final int owner, swing;
        final double born;

        Cut(WeaponFxNetwork.Cue c) {
            owner = c.ownerEntityId(); swing = c.swingId(); born = now(); place(c);
        }

        void place(WeaponFxNetwork.Cue c) {
            point = c.origin();
            normal = c.direction().m_82541_();
            // The 0.1 checks swap a degenerate normal or cross vector for a fixed axis, so the
            // later normalisations always get a usable vector.
            if (normal.m_82556_() < 0.1) normal = new Vec3(0, 0, 1);
            Vec3 cross = normal.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            if (cross.m_82556_() < 0.1) cross = new Vec3(1, 0, 0);
            axis = new Vec3(0, 1, 0).m_82546_(normal.m_82490_(normal.f_82480_)).m_82541_().m_82549_(cross.m_82490_(0.4)).m_82541_();
            Motion m = MOTION.get(owner);
            // Velocity only counts if motion reported it less than 4 units ago. It is then reduced
            // against normal and replaces the default axis, unless it comes out near zero.
            if (m != null && now() - m.at() < 4.0) {
                Vec3 swept = m.velocity().m_82546_(normal.m_82490_(m.velocity().m_82526_(normal)));
                if (swept.m_82556_() > 0.001) axis = swept.m_82541_();
            }
            side = normal.m_82537_(axis).m_82541_();
            // Shifts the cut back 0.025 along normal from the cue origin.
            point = point.m_82546_(normal.m_82490_(0.025));
        }
    }

    /**
     * Fractional clock: the shared tick clock plus Minecraft's partial tick. motion timestamps
     * must use the same clock.
     */
    private static double now() { return WeaponVfxManager.tickClock() + Minecraft.m_91087_().m_91296_(); }
    public static void motion(int id, Vec3 v, double at) { MOTION.put(id, new Motion(v, at)); }

    public static void accept(WeaponFxNetwork.Cue c) {
        Cut found = null;
        // A cue matches a cut with the same owner and swing id that is under 3 units old and lies
        // within squared distance 4 of the cue origin.
        for (Cut cut : CUTS) if (cut.owner == c.ownerEntityId() && cut.swing == c.swingId() && now() - cut.born < 3.0 && cut.point.m_82557_(c.origin()) < 4.0) { found = cut; break; }
        // Evicting before the add keeps the list at four or fewer, so a fifth distinct cue drops
        // the oldest cut.
        if (found == null) { while (CUTS.size() >= 4) CUTS.remove(0); found = new Cut(c); CUTS.add(found); accepted++; }
        else if (c.kind() == 4) found.place(c);
        // strong only ever turns on, and this raises the cut's life from 14 to 18 units.
        found.strong |= c.critical() || c.kind() == 5;
    }

    public static void render(RenderLevelStageEvent event) {
        // The lifetimes here must match the life values used below, or a cut would vanish before
        // its closure reached zero.
        double time = now(); CUTS.removeIf(c -> time - c.born > (c.strong ? 18 : 14));
        // lastVertices is reset before the early return, so it reads 0 on frames with no cuts.
        MOTION.entrySet().removeIf(e -> time - e.getValue().at() > 12.0); lastVertices = 0; if (CUTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_(); MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_(); Vec3 cam = event.getCamera().m_90583_();
        // The capture result decides whether refraction layer 0 is drawn. Low quality skips layers
        // 1 and 3, uses 12 steps per strip instead of 18, and drops the strong marks.
        boolean refraction = ExRefraction.capture(false); boolean low = WeaponVfxManager.quality() < 0.5;
        // Layer 0 is the refraction pass, layer 5 the terminal flash.
        for (int layer = refraction ? 0 : 1; layer <= 5; layer++) {
            if (low && (layer == 1 || layer == 3)) continue; RenderType type = layer == 0 ? ExRenderTypes.REFRACTION : ExRenderTypes.WORLD_SCAR;
            VertexConsumer out = buffers.m_6299_(type);
            for (Cut c : CUTS) {
                // Skips cuts more than 48 blocks from the camera (compared squared) and cuts whose
                // 6-wide box is outside the frustum.
                if (c.point.m_82557_(cam) > 48.0 * 48.0 || !event.getFrustum().m_113029_(AABB.m_165882_(c.point, 6, 6, 6))) continue;
                // Example: a normal cut at age 7 with life 14 gives u = (0.5 - 0.23) / 0.77 ≈
                // 0.351, so closure ≈ 1 - 0.351² × 2.298 ≈ 0.717. appear is already 1 by age 0.65.
                float age = (float) (time - c.born), life = c.strong ? 18 : 14, closure = ExRuleTiming.closure(age, life), appear = Math.min(1f, age / 0.65f);
                // extent is the strip's half-length. In the example, √0.717 ≈ 0.847, giving 1.25 ×
                // (0.03 + 0.97 × 0.847) ≈ 1.06.
                float extent = (c.strong ? 1.85f : 1.25f) * (0.03f + 0.97f * (float) Math.sqrt(closure)) * appear;
                // Layer 5 draws only the flash, a 0.1-long line through the point. term is
                // positive only while age/life lies within 0.085 of 0.90, which is roughly ages
                // 11.4 to 13.8 for life 14.
                if (layer == 5) { float term = ExRuleTiming.terminal(age, life); if (term > 0) line(out, event.getPoseStack().m_85850_().m_252922_(), c.point.m_82546_(c.axis.m_82490_(.05)), c.point.m_82549_(c.axis.m_82490_(.05)), c.side, .012 * term, cam, 0xFFFFFF, term, 0f, 1f); continue; }
                float width = (layer == 0 ? .22f : layer == 1 ? .115f : layer == 2 ? (c.strong ? .047f : .033f) : layer == 3 ? .0035f : .0085f) * closure;
                // closure × 18 fades alpha once closure falls below about 0.056.
                int rgb = layer == 2 ? 0x03050C : layer == 3 ? 0xD4D1C4 : 0xF8FCFF; float alpha = (layer == 0 ? .55f : layer == 1 ? .085f : layer == 2 ? .95f : layer == 3 ? .62f : 1f) * appear * Math.min(1f, closure * 18f);
                // Walks n+1 points from -extent to +extent along axis. Width is scaled by sin(πu),
                // so both ends taper to zero. Layers 2 and 3 add a wobble seeded by the swing id.
                // Layer 3 draws two offset edges and skips a segment wherever (i + edge) % 5 == 0,
                // which staggers the gaps.
                for (int edge = 0; edge < (layer == 3 ? 2 : 1); edge++) { Vec3 prev = null; int n = low ? 12 : 18; for (int i = 0; i <= n; i++) { double u = (double) i / n, s = (u * 2 - 1) * extent, file = (layer == 2 || layer == 3 ? Math.sin(i * 1.7 + c.swing) * .008 * Math.sin(Math.PI * u) * closure : 0), spread = layer == 3 ? (edge == 0 ? -1 : 1) * (.1 + .08 * Math.sin(Math.PI * u)) * closure : 0; Vec3 p = c.point.m_82549_(c.axis.m_82490_(s)).m_82549_(c.side.m_82490_(spread + file)); if (layer == 3) p = p.m_82549_(c.normal.m_82490_((edge == 0 ? -.07 : .06) * closure)); if (prev != null && !(layer == 3 && ((i + edge) % 5 == 0))) { float t0 = (float) Math.sin(Math.PI * (i - 1) / n), t1 = (float) Math.sin(Math.PI * i / n); segment(out, event.getPoseStack().m_85850_().m_252922_(), prev, p, c.side, width * t0, width * t1, cam, rgb, alpha, (i - 1) / (float) n, i / (float) n); } prev = p; } }
                // Draws 4 or 6 hooked branches on alternating sides across 1.45 × extent. Each is
                // two tapering segments whose reach cycles 0.2, 0.255 and 0.31 times closure;
                // since n is at least 4, n - 1 is never zero.
                if (layer == 2 || layer == 4) for (int i = 0, n = c.strong ? 6 : 4; i < n; i++) { double sign = (i & 1) == 0 ? 1 : -1, reach = (.2 + i % 3 * .055) * closure; Vec3 a = c.point.m_82549_(c.axis.m_82490_(((double) i / (n - 1) - .5) * 1.45 * extent)), b = a.m_82549_(c.axis.m_82490_(.1 * extent)).m_82549_(c.side.m_82490_(sign * reach)), e = b.m_82549_(c.axis.m_82490_(.13 * extent)).m_82549_(c.side.m_82490_(sign * reach * .28)); double bw = (layer == 2 ? .014 : .002) * closure; segment(out, event.getPoseStack().m_85850_().m_252922_(), a, b, c.axis, bw, bw * .55, cam, rgb, alpha * .83f, 0f, .6f); segment(out, event.getPoseStack().m_85850_().m_252922_(), b, e, c.axis, bw * .55, 0, cam, rgb, alpha * .83f, .6f, 1f); }
                // Strong cuts at full quality get four short marks on alternating sides, lifted
                // 0.04 along normal.
                if ((layer == 2 || layer == 4) && c.strong && !low) for (int i = 0; i < 4; i++) { double side = (i & 1) == 0 ? -1 : 1; Vec3 p = c.point.m_82549_(c.axis.m_82490_((i * .42 - .65) * extent)).m_82549_(c.side.m_82490_(side * .25 * closure)).m_82549_(c.normal.m_82490_(.04)), e = p.m_82549_(c.axis.m_82490_(.15 * closure)).m_82549_(c.side.m_82490_(side * .025 * closure)); line(out, event.getPoseStack().m_85850_().m_252922_(), p, e, c.side, (layer == 2 ? .012 : .0025) * closure, cam, rgb, alpha * .65f, 0f, 1f); }
                rendered++;
            }
            buffers.m_109912_(type);
        }
    }

    public static void line(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 side, double width, Vec3 cam, int rgb, float alpha, float u0, float u1) { segment(out, matrix, a, b, side, width, width, cam, rgb, alpha, u0, u1); }

    /**
     * Skipped when both widths or alpha are non-positive. If only one width is zero, the quad
     * collapses to a triangle.
     */
    private static void segment(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 side, double wa, double wb, Vec3 cam, int rgb, float alpha, float u0, float u1) {
        if (Math.max(wa, wb) <= 0 || alpha <= 0) return;
        // Corners run a-, a+, b+, b-, so u0 and u1 map to the a and b ends and v runs 0 to 1
        // across the width.
        Vec3 x = side.m_82490_(wa), y = side.m_82490_(wb), quad[] = {a.m_82546_(x), a.m_82549_(x), b.m_82549_(y), b.m_82546_(y)};
        // Positions have the camera subtracted, and 0xRRGGBB is split into 0–1 channels.
        for (int i = 0; i < 4; i++) { Vec3 p = quad[i].m_82546_(cam); out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_7421_(i < 2 ? u0 : u1, i == 0 || i == 3 ? 0 : 1).m_85950_(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, alpha).m_5752_(); }
        lastVertices += 4;
    }

    public static int active() { return CUTS.size(); }
    /**
     * Clears both the cuts and the motion records.
     */
    public static void clear() { CUTS.clear(); MOTION.clear(); }
}
