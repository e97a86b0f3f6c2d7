/*
 * Geometry helpers for a rift: a timed fade factor, a horizontal facing basis, and a box contact
 * test against a RiftOutline that the caller has already updated.
 */
package dev.belnerix.rift;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * contact first rejects boxes outside a thin slab around the rift. It then divides the box's span
 * along right(normal) by width/4.3 to get outline x units. For each top-bank segment that span
 * overlaps, the bank heights at the clamped ends are scaled by height/.9 plus a 10% margin, and
 * the box's vertical span must cross them.
 */
public final class RiftShape {
	private RiftShape(){}
	// Smoothstep fade-in over the first 8 ticks and fade-out over the last 16.
	public static float envelope(float age,int life){float open=Math.min(1,Math.max(0,age/8f));open=open*open*(3-2*open);float close=Math.min(1,Math.max(0,(life-age)/16f));return open*close*close*(3-2*close);}
	/**
	 * Keeps only the first and third components of direction, and returns (0, 0, 1) when their
	 * m_82556_ is below .001.
	 */
	public static Vec3 normal(Vec3 direction){Vec3 v=new Vec3(direction.f_82479_,0,direction.f_82481_);return v.m_82556_()<.001?new Vec3(0,0,1):v.m_82541_();}
	/**
	 * For a normal (a, b, c) it gives (c, 0, -a), whose dot product with (a, 0, c) is zero.
	 */
	public static Vec3 right(Vec3 normal){return new Vec3(normal.f_82481_,0,-normal.f_82479_);}
	// Coarse test against the rift slab, then per-segment test of the box against the outline.
	public static boolean contact(Vec3 center,Vec3 normal,double width,double height,AABB box,RiftOutline outline){Vec3 d=box.m_82399_().m_82546_(center),r=right(normal);double ex=(Math.abs(r.f_82479_)*box.m_82362_()+Math.abs(r.f_82481_)*box.m_82385_())*.5,ez=(Math.abs(normal.f_82479_)*box.m_82362_()+Math.abs(normal.f_82481_)*box.m_82385_())*.5,x=d.m_82526_(r),sx=width/4.3,sy=height/.9;if(Math.abs(x)>width*.51+ex||Math.abs(d.f_82480_)>height+box.m_82376_()*.5||Math.abs(d.m_82526_(normal))>.25+ez)return false;double minX=(x-ex)/sx,maxX=(x+ex)/sx,minY=d.f_82480_-box.m_82376_()*.5,maxY=d.f_82480_+box.m_82376_()*.5;for(int i=0;i<RiftOutline.SEGMENTS;i++){double a=outline.X[i],b=outline.X[i+1];if(maxX<a||minX>b)continue;double local=Math.max(0,Math.min(1,(minX-a)/(b-a))),other=Math.max(0,Math.min(1,(maxX-a)/(b-a))),upper=Math.max(outline.Y[i]*(1-local)+outline.Y[i+1]*local,outline.Y[i]*(1-other)+outline.Y[i+1]*other)*sy*1.1,lower=Math.min(outline.Y[RiftOutline.POINTS-1-i]*(1-local)+outline.Y[RiftOutline.POINTS-2-i]*local,outline.Y[RiftOutline.POINTS-1-i]*(1-other)+outline.Y[RiftOutline.POINTS-2-i]*other)*sy*1.1;if(maxY>=lower&&minY<=upper)return true;}return false;}
}
