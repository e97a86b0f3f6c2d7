/*
 * Draws small crystal debris around the rift in two passes, which RiftClient calls in turn. The
 * shard pass spirals budget crystals inward on cycles of 48 to 92 ticks, shrinking them with a
 * cubic ease until they vanish at the center. The energy pass skips shards and slides budget+6
 * sparks along the outline, at 18 points per cycle, pulling them to the center after 45% of each
 * cycle. The budget is 4 at the MINIMAL particle setting; otherwise it is 6 when m_82557_ from
 * center to camera exceeds 1600, else 10.
 */
package dev.belnerix.rift.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.rift.RiftNetwork;
import dev.belnerix.rift.RiftOutline;
import dev.belnerix.rift.RiftShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class RiftDebris {
	private RiftDebris(){}
	// Crystal vertices and triangles; each triangle is emitted as a quad with its last vertex repeated.
	static final float[] VX={0,0,1,.1f,-.8f,-.1f}, VY={1.5f,-1,0,.1f,0,-.1f}, VZ={0,0,0,.8f,0,-.6f};
	/**
	 * Eight triangles forming a double pyramid. Four fan from apex 0 and four from apex 1 around
	 * the ring of vertices 2 to 5.
	 */
	static final int[] FACES={0,2,3,0,3,4,0,4,5,0,5,2,1,3,2,1,4,3,1,5,4,1,2,5};
	/**
	 * Both passes first set this to budget, and the energy pass then adds its sparks. After both
	 * passes it is 2*budget+6, which is 26 at full budget.
	 */
	static int active;
	// Shards spiral into the rift; the energy pass draws sparks sliding along the outline.
	static void draw(VertexConsumer o,Matrix4f m,RiftNetwork.State s,Vec3 c,float age,boolean energyPass){float open=RiftShape.envelope(age,s.life()),time=age*.05f;int budget=Minecraft.m_91087_().f_91066_.m_231929_().m_231551_()==ParticleStatus.MINIMAL?4:(s.center().m_82557_(c)>1600?6:10);active=budget;if(!energyPass)for(int i=0;i<budget;i++){int alias=s.seed()+i*1327;float interval=48+RiftLines.hash(alias)*44,born=age+RiftLines.hash(alias+1)*interval;float p=(born%interval)/interval,q=p*p*p;int generation=(int)(born/interval);alias+=generation*6271;float angle=RiftLines.hash(alias+3)*6.283f+p*.6f+q*1.3f,radius=(2.4f+RiftLines.hash(alias+4)*.75f)*s.width()/4.3f,x=(float)Math.cos(angle)*radius*(1-q),y=(float)Math.sin(angle)*(.7f+RiftLines.hash(alias+6)*.6f)*(1-q)*s.height()/.9f,z=(i%2==0?1:-1)*(.28f+RiftLines.hash(alias+5)*.65f)*(1-q),fade=Math.min(1,p*8)*Math.min(1,(1-p)*6)*open,size=(.035f+RiftLines.hash(alias+7)*.045f)*(1-q)*open;crystal(o,m,s,c,x*open,y*open,z*open,size,time*(.6f+RiftLines.hash(alias+8)),fade,false);}if(!energyPass)return;int spark=budget+6;active+=spark;for(int i=0;i<spark;i++){int alias=s.seed()+i*2311;float interval=24+RiftLines.hash(alias)*24,p=((age+RiftLines.hash(alias+1)*interval)%interval)/interval,v=(RiftLines.hash(alias+2)*RiftOutline.POINTS+p*18)%RiftOutline.POINTS;int a=(int)v,b=(a+1)%RiftOutline.POINTS;float f=v-a,in=Math.max(0,(p-.45f)/.55f),q=in*in,x=(RiftMesh.X[a]*(1-f)+RiftMesh.X[b]*f)*(1-q)*s.width()/4.3f,y=(RiftMesh.Y[a]*(1-f)+RiftMesh.Y[b]*f)*(1-q)*s.height()/.9f,spin=q*1.4f,nx=x*(float)Math.cos(spin)-y*(float)Math.sin(spin),ny=y*(float)Math.cos(spin)+x*.18f*(float)Math.sin(spin),z=(i%2==0?1:-1)*(.28f+.09f*(float)Math.sin(p*5))*(1-q);crystal(o,m,s,c,nx*open,ny*open,z*open,(.008f+RiftLines.hash(alias+3)*.012f)*(1-q)*open,age*.09f,Math.min(1,p*8)*(1-q)*open,true);}}
	/**
	 * Rotates each vertex in the x-y plane by spin and emits 32 vertices. Shards shade faces by
	 * f%3 at .35, .675 or 1.0, while sparks use one flat color.
	 */
	static void crystal(VertexConsumer o,Matrix4f m,RiftNetwork.State s,Vec3 c,float x,float y,float z,float size,float spin,float a,boolean spark){float co=(float)Math.cos(spin),si=(float)Math.sin(spin);for(int f=0;f<8;f++){float light=.35f+.65f*(f%3)/2f;for(int n=0;n<4;n++){int k=FACES[f*3+Math.min(n,2)];float px=VX[k]*size,py=VY[k]*size,pz=VZ[k]*size;RiftLines.v(o,m,s,c,x+px*co-py*si,y+px*si+py*co,z+pz,spark?.12f:.08f+light*.16f,spark?.64f:.13f+light*.28f,spark?.95f:.25f+light*.42f,a);}}}
}
