/*
 * Draws the Coeus ritual effects on the client, using the state string and start tick from the
 * entity's visual tag, in coordinates relative to the entity. render picks a branch by state.
 * Summoning draws a growing seal with rising lines at each of four attendant portals. The silence
 * charge and release draw a dark shade layer of orb, tilted disk, crystals and ribbons, then a
 * glow layer of halo, rings, crown, seals and sparks over it. The seal and streams helpers write
 * into the same pose matrix as the static meshes, which are built once when the class loads.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.coeus.CoeusAttendant;
import dev.belnerix.coeus.CoeusEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Static-only renderer; its only state is the immutable meshes below, so render can be called for
 * any number of entities in one frame.
 */
public final class CoeusRitualVisuals {
    private static final CoeusEffectMesh CORE = CoeusEffectMesh.sphere(24,14);
    /**
     * Each loft profile row holds six values, and its first and last rows end with zero while the
     * middle rows peak, as in 0, .9, 1, .5, 0 here.
     */
    private static final CoeusEffectMesh DISK = CoeusEffectMesh.loft(64,new float[][]{{0,.30f,.30f,0,0,0},{0,.39f,.39f,0,0,.9f},{0,.62f,.62f,0,0,1},{0,.88f,.88f,0,0,.5f},{0,1,1,0,0,0}});
    private static final CoeusEffectMesh WAVE = CoeusEffectMesh.loft(64,new float[][]{{0,.72f,.72f,0,0,0},{.04f,.85f,.85f,0,0,.6f},{.10f,.96f,.96f,0,0,1},{.28f,1,1,0,0,0}});
    private static final CoeusEffectMesh COLUMN = CoeusEffectMesh.loft(24,new float[][]{{0,.58f,.58f,0,0,0},{.10f,.80f,.80f,0,0,.7f},{.50f,.63f,.63f,0,0,.9f},{.88f,.38f,.38f,0,0,.45f},{1,.06f,.06f,0,0,0}});
    private static final CoeusEffectMesh CROWN = CoeusEffectMesh.annulus(48,.88f,1);
    // Rotating sigil: three concentric rings, twelve chevrons with outer ticks and a star of chords, in the plane normal to 'normal'
    public static void seal(PoseStack pose, MultiBufferSource buffers, Vec3 camera, Vec3 center, Vec3 normal, double radius, double time, float alpha){if(alpha<=0||radius<.01)return;VertexConsumer consumer=buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);Matrix4f matrix=pose.m_85850_().m_252922_();Vec3 x=normal.m_82537_(Math.abs(normal.f_82480_)>.9?new Vec3(1,0,0):new Vec3(0,1,0)).m_82541_(),z=normal.m_82537_(x).m_82541_();for(double scale:new double[]{1,.87,.58})CoeusGeometry.ring(consumer,matrix,center,x.m_82490_(radius*scale),z.m_82490_(radius*scale),radius<2?28:64,camera,.012,scale==.87?0xE7BE78:0xC896FF,alpha);for(int i=0;i<12;i++){double a=i*Math.PI/6+time*.012;Vec3 dir=x.m_82490_(Math.cos(a)).m_82549_(z.m_82490_(Math.sin(a))),side=x.m_82490_(-Math.sin(a)).m_82549_(z.m_82490_(Math.cos(a)));Vec3 p=center.m_82549_(dir.m_82490_(radius*.73));CoeusGeometry.line(consumer,matrix,p.m_82546_(side.m_82490_(radius*.045)),p.m_82549_(dir.m_82490_(radius*.07)),camera,.009,0xF1D5A3,alpha);CoeusGeometry.line(consumer,matrix,p.m_82549_(dir.m_82490_(radius*.07)),p.m_82549_(side.m_82490_(radius*.045)),camera,.009,0xF1D5A3,alpha);CoeusGeometry.line(consumer,matrix,center.m_82549_(dir.m_82490_(radius*.94)),center.m_82549_(dir.m_82490_(radius*1.04)),camera,.009,0xE8D1FF,alpha);if(i%2==0){double b=a+2.0943951023931953;Vec3 q=center.m_82549_(x.m_82490_(Math.cos(b)*radius*.55)).m_82549_(z.m_82490_(Math.sin(b)*radius*.55));CoeusGeometry.line(consumer,matrix,center.m_82549_(dir.m_82490_(radius*.55)),q,camera,.006,0xAE70EF,alpha*.55f);}}}
    /**
     * Age is counted in ticks with the partial tick added, so the effects move smoothly between
     * ticks. Camera is made relative to the entity's interpolated position to match the
     * entity-relative geometry. In summoning, alpha is the smallest of 1, age/8 and (40-age)/6,
     * and radius grows to 1.15 over 12 ticks, so at age 4 alpha is .5 and radius is about .38. In
     * silence, charge reaches 1 at age 60 (a release always uses 1), giving radius 12, orb height
     * 8.9 and orb size 2.3. A release fades out between ages 148 and 160.
     */
    public static void render(CoeusEntity entity, PoseStack pose, MultiBufferSource buffers, float partial){CompoundTag data=entity.visual();String state=data.m_128461_("State");double now=(double) entity.m_9236_().m_46467_()+partial,age=now-data.m_128454_("StateStart");if(!state.equals("SUMMONING")&&!state.equals("SILENCE_CHARGE")&&!state.equals("SILENCE"))return;Vec3 camera=Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(entity.m_20318_(partial));VertexConsumer glow=buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);Matrix4f matrix=pose.m_85850_().m_252922_();if(state.equals("SUMMONING")){float alpha=(float)Math.min(1,Math.min(age/8,(40-age)/6));double radius=1.15*Mth.m_14008_(age/12,0,1);for(int i=0;i<4;i++){Vec3 p=CoeusAttendant.portal(entity,i).m_82546_(entity.m_20182_());seal(pose,buffers,camera,p,new Vec3(0,1,0),radius,now+i*11,alpha);for(int j=0;j<8;j++){double a=j*Math.PI/4+now*.03;Vec3 s=p.m_82520_(Math.cos(a)*radius*.8,0,Math.sin(a)*radius*.8);CoeusGeometry.line(glow,matrix,s,s.m_82520_(0,.6+1.3*Math.min(1,age/20),0),camera,.012,0xB782FF,alpha*.38f);}}return;}boolean release=state.equals("SILENCE");double charge=release?1:Mth.m_14008_(age/60,0,1);float alpha=(float)(release?Mth.m_14008_((160-age)/12,0,1):Mth.m_14008_(age/10,0,1));if(alpha<=0)return;double radius=4+8*charge,cy=7.4+1.5*charge,orb=.45+1.85*charge;Vec3 center=new Vec3(0,cy,0);VertexConsumer shade=buffers.m_6299_(FxRenderTypes.ENTITY_SCAR);CORE.at(pose,shade,0,cy,0,(float)orb,(float)orb,(float)orb,0x27103F,alpha*.97f);pose.m_85836_();pose.m_85837_(0,cy,0);pose.m_252781_(Axis.f_252403_.m_252977_(18));pose.m_252781_(Axis.f_252436_.m_252961_((float)(now*.007)));float disc=(float)(2.5+5.8*charge);pose.m_85841_(disc,1,disc);DISK.draw(pose,shade,0x8744C4,alpha*.56f);pose.m_85849_();DISK.at(pose,shade,0,.08,0,(float)(radius*1.12),1,(float)(radius*1.12),0x4C236F,alpha*.25f);if(release)COLUMN.at(pose,shade,0,cy-.6,0,3.6f,14.5f,3.6f,0x6836A7,alpha*.17f);for(int i=0;i<6;i++){double a=i*Math.PI/3+now*.008,r=2.3+charge*2.3;Vec3 crystal=center.m_82520_(Math.cos(a)*r,Math.sin(now*.025+i)*.45,Math.sin(a)*r);CoeusGeometry.diamond(shade,matrix,crystal,.30+.15*charge,.65+.90*charge,.30+.15*charge,0x9E6CD1,alpha*.80f);}streams(shade,matrix,now,radius,cy,alpha*.23f,.48,0x8B4BC5);
        // Two shockwaves repeat every 40 ticks, 20 ticks apart, with brightness scaled by sin(pπ).
        // At age 30 the first has p=.75 and radius 11.2, and the second has p=.25 and radius 4.2.
        // The glow consumer is requested again because the shade type was requested since. Its
        // disk turns the other way from the shade disk under the same 18° tilt.
        if(release){for(int i=0;i<2;i++){double p=((age+i*20)%40)/40,r=.7+p*14;WAVE.at(pose,shade,0,.12,0,(float)r,4,(float)r,0xA271D5,alpha*(float)(Math.sin(p*Math.PI)*.34));}}glow=buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);CORE.at(pose,glow,0,cy,0,(float)(orb*1.055),(float)(orb*1.055),(float)(orb*1.055),0x9B4FE5,alpha*.12f);pose.m_85836_();pose.m_85837_(0,cy,0);pose.m_252781_(Axis.f_252403_.m_252977_(18));pose.m_252781_(Axis.f_252436_.m_252961_((float)(-now*.009)));DISK.at(pose,glow,0,.015,0,disc,1,disc,0xBC84F6,alpha*.40f);CROWN.at(pose,glow,0,.03,0,(float)(orb*1.46),1,(float)(orb*1.46),0xF1CA8E,alpha*.80f);pose.m_85849_();
        // The ground seal is 1.16 times the field radius, about 13.9 at full charge. The crown
        // seal turns backwards by passing -now. The two orbit rings tilt .52 and 1.05 radians, and
        // the second is .8 wider. The 24 sparks are spaced by 2.399963 radians, with radii from 2
        // to 5.72 cycling through seven steps.
        if(release){COLUMN.at(pose,glow,0,cy-.5,0,2.2f,15,2.2f,0xBE86FC,alpha*.23f);COLUMN.at(pose,glow,0,.12,0,1.4f,(float)cy,1.4f,0xE1BDFF,alpha*.20f);}streams(glow,matrix,now,radius,cy,alpha*.55f,.11,0xD1A5FF);seal(pose,buffers,camera,new Vec3(0,.1,0),new Vec3(0,1,0),radius*1.16,now,alpha*.66f);double crownY=cy+3.2+charge*3.4;CROWN.at(pose,glow,0,crownY,0,3.2f,1,3.2f,0xDCAE6B,alpha*.58f);seal(pose,buffers,camera,new Vec3(0,crownY,0),new Vec3(0,1,0),3.5,-now,alpha*.72f);for(int k=0;k<2;k++){double a=now*(k==0?.009:-.006),tilt=k==0?.52:1.05;Vec3 x=new Vec3(Math.cos(a),0,Math.sin(a)),z=new Vec3(-Math.sin(a)*Math.cos(tilt),Math.sin(tilt),Math.cos(a)*Math.cos(tilt));double r=orb*1.80+k*.8;CoeusGeometry.ring(glow,matrix,center,x.m_82490_(r),z.m_82490_(r),64,camera,.055,0xE7BF85,alpha*.75f);}for(int i=0;i<24;i++){double a=i*2.399963+now*.006,r=2+i%7*.62;Vec3 s=center.m_82520_(Math.cos(a)*r,Math.sin(i*1.71+now*.015)*2.5,Math.sin(a)*r);CoeusGeometry.diamond(glow,matrix,s,.028,.090,.028,0xF2D8FF,alpha*.85f);}
        // These glow waves share the shade waves' phase, sitting slightly higher and flatter (2.5
        // against 4) so they lie over them.
        if(release){for(int i=0;i<2;i++){double p=((age+i*20)%40)/40,r=.7+p*14;WAVE.at(pose,glow,0,.16,0,(float)r,2.5f,(float)r,0xCFA4FF,alpha*(float)(Math.sin(p*Math.PI)*.27));}}}
    // Eight spiralling ribbons from the ground ring up to the orb, each a strip of quads that tapers at both ends
    private static void streams(VertexConsumer consumer,Matrix4f matrix,double time,double radius,double height,float alpha,double width,int color){for(int s=0;s<8;s++)for(int i=0;i<24;i++)for(int v=0;v<4;v++){double t=(i+(v>=2?1:0))/24.0,a=s*Math.PI/4+t*4.8-time*.023,bend=Math.sin(t*Math.PI),r=(1-t)*radius*.87+1.1+(v==0||v==3?-1:1)*width*bend;float fade=(float)(alpha*bend);double y=.15+t*height+Math.sin(t*Math.PI)*.65;consumer.m_252986_(matrix,(float)(Math.cos(a)*r),(float)y,(float)(Math.sin(a)*r)).m_6122_((color>>16)&255,(color>>8)&255,color&255,(int)(fade*255)).m_5752_();}}
    /**
     * Private constructor so the class cannot be instantiated.
     */
    private CoeusRitualVisuals(){}
}
