/*
 * Builds the full-bright textured geometry the rite renderers share. Every vertex passes through
 * one helper with a fixed overlay, maximum packed light and a +z normal. Shapes are flat quads,
 * centroid fans and crossed-plane beams, combined into sword, bow and heart figures. plane and
 * polygon draw in the caller's current pose, while beam and heart push and pop their own
 * transforms.
 */
package dev.belnerix.mirror.rite.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RiteGeometry{
    public static final ResourceLocation WHITE=new ResourceLocation("belnerix","textures/block/identity/rite_light.png");
    public static final ResourceLocation CRACKS=new ResourceLocation("belnerix","textures/block/identity/rite_fractures.png");
    private RiteGeometry(){}
    public static VertexConsumer glow(MultiBufferSource buffers){return buffers.m_6299_(RenderType.m_234338_(WHITE));}
    /**
     * Attributes go in the order the consumer expects: position, colour, uv, overlay, light,
     * normal, then end; 15728880 is 0xF000F0, maximum block and sky light.
     */
    public static void vertex(VertexConsumer out,PoseStack.Pose pose,float x,float y,float z,float u,float v,float red,float green,float blue,float alpha){
        out.m_252986_(pose.m_252922_(),x,y,z).m_85950_(red,green,blue,alpha).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(),0,0,1).m_5752_();}
    public static void plane(VertexConsumer out,PoseStack pose,float x0,float y0,float x1,float y1,float z,float red,float green,float blue,float alpha){
        // Corners run from (x0,y0) round to (x0,y1), with v=1 at y0 so the texture stays upright
        // when y1 is above y0.
        PoseStack.Pose p=pose.m_85850_();vertex(out,p,x0,y0,z,0,1,red,green,blue,alpha);vertex(out,p,x1,y0,z,1,1,red,green,blue,alpha);
        vertex(out,p,x1,y1,z,1,0,red,green,blue,alpha);vertex(out,p,x0,y1,z,0,0,red,green,blue,alpha);}
    // Fan of quads (centre, edge, degenerate centre) around the centroid of the points.
    public static void polygon(VertexConsumer out,PoseStack pose,float[][] points,float z,float red,float green,float blue,float alpha){
        // The centre is the mean of the points; each quad repeats it as its fourth vertex, so
        // every quad is a triangle. Texture coordinates are u=x*0.2+0.5 and v=1-y*0.2, so the
        // sword tip (0,-1.22) maps to (0.5,1.244).
        float x=0,y=0;for(float[]p:points){x+=p[0];y+=p[1];}x/=points.length;y/=points.length;
        for(int i=0;i<points.length;i++){float[]p=points[i],q=points[(i+1)%points.length];
            vertex(out,pose.m_85850_(),x,y,z,.5F,.5F,red,green,blue,alpha);vertex(out,pose.m_85850_(),p[0],p[1],z,p[0]*.2F+.5F,1-p[1]*.2F,red,green,blue,alpha);
            vertex(out,pose.m_85850_(),q[0],q[1],z,q[0]*.2F+.5F,1-q[1]*.2F,red,green,blue,alpha);vertex(out,pose.m_85850_(),x,y,z,.5F,.5F,red,green,blue,alpha);}}
    // Two crossed planes stretched from start to end.
    public static void beam(MultiBufferSource buffers,PoseStack pose,Vec3 start,Vec3 end,float width,float red,float green,float blue,float alpha){
        // Very short segments are skipped because the direction could not be normalised. The pose
        // moves to start and turns +y onto the direction, so each plane's y range 0..length spans
        // start to end. For the bolt shaft, delta (0,0,0.75) gives length 0.75.
        Vec3 delta=end.m_82546_(start);float length=(float)delta.m_82553_();if(length<1.0E-4D)return;pose.m_85836_();pose.m_85837_(start.f_82479_,start.f_82480_,start.f_82481_);
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0,1,0),new Vector3f((float)delta.f_82479_,(float)delta.f_82480_,(float)delta.f_82481_).normalize()));
        VertexConsumer v=glow(buffers);plane(v,pose,-width*.5F,0,width*.5F,length,0,red,green,blue,alpha);
        // The second plane is turned 90 degrees about the beam axis, crossing the first so the
        // beam reads from any side.
        pose.m_252781_(Axis.f_252436_.m_252977_(90));plane(v,pose,-width*.5F,0,width*.5F,length,0,red,green,blue,alpha);pose.m_85849_();}
    public static void sword(PoseStack pose,MultiBufferSource buffers,boolean swinging,float telegraph){
        // Blade points down -y to a tip at y -1.22; the brighter inner blade sits at z 0.005 and
        // the crack plane at 0.008, so later layers lie in front of earlier ones.
        VertexConsumer v=glow(buffers);float[][] blade={{-.06F,0},{-.075F,-.92F},{0,-1.22F},{.075F,-.92F},{.06F,0}};
        polygon(v,pose,blade,0,.76F,.85F,1,.84F);polygon(v,pose,new float[][]{{-.035F,0},{-.04F,-.9F},{0,-1.18F},{.04F,-.9F},{.035F,0}},.005F,.96F,.97F,1,.84F);
        beam(buffers,pose,new Vec3(-.22,0,0),new Vec3(.22,0,0),.055F,.7F,.51F,.25F,1);beam(buffers,pose,new Vec3(0,.02,0),new Vec3(0,.25,0),.07F,.31F,.26F,.43F,1);
        VertexConsumer crack=buffers.m_6299_(RenderType.m_234338_(CRACKS));plane(crack,pose,-.06F,-1.13F,.06F,-.05F,.008F,.7F,.5F,1,.8F);
        // Swinging gives trail alpha 0.3; otherwise telegraph 0.5 gives 0.12*0.5=0.06, and the
        // wider outer plane gets 0.4 of that, 0.024.
        if(swinging||telegraph>0){float fade=swinging?.3F:.12F*telegraph;plane(v,pose,-.27F,-1.08F,.07F,0,.012F,.75F,.5F,1,fade);plane(v,pose,-.42F,-1.00F,.05F,-.1F,.018F,.75F,.5F,1,fade*.4F);}}
    public static void bow(PoseStack pose,MultiBufferSource buffers,float charge){
        // Thirteen points with t from -1 to 1 in steps of 1/6 give twelve limb segments;
        // x=0.10+0.26(1-t²) peaks at 0.36 at t=0, and y spans -0.73 to 0.73.
        Vec3 last=null;for(int i=0;i<=12;i++){double t=-1+i/6D;Vec3 point=new Vec3(.10+.26*(1-t*t),t*.73,0);
            if(last!=null)beam(buffers,pose,last,point,.065F,.76F,.82F,1,.84F);last=point;}
        // The string's nock point moves back with charge: charge 1 puts it at x -0.47. Arrow shaft
        // and head appear only when charge is above 0, with alpha equal to charge.
        Vec3 pull=new Vec3(-.25-charge*.22,0,0);beam(buffers,pose,new Vec3(.1,-.73,0),pull,.018F,.73F,.45F,1,.95F);
        beam(buffers,pose,pull,new Vec3(.1,.73,0),.018F,.73F,.45F,1,.95F);
        if(charge>0){beam(buffers,pose,new Vec3(-.48,0,0),new Vec3(.62,0,0),.024F,.9F,.94F,1,charge);
            polygon(glow(buffers),pose,new float[][]{{.67F,0},{.51F,-.065F},{.51F,.065F}},0,.8F,.65F,1,charge);}}
    public static void heart(PoseStack pose,MultiBufferSource buffers,double time){
        // Scale swings between 0.935 and 1.065, one cycle per 2π/0.15 ≈ 41.9 units of time.
        float pulse=1+.065F*(float)Math.sin(time*.15D);pose.m_85836_();pose.m_85841_(pulse,pulse,pulse);
        float[][] points={{0,.15F},{-.14F,.32F},{-.29F,.26F},{-.32F,.08F},{-.2F,-.12F},{0,-.34F},{.2F,-.12F},{.32F,.08F},{.29F,.26F},{.14F,.32F}};
        // The second pass is turned 180 degrees about y so the heart shows from behind too; each
        // pass puts the crack layer at z 0.105 just in front of the glow at 0.1.
        for(int side=0;side<2;side++){pose.m_85836_();if(side==1)pose.m_252781_(Axis.f_252436_.m_252977_(180));
            polygon(glow(buffers),pose,points,.1F,.72F,.62F,.96F,.92F);polygon(buffers.m_6299_(RenderType.m_234338_(CRACKS)),pose,points,.105F,1,1,1,.95F);pose.m_85849_();}
        beam(buffers,pose,new Vec3(-.08,.15,.11),new Vec3(.04,-.17,.11),.018F,1,1,1,1);pose.m_85849_();}
}
