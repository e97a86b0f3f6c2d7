/*
 * Draws twelve crackling arcs that crawl along the rift outline, each on its own repeating cycle
 * hashed from the rift seed. A cycle lasts 14 to 33 ticks, and each new generation rehashes the
 * arc's start point and length. Within a cycle the arc reaches full length in the first seventh,
 * stays visible until 76%, and is dark for the rest. Even arcs sit in front of the rift face and
 * odd arcs behind it. Every fourth step may fork outward, and each segment is drawn by bolt as
 * three stacked lines.
 */
package dev.belnerix.rift.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.rift.RiftNetwork;
import dev.belnerix.rift.RiftOutline;
import dev.belnerix.rift.RiftShape;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Example: with a length of 10 at p = .05, reveal is 1 + (int)3.5 = 4 segments. The index wraps
 * modulo POINTS, so an arc can cross from one bank into the other. RiftMesh.X and Y are read after
 * RiftClient.render has called RiftMesh.outline.
 */
final class RiftArcs {
	private RiftArcs(){}
	// Each arc respawns periodically at a hashed spot and crawls along the outline, sometimes forking outward.
	static void draw(VertexConsumer o,Matrix4f m,RiftNetwork.State s,Vec3 c,float age){float open=RiftShape.envelope(age,s.life()),growth=(float)(.10+.90*Math.sqrt(open)),sx=growth*s.width()/4.3f,sy=open*s.height()/.9f;for(int arc=0;arc<12;arc++){int alias=s.seed()+arc*7919;float interval=14+RiftLines.hash(alias)*19,born=age+RiftLines.hash(alias+1)*interval;int generation=(int)(born/interval);float p=(born%interval)/interval;if(p>.76f)continue;alias+=generation*104729;int start=(int)(RiftLines.hash(alias)*RiftOutline.POINTS),length=5+(int)(RiftLines.hash(alias+2)*10);float fade=Math.min(1,p*12)*Math.min(1,(.76f-p)*8)*open;int reveal=Math.min(length,1+(int)(p*length*7));int side=arc%2==0?1:-1;for(int step=0;step<reveal;step++){int i=(start+step)%RiftOutline.POINTS,j=(i+1)%RiftOutline.POINTS;float jitter=(RiftLines.hash(alias+step*13)-.5f)*.045f,sideT=side*(.25f*RiftMesh.thickness(i)+.012f)*(float)Math.sqrt(open),sideU=side*(.25f*RiftMesh.thickness(j)+.012f)*(float)Math.sqrt(open),endY=RiftMesh.Y[j]*sy-jitter;bolt(o,m,s,c,RiftMesh.X[i]*sx,RiftMesh.Y[i]*sy+jitter,sideT,RiftMesh.X[j]*sx,endY,sideU,fade,arc);if(step>1&&step%4==0&&RiftLines.hash(alias+step)>.4f){float fx=RiftMesh.X[j]*sx+(RiftLines.hash(alias+step+6)-.5f)*.22f,fy=endY+Math.signum(endY)*(.12f+RiftLines.hash(alias+step+5)*.23f)*open,fz=sideU*.8f;bolt(o,m,s,c,RiftMesh.X[j]*sx,endY,sideU,fx,fy,fz,fade*.65f,arc);bolt(o,m,s,c,fx,fy,fz,fx+(RiftLines.hash(alias+step+17)-.5f)*.28f,fy+Math.signum(endY)*(.035f+RiftLines.hash(alias+step+19)*.14f)*open,sideU*.6f,fade*.32f,arc);}}}}
	// Glow, body and core strands of one bolt segment.
	static void bolt(VertexConsumer o,Matrix4f m,RiftNetwork.State s,Vec3 c,float ax,float ay,float az,float bx,float by,float bz,float a,int arc){RiftLines.line(o,m,s,c,ax,ay,az,bx,by,bz,.022f,.19f,.16f,.72f,a*.23f);RiftLines.line(o,m,s,c,ax,ay,az,bx,by,bz,.007f,arc%3==0?.53f:.18f,.55f,1,a*.80f);RiftLines.line(o,m,s,c,ax,ay,az,bx,by,bz,.0022f,.75f,.91f,1,a);}
}
