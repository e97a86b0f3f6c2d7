/*
 * Draws the serpent form of a CoeusEntity from the NBT returned by visual(). The body is a
 * tapered, scaled tube along a spine sent by the server, followed by a head with skull, jaw, eyes,
 * fangs and a forked tongue. A translucent dodge membrane is added while DodgeUntil is still
 * ahead. Spine snapshots are cached per entity in MOTION and blended over two ticks, so the body
 * moves smoothly between updates.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxGeometry;
import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.coeus.CoeusEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CoeusSerpentVisuals {
    // Last two spine snapshots received for an entity, used to smooth between server updates.
    private static final class Motion { long stamp = Long.MIN_VALUE; double received; List<Vec3> before = List.of(); List<Vec3> after = List.of(); }
    /**
     * Weak keys let entries go once an entity is unreferenced. render also removes the entry
     * whenever the serpent form is absent, so a later serpent starts fresh.
     */
    private static final Map<CoeusEntity, Motion> MOTION = new WeakHashMap<>();

    private CoeusSerpentVisuals() {}

    static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alpha) { for (Vec3 p : new Vec3[]{a,b,c,d}) FxGeometry.vertex(v, m, p, rgb, alpha); }
    /**
     * Maps frame coordinates to world space as c + r·x + u·y + f·z, so callers pass unit axes for
     * distances to stay in blocks.
     */
    private static Vec3 local(Vec3 c, Vec3 r, Vec3 u, Vec3 f, double x, double y, double z) { return c.m_82549_(r.m_82490_(x)).m_82549_(u.m_82490_(y)).m_82549_(f.m_82490_(z)); }
    /**
     * Splits the ellipsoid into 10 latitude bands, running from the bottom pole to the top, and 20
     * longitude slices, emitting one quad per cell.
     */
    static void ellipsoid(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 r, Vec3 u, Vec3 f, double rx, double ry, double rz, int color, float alpha) {
        int n = 20, k = 10;
        for (int i = 0; i < k; i++) for (int j = 0; j < n; j++) {
            Vec3[] p = new Vec3[4]; int q = 0;
            for (int[] d : new int[][]{{i,j},{i+1,j},{i+1,j+1},{i,j+1}}) {
                double a = -Math.PI / 2 + Math.PI * d[0] / k, b = Math.PI * 2 * d[1] / n;
                p[q++] = local(c,r,u,f,rx*Math.cos(a)*Math.cos(b), ry*Math.sin(a), rz*Math.cos(a)*Math.sin(b));
            }
            // Lower half is drawn in a darker tint of the colour.
            int shade = i > 4 ? color : ((color & 0xFEFEFE) >> 1) + 0x181522;
            quad(v,m,p[0],p[1],p[2],p[3],shade,alpha);
        }
    }

    /**
     * The membrane is drawn before any early return, so a dodge still shows when the body is not
     * drawn. now is fractional game time.
     */
    public static void render(CoeusEntity e, PoseStack pose, MultiBufferSource buffers, float partial) {
        CompoundTag tag = e.visual(); double now = (double) e.m_9236_().m_46467_() + partial; Matrix4f m = pose.m_85850_().m_252922_();
        if (tag.m_128454_("DodgeUntil") > now) membrane(e, pose, buffers, partial);
        // Dropping the cached motion here and below stops an old spine from being blended into a
        // later serpent.
        if (!tag.m_128441_("SerpentStart")) { MOTION.remove(e); return; }
        if (tag.m_128451_("AnimalKind") != 0) { MOTION.remove(e); CoeusAnimalVisuals.render(e, pose, buffers, partial); return; }
        ListTag raw = tag.m_128437_("SerpentSpine", 9); if (raw.size() < 2) { MOTION.remove(e); return; }
        Motion motion = MOTION.computeIfAbsent(e, k -> new Motion()); long stamp = tag.m_128454_("SerpentTick");
        // A changed SerpentTick marks a new snapshot. The initial Long.MIN_VALUE stamp makes the
        // first snapshot load.
        if (stamp != motion.stamp) {
            // At most 49 points are read, and any entry without exactly three coordinates is
            // skipped.
            List<Vec3> next = new ArrayList<>(); for (int i = 0; i < Math.min(49, raw.size()); i++) { ListTag v = (ListTag) raw.get(i); if (v.size() == 3) next.add(new Vec3(v.m_128772_(0), v.m_128772_(1), v.m_128772_(2))); }
            // The new blend starts from what is currently drawn, so an update mid-blend continues
            // without a jump. If the point count changed, before equals next and the body snaps to
            // the new shape.
            motion.before = motion.after.size() == next.size() ? interpolate(motion, now) : next; motion.after = next; motion.stamp = stamp; motion.received = now;
        }
        List<Vec3> pts = interpolate(motion, now); if (pts.size() < 2) return;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(e.m_20318_(partial));
        VertexConsumer solid = buffers.m_6299_(FxRenderTypes.ENTITY_SCAR); float alpha = 0.57f; int sides = 16; Vec3 previousRight = new Vec3(1,0,0); Vec3[] last = null;
        for (int i = 0; i < pts.size(); i++) {
            // The tangent is a central difference that turns one-sided at both ends.
            Vec3 c = pts.get(i); Vec3 t = pts.get(Math.min(pts.size()-1, i+1)).m_82546_(pts.get(Math.max(0, i-1))).m_82541_();
            // The right axis is carried over from the previous ring with its tangent part removed,
            // which stops the tube from twisting. When that part nearly vanishes, right is rebuilt
            // from world up.
            Vec3 r = previousRight.m_82546_(t.m_82490_(previousRight.m_82526_(t))).m_82541_(); if (r.m_82556_() < 0.1) r = t.m_82537_(new Vec3(0,1,0)).m_82541_(); Vec3 up = t.m_82537_(r).m_82541_(); previousRight = r;
            // Radius is 0.055 at the tail and peaks near 0.345 around u = 0.6. It ends at about
            // 0.235 at the head, since sin(0.84π) ≈ 0.48 and 0.48^0.65 ≈ 0.62. The last four
            // points are thinned by 20%.
            double u = (double) i / (pts.size()-1), radius = 0.055 + 0.29 * Math.pow(Math.sin(Math.PI*u*0.84), 0.65); if (i > pts.size()-5) radius *= 0.8;
            Vec3[] ring = new Vec3[sides];
            for (int j = 0; j < sides; j++) { double a = j*Math.PI*2/sides; ring[j] = local(c,r,up,t,Math.cos(a)*radius, Math.sin(a)*radius*0.86, 0); }
            // Ring segments 0–8 use the darker purple and 9–15 the lighter one.
            if (last != null) for (int j = 0; j < sides; j++) quad(solid,m,last[j],last[(j+1)%sides],ring[(j+1)%sides],ring[j], j > 8 ? 0xA99BC9 : 0x6E35A4, alpha);
            // Scales skip three points at each end. On odd rings their angles shift by half a step
            // so the rows interlock, and each sits 2.5% outside the surface.
            if (i > 2 && i < pts.size()-3) for (int j = 0; j < 10; j++) {
                double a = (j+i%2*0.5)*Math.PI*2/10; Vec3 normal = r.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)*0.86)), along = r.m_82490_(-Math.sin(a)).m_82549_(up.m_82490_(Math.cos(a)));
                Vec3 sc = c.m_82549_(normal.m_82490_(radius*1.025)); double w = radius*0.22;
                quad(solid,m,sc.m_82549_(t.m_82490_(0.105)),sc.m_82549_(along.m_82490_(w)),sc.m_82546_(t.m_82490_(0.105)),sc.m_82546_(along.m_82490_(w)), j > 5 ? 0xC2AAD6 : ((i+j)%3==0 ? 0x946DB4 : 0x75478F), 0.57f);
            }
            last = ring;
        }
        // If the neck direction is nearly vertical, the cross product with world up collapses, so
        // the x axis is used instead.
        Vec3 head = pts.get(pts.size()-1), forward = head.m_82546_(pts.get(Math.max(0, pts.size()-3))).m_82541_(), right = forward.m_82537_(new Vec3(0,1,0)).m_82541_(); if (right.m_82556_()<0.1) right = new Vec3(1,0,0); Vec3 up = right.m_82537_(forward).m_82541_();
        // For 8 ticks after SerpentBite the jaw opens along a half sine that peaks at 0.38 radians
        // at tick 4. Otherwise it idles between 0.06 and 0.14.
        double since = now - tag.m_128454_("SerpentBite"), open = since >= 0 && since < 8 ? Math.sin(Math.PI*since/8)*0.38 : 0.1 + 0.04*Math.sin(now*0.3);
        // Each row holds the offset along forward, the half-width and the half-height of one skull
        // section.
        double[][] skull = {{-0.51,0.15,0.10},{-0.34,0.28,0.19},{-0.10,0.37,0.22},{0.16,0.34,0.20},{0.40,0.27,0.15},{0.61,0.23,0.11},{0.68,0.12,0.06}};
        Vec3[] previousSkull = null;
        for (double[] section : skull) { Vec3[] ring = new Vec3[20]; for (int j=0;j<20;j++) { double a=j*Math.PI/10; ring[j]=local(head,right,up,forward,section[1]*Math.cos(a),section[2]*Math.sin(a),section[0]); } if(previousSkull!=null) for(int j=0;j<20;j++) quad(solid,m,previousSkull[j],previousSkull[(j+1)%20],ring[(j+1)%20],ring[j], j<10 ? 0x956BB5 : 0xB299C5, 0.64f); previousSkull=ring; }
        // Repeating snoutTip collapses each quad into a triangle that closes the last section.
        Vec3 snoutTip = head.m_82549_(forward.m_82490_(0.70)); for(int j=0;j<20;j++) quad(solid,m,previousSkull[j],previousSkull[(j+1)%20],snoutTip,snoutTip,0xAC8AC6,0.64f);
        for(int i=0;i<3;i++) for(int j=-1;j<=1;j++) { Vec3 c=local(head,right,up,forward,j*0.14,0.205-i*0.025,-0.12+i*0.18); quad(solid,m,c.m_82549_(right.m_82490_(0.07)),c.m_82549_(forward.m_82490_(0.10)),c.m_82546_(right.m_82490_(0.07)),c.m_82546_(forward.m_82490_(0.10)),0x704E91,0.52f); }
        // The jaw axis is forward tilted downward about right by the open angle.
        Vec3 jawForward = forward.m_82490_(Math.cos(open)).m_82546_(up.m_82490_(Math.sin(open))), jawUp = right.m_82537_(jawForward).m_82541_(), jaw = head.m_82546_(up.m_82490_(0.19)).m_82549_(jawForward.m_82490_(0.24));
        ellipsoid(solid,m,jaw,right,jawUp,jawForward,0.30,0.07,0.42,0xBDA7D7,0.65f);
        quad(solid,m,local(head,right,up,forward,-0.24,-0.12,0.04),local(head,right,up,forward,0.24,-0.12,0.04),local(head,right,up,forward,0.20,-0.17-open*0.2,0.62),local(head,right,up,forward,-0.20,-0.17-open*0.2,0.62),0x391E42,0.70f);
        // Each side gets an eye with a dark slit on its outer face, a nostril, and a six-sided
        // fang cone pointing down.
        for (int sign : new int[]{-1,1}) { Vec3 eye = local(head,right,up,forward,sign*0.306,0.085,0.05); ellipsoid(solid,m,eye,right,up,forward,0.018,0.047,0.065,0xC3A0D9,0.9f); Vec3 outer=eye.m_82549_(right.m_82490_(sign*0.019)); quad(solid,m,outer.m_82546_(up.m_82490_(0.038)),outer.m_82549_(forward.m_82490_(0.008)),outer.m_82549_(up.m_82490_(0.038)),outer.m_82546_(forward.m_82490_(0.008)),0x160D21,0.98f);
            Vec3 nose=local(head,right,up,forward,sign*0.16,0.10,0.61); ellipsoid(solid,m,nose,right,up,forward,0.021,0.014,0.018,0x312039,0.9f); Vec3 fang=local(head,right,up,forward,sign*0.20,-0.08,0.42), tip=fang.m_82546_(up.m_82490_(0.24)).m_82546_(forward.m_82490_(0.025)); for(int j=0;j<6;j++){ double p=j*Math.PI/3,q=(j+1)*Math.PI/3; Vec3 aa=fang.m_82549_(right.m_82490_(0.025*Math.cos(p))).m_82549_(forward.m_82490_(0.025*Math.sin(p))), bb=fang.m_82549_(right.m_82490_(0.025*Math.cos(q))).m_82549_(forward.m_82490_(0.025*Math.sin(q))); quad(solid,m,aa,bb,tip,tip,0xEFD9FA,0.88f);} }
        // The tongue goes to the glow buffer and is drawn against the camera offset computed
        // above.
        VertexConsumer glow = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW); Vec3 tongue=jaw.m_82549_(jawForward.m_82490_(0.42)); CoeusGeometry.line(glow,m,jaw.m_82549_(jawForward.m_82490_(0.25)),tongue,camera,0.017,0xD58AF2,0.75f); for(int sign:new int[]{-1,1}) CoeusGeometry.line(glow,m,tongue,tongue.m_82549_(jawForward.m_82490_(0.08)).m_82549_(right.m_82490_(sign*0.07)),camera,0.012,0xD58AF2,0.75f);
    }

    // Blends from the previous spine snapshot to the latest one over two ticks.
    private static List<Vec3> interpolate(Motion m, double now) { if (m.before.size() != m.after.size()) return m.after; double t = Math.max(0, Math.min(1, (now - m.received) / 2.0)); List<Vec3> out = new ArrayList<>(); for (int i = 0; i < m.after.size(); i++) out.add(m.before.get(i).m_165921_(m.after.get(i), t)); return out; }
    private static void membrane(CoeusEntity e, PoseStack pose, MultiBufferSource buffers, float partial) {
        // Alpha fades linearly over the last 4 ticks. The OBSERVING state uses a lower shell
        // height of 2.8.
        double left = e.visual().m_128454_("DodgeUntil") - e.m_9236_().m_46467_() - partial, fade = Math.min(1, left / 4); boolean seated = e.visual().m_128461_("State").equals("OBSERVING"); double h = seated ? 2.8 : 3.6; Vec3 center = new Vec3(0, h-0.05, 0);
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(e.m_20318_(partial)); VertexConsumer v = buffers.m_6299_(FxRenderTypes.ENTITY_SCAR); Matrix4f m = pose.m_85850_().m_252922_();
        // The normal is the ellipsoid gradient, where 4.41 is 2.1 squared. Alpha is 0.035 where
        // the shell faces the camera and rises to 0.235 at the silhouette, then is scaled by fade.
        for(int i=0;i<36;i++) for(int j=0;j<64;j++) for(int[] d:new int[][]{{i,j},{i+1,j},{i+1,j+1},{i,j+1}}){ double a=-Math.PI/2+Math.PI*d[0]/36,q=Math.PI*2*d[1]/64; Vec3 p=center.m_82520_(2.1*Math.cos(a)*Math.cos(q),h*Math.sin(a),1.7*Math.cos(a)*Math.sin(q)); Vec3 n=new Vec3((p.f_82479_-center.f_82479_)/4.41,(p.f_82480_-center.f_82480_)/(h*h),(p.f_82481_-center.f_82481_)/(1.7*1.7)).m_82541_(); double facing=Math.abs(n.m_82526_(camera.m_82546_(p).m_82541_())); FxGeometry.vertex(v,m,p,0x9C58ED,(float)(fade*(0.035+0.20*Math.pow(1-facing,3)))); }
    }
}
