/*
 * Drawing helpers shared by the rift renderers. hash turns integer seeds into repeatable values in
 * [0, 1). line emits 8 vertices as two crossed quads. v places rift-plane points relative to the
 * camera and counts each vertex.
 */
package dev.belnerix.rift.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.rift.RiftNetwork;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * In v, localX moves along what RiftShape.right returns for s.normal(), localZ moves along
 * s.normal(), and y adds to the middle component. A line shorter than 1e-4 offsets its flat quad
 * along localX.
 */
final class RiftLines {
	private RiftLines(){}
	/**
	 * RiftClient resets this before the debris pass and adds RiftMesh.vertices to it for
	 * lastVertices.
	 */
	static int vertices;
	// Integer hash mapped to [0, 1).
	static float hash(int n){n=(n^(n>>>16))*0x7feb352d;n=(n^(n>>>15))*0x846ca68b;n=n^(n>>>16);return (n&0x00ffffff)/16777216f;}
	// Two crossed quads so the line is visible from the side and from the front.
	static void line(VertexConsumer o,Matrix4f m,RiftNetwork.State s,Vec3 c,float ax,float ay,float az,float bx,float by,float bz,float width,float r,float g,float b,float a){float dx=bx-ax,dy=by-ay,length=(float)Math.sqrt(dx*dx+dy*dy),px=length>1e-4f?-dy/length*width:width,py=length>1e-4f?dx/length*width:0;v(o,m,s,c,ax-px,ay-py,az,r,g,b,a);v(o,m,s,c,bx-px,by-py,bz,r,g,b,a);v(o,m,s,c,bx+px,by+py,bz,r,g,b,a);v(o,m,s,c,ax+px,ay+py,az,r,g,b,a);v(o,m,s,c,ax,ay,az-width,r,g,b,a);v(o,m,s,c,bx,by,bz-width,r,g,b,a);v(o,m,s,c,bx,by,bz+width,r,g,b,a);v(o,m,s,c,ax,ay,az+width,r,g,b,a);}
	// Maps rift-plane coordinates to camera-relative world coordinates.
	static void v(VertexConsumer o,Matrix4f m,RiftNetwork.State s,Vec3 c,float localX,float y,float localZ,float r,float g,float b,float a){o.m_252986_(m,(float)(s.center().f_82479_-c.f_82479_+s.normal().f_82481_*localX+s.normal().f_82479_*localZ),(float)(s.center().f_82480_-c.f_82480_+y),(float)(s.center().f_82481_-c.f_82481_-s.normal().f_82479_*localX+s.normal().f_82481_*localZ)).m_7421_(0,0).m_85950_(r,g,b,a).m_5752_();vertices++;}
}
