/*
 * Builds a six-sided spindle of quads from tail to tip, with zero radius at both ends and the
 * widest ring at 72% of the length; BowVfx.render uses it for its hit and release streaks.
 */
package dev.belnerix.client.vfx.artemis;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxGeometry;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Low-poly spindle geometry. */
public final class MoonGeometry {
  /** Returns the number of vertices emitted. Three segments of six quads cost 72 vertices. */
  public static int spindle(VertexConsumer out, Matrix4f pose, Vec3 tail, Vec3 tip, double radius, int color, float alpha) {
    // A near-zero axis has no direction to build a frame from, so nothing is emitted.
    Vec3 axis=tip.m_82546_(tail); if (axis.m_82556_() < 1.0e-8) return 0;
    // The helper axis switches to x when the direction is nearly vertical, which keeps the cross
    // product well defined; u and v end up perpendicular to the axis.
    Vec3 d=axis.m_82541_(), u=d.m_82537_(Math.abs(d.f_82480_)>.9 ? new Vec3(1,0,0) : new Vec3(0,1,0)).m_82541_(), v=d.m_82537_(u);
    // Ring positions along the axis and their radius scales: a radius of .16 gives rings of 0,
    // .104, .16 and 0.
    double[] f={0,.24,.72,1}, r={0,.65,1,0}; int count=0;
    for (int j=0; j<3; j++) for (int k=0; k<6; k++) {
      // Each side spans 60 degrees, between angles a and b.
      double a=k*Math.PI/3.0, b=(k+1)*Math.PI/3.0; Vec3 n=u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a))), m=u.m_82490_(Math.cos(b)).m_82549_(v.m_82490_(Math.sin(b)));
      Vec3 p=tail.m_82549_(axis.m_82490_(f[j])), q=tail.m_82549_(axis.m_82490_(f[j+1])); float shade=alpha;
      FxGeometry.vertex(out,pose,p.m_82549_(n.m_82490_(radius*r[j])),color,shade); FxGeometry.vertex(out,pose,p.m_82549_(m.m_82490_(radius*r[j])),color,shade);
      // Each quad joins one edge of ring j to the same edge of ring j+1.
      FxGeometry.vertex(out,pose,q.m_82549_(m.m_82490_(radius*r[j+1])),color,shade); FxGeometry.vertex(out,pose,q.m_82549_(n.m_82490_(radius*r[j+1])),color,shade); count+=4;
    }
    return count;
  }
  private MoonGeometry() {}
}
