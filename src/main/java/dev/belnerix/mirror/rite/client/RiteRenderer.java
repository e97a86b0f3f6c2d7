/*
 * Draws the rite blocks' visuals every frame, choosing pillar, mirror or floating heart geometry
 * from the block's kind and its PHASE state value. The shared render method moves the origin to
 * the block's centre and turns it by the FACING value, then hands off to a helper for that kind.
 * Helpers build everything from RiteGeometry calls on one buffer source. Phase values drive
 * brightness, crack strength and a timed shatter, and each render call adds one to a static
 * counter for its kind.
 */
package dev.belnerix.mirror.rite.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.mirror.rite.RiteBlock;
import dev.belnerix.mirror.rite.RiteBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

public final class RiteRenderer implements BlockEntityRenderer<RiteBlockEntity> {
    /**
     * Outlines for the mirror's nine shards, each an ordered loop of 2D points (x, height) traced
     * edge by edge in mirror().
     */
    private static final float[][][] SHARDS={
        {{-.45f,4.6f},{.05f,5.25f},{.64f,4.42f},{.15f,3.48f}},
        {{-.66f,4.3f},{-1.5f,3.7f},{-1.28f,2.72f},{-.24f,3.32f}},
        {{.8f,4.16f},{1.58f,3.34f},{1.28f,2.44f},{.34f,3.19f}},
        {{-.22f,3.18f},{.3f,3.05f},{.77f,2.24f},{.08f,1.45f},{-.61f,2.12f}},
        {{-1.42f,2.47f},{-.68f,2.02f},{-.22f,1.18f},{-1.2f,1.34f},{-1.68f,1.9f}},
        {{.9f,2.17f},{1.43f,2.2f},{1.63f,1.22f},{.55f,1.05f},{.26f,1.31f}},
        {{-.98f,1.09f},{-.11f,1.02f},{.26f,.35f},{-.27f,-.18f},{-.75f,.32f}},
        {{.43f,.94f},{1.28f,1f},{1.07f,.1f},{.45f,.32f}},
        {{-1.81f,3.12f},{-1.66f,3.82f},{-2.03f,4.11f},{-2.13f,3.35f}}
    };
    public static long mirrors,pillars,hearts;

    public RiteRenderer(BlockEntityRendererProvider.Context c) {}
    @Override public boolean m_5932_(RiteBlockEntity b){return true;}
    @Override public int m_142163_(){ return 96; }

    @Override
    public void m_6922_(RiteBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // When this accessor returns null nothing is drawn and the pose calls below are never
        // reached.
        if(be.m_58904_()==null)return;
        RiteBlock block=(RiteBlock)be.m_58900_().m_60734_();
        // Game time plus the partial tick keeps motion smooth between ticks, e.g. 1000 + .25 gives
        // 1000.25.
        double time=(double)be.m_58904_().m_46467_()+partial;
        int phase=be.m_58900_().m_61143_(RiteBlock.PHASE);
        pose.m_85836_();
        pose.m_85837_(.5,0,.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-be.m_58900_().m_61143_(RiteBlock.FACING).m_122435_()));
        // Only PILLAR and MIRROR are matched by kind; any other kind draws the heart and only
        // while phase is 3.
        if(block.kind==RiteBlock.Kind.PILLAR){pillar(be,pose,buffers,time,phase);pillars++;}
        else if(block.kind==RiteBlock.Kind.MIRROR){mirror(be,pose,buffers,time,phase);mirrors++;}
        else if(phase==3){
            // The heart bobs .06 around a height of 1.35, one cycle about every 140 ticks (2π /
            // .045).
            pose.m_85837_(0,1.35+Math.sin(time*.045)*.06,0);
            // Spin angle is .55 degrees per tick wrapped to 360, e.g. time 1000 gives 550 % 360 =
            // 190.
            pose.m_252781_(Axis.f_252436_.m_252977_((float)(time*.55%360)));
            RiteGeometry.heart(pose,buffers,time);hearts++;
        }
        pose.m_85849_();
    }

    private static void pillar(RiteBlockEntity be,PoseStack pose,MultiBufferSource b,double time,int phase){
        // Glyphs are bright (.9) in any phase above 0 and dim (.16) in phase 0.
        float lit=phase>0?.9f:.16f;
        var glow=RiteGeometry.glow(b);
        RiteGeometry.plane(glow,pose,-.34f,.85f,.34f,3.08f,.505f,.22f,.12f,.34f,.9f);
        for(int side:new int[]{-1,1}){
            RiteGeometry.beam(b,pose,new Vec3(side*.38,.75,.52),new Vec3(side*.38,3.18,.52),.035f,.65f,.44f,.19f,.9f);
        }
        Vec3[] glyphs={new Vec3(-.13,1.1,.53),new Vec3(.06,1.48,.53),new Vec3(-.18,1.85,.53),new Vec3(.18,2.18,.53),new Vec3(0,2.65,.53),new Vec3(.11,2.96,.53)};
        // Each glyph joins the next one, so six points give five strokes, and even indices also
        // get a short bar at the glyph.
        for(int i=0;i<glyphs.length-1;i++){
            RiteGeometry.beam(b,pose,glyphs[i],glyphs[i+1],.022f,.7f,.42f,1f,lit);
            if(i%2==0)RiteGeometry.beam(b,pose,glyphs[i].m_82520_(-.13,.13,0),glyphs[i].m_82520_(.12,.13,0),.018f,.8f,.6f,1f,lit);
        }
        pose.m_85836_();pose.m_85837_(0,.36,.53);pose.m_85841_(-.012f,-.012f,.012f);
        // The LIMB value indexes these four keys, e.g. 2 selects left_leg.
        String key=new String[]{"left_arm","right_arm","left_leg","right_leg"}[be.m_58900_().m_61143_(RiteBlock.LIMB)];
        MutableComponent message=Component.m_237115_("message.belnerix.rite.limb."+key);
        Font font=Minecraft.m_91087_().f_91062_;
        // Offsetting x by half the text width centres the label on the pillar.
        font.m_272077_(message,-font.m_92852_(message)/2f,0,0xffd4bc83,false,pose.m_85850_().m_252922_(),b,Font.DisplayMode.NORMAL,0,0xf000f0);
        pose.m_85849_();
    }

    private static void mirror(RiteBlockEntity be,PoseStack pose,MultiBufferSource b,double time,int phase){
        // Crack strength: .08 in phase 0, a quarter per set bit of mask in phase 1 (mask 0b0101
        // gives .5), and 1 from phase 2 on.
        float cut=phase==0?.08f:phase==1?Integer.bitCount(be.mask)/4f:1f;
        // In phase 3 the shatter ramps from 0 to 1 over 40 ticks after changedAt, e.g. 20 ticks in
        // gives .5.
        float death=phase==3?(float)Math.min(1,(time-be.changedAt)/40):0f;
        // The second pass is turned 180 degrees so the same shards and frame show from behind.
        for(int face=0;face<2;face++){
            pose.m_85836_();
            if(face==1)pose.m_252781_(Axis.f_252436_.m_252977_(180));
            for(int i=0;i<SHARDS.length;i++){
                pose.m_85836_();
                float float_=(float)Math.sin(time*.025+i*1.7)*.035f;
                // Even shards drift left and odd ones right by up to .45 as death rises, all
                // lifting .25; the z offset stays fixed per shard.
                pose.m_85837_((i%2==0?-1:1)*death*.45,float_+death*.25,Math.sin(i*1.8)*.11);
                float a=1f-death;
                float[][] shard=SHARDS[i];
                RiteGeometry.polygon(RiteGeometry.glow(b),pose,shard,0,.12f+cut*.035f,.1f,.21f+cut*.1f,a);
                for(int e=0;e<shard.length;e++){
                    // The modulo closes the outline, so in a four-point shard edge 3 joins point 3
                    // back to point 0.
                    float[] v1=shard[e],v2=shard[(e+1)%shard.length];
                    RiteGeometry.beam(b,pose,new Vec3(v1[0],v1[1],.015),new Vec3(v2[0],v2[1],.015),.027f,.62f+cut*.22f,.42f+cut*.15f,.22f+cut*.6f,a*.95f);
                }
                VertexConsumer glass=b.m_6299_(RenderType.m_234338_(RiteGeometry.CRACKS));
                // Crack alpha grows with cut, e.g. cut .5 gives .1 + .325 = .425 before the
                // shatter fade.
                RiteGeometry.polygon(glass,pose,shard,.025f,.82f,.64f,1f,a*(.1f+cut*.65f));
                pose.m_85849_();
            }
            for(int side:new int[]{-1,1}){
                for(int bar=0;bar<9;bar++){
                    // angle runs 0 to π over the nine bars, so sin pushes the middle bar (bar 4)
                    // out to 1.55 + .28 = 1.83.
                    double t=bar/8.0,angle=t*Math.PI;
                    // Each bar rises .54, so the ninth ends at .1 + 9 × .54 = 4.96.
                    Vec3 a=new Vec3(side*(1.55+Math.sin(angle)*.28),.1+bar*.54,-.1),c=new Vec3(side*(1.55+Math.sin(angle+.3)*.28),.1+(bar+1)*.54,-.1);
                    RiteGeometry.beam(b,pose,a,c,.065f,.57f,.38f,.14f,1f);
                    if(bar%2==0)RiteGeometry.beam(b,pose,a,a.m_82520_(side*.2,.14,.03),.055f,.55f,.43f,.2f,1f);
                }
            }
            for(int i=0;i<8;i++){
                // Eight notches step .4 apart from x = -1.6, each a horizontal stroke then a
                // vertical one at its right end.
                double x=-1.6+i*.4;
                RiteGeometry.beam(b,pose,new Vec3(x,-.18,.05),new Vec3(x+.24,-.18,.05),.05f,.66f,.45f,.2f,1f);
                RiteGeometry.beam(b,pose,new Vec3(x+.24,-.18,.05),new Vec3(x+.24,-.02,.05),.05f,.66f,.45f,.2f,1f);
            }
            pose.m_85849_();
        }
    }
}
