/*
 * Renders the fortress core on the client and shakes the camera after impacts, using two static
 * values that presentation packets set. receive stores the latest completed count and a shake end
 * tick. The renderer reads completed to choose the dormant core's look, and the camera handler
 * reads shakeUntil each frame to add a fading pitch and roll wobble. Logout clears both values so
 * they do not carry into another world.
 */
package dev.belnerix.fortress;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only presentation: core rendering and impact camera shake. */
public final class FortressClient implements BlockEntityRenderer<FortressCoreBE> {
    /**
     * Clamped at zero on receipt; a DORMANT core draws its full three-ring form only while this is
     * 0.
     */
    private static int completed;
    /**
     * World tick at which shaking stops; 0 or any tick already passed means no shake.
     */
    private static long shakeUntil;

    public FortressClient(BlockEntityRendererProvider.Context c) {}

    /**
     * completed always updates, but the shake is set only when level and player are present and
     * the measured value is below 48*48 = 2304. For example, shake 20 arriving at tick 1000 gives
     * shakeUntil 1020; a later packet replaces the end tick rather than adding to it.
     */
    public static void receive(FortressNetwork.Presentation p) {
        completed = Math.max(0,p.completed());
        var mc=Minecraft.m_91087_();
        if(mc.f_91073_!=null&&mc.f_91074_!=null&&mc.f_91074_.m_20238_(Vec3.m_82512_(p.center()))<48*48)
            shakeUntil=mc.f_91073_.m_46467_()+p.shake();
    }
    /**
     * CLAIMED and RESETTING cores draw nothing. The outer push and pop wrap a bob of ±0.05 around
     * 1.55 above the block and a spin that grows by 0.7 per tick, with partial ticks giving smooth
     * motion between ticks.
     */
    @Override public void m_6922_(FortressCoreBE be,float pt,PoseStack ps,MultiBufferSource b,int light,int ov){
        if(be.m_58904_()==null||be.phase==FortressRules.Phase.CLAIMED.ordinal()||be.phase==FortressRules.Phase.RESETTING.ordinal())return;
        boolean deepest=be.phase==FortressRules.Phase.DORMANT.ordinal()?completed==0:be.coreReward;
        double time=(double) be.m_58904_().m_46467_()+pt;
        ps.m_85836_(); ps.m_85837_(.5,1.55+Math.sin(time*.035)*.05,.5); ps.m_252781_(Axis.f_252436_.m_252977_((float)(time*.7)));
        var metal=b.m_6299_(RenderType.m_110458_(new ResourceLocation("belnerix","textures/block/identity/talos_fortress_core_bronze.png")));
        // One ring, or three when deepest; rings 1 and 2 are turned 65 about other axes, each
        // inside its own push and pop so the turns do not stack.
        for(int axis=0;axis<(deepest?3:1);axis++){ ps.m_85836_(); if(axis==1)ps.m_252781_(Axis.f_252529_.m_252977_(65));if(axis==2)ps.m_252781_(Axis.f_252403_.m_252977_(65));
            // 24 segments of PI/12 (15°) each; the band spans r−w to r+w, so 0.395 to 0.465 when
            // deepest and 0.345 to 0.415 otherwise.
            for(int i=0;i<24;i++){double a=i*Math.PI/12,c=(i+1)*Math.PI/12,r=deepest?.43:.38,w=.035;quad(metal,ps,new Vec3(Math.cos(a)*(r-w),Math.sin(a)*(r-w),0),new Vec3(Math.cos(c)*(r-w),Math.sin(c)*(r-w),0),new Vec3(Math.cos(c)*(r+w),Math.sin(c)*(r+w),0),new Vec3(Math.cos(a)*(r+w),Math.sin(a)*(r+w),0),1f,.94f,.78f);} ps.m_85849_(); }
        // Adds an ember double pyramid with tips at ±0.32 over corners of radius 0.22; repeating
        // the last vertex makes each quad a triangle, and pulse swings between 0.68 and 1.0, the
        // lower half dimmed to 82%.
        if(deepest){ var glow=b.m_6299_(RenderType.m_110458_(new ResourceLocation("belnerix","textures/block/identity/talos_fortress_core_ember.png"))); float pulse=.84f+.16f*(float)Math.sin(time*.09); for(int i=0;i<4;i++){double a=i*Math.PI/2,c=(i+1)*Math.PI/2;Vec3 p1=new Vec3(Math.cos(a)*.22,0,Math.sin(a)*.22),p2=new Vec3(Math.cos(c)*.22,0,Math.sin(c)*.22);quad(glow,ps,new Vec3(0,.32,0),p1,p2,p2,1,pulse,pulse);quad(glow,ps,new Vec3(0,-.32,0),p2,p1,p1,1,pulse*.82f,pulse*.82f);} }
        ps.m_85849_();
    }
    /**
     * Gives corners UVs (0,0) to (0,1) in order, full brightness 240<<16|240, and one face normal
     * from (b−a)×(c−a), so winding order sets which way the face points.
     */
    private static void quad(VertexConsumer out,PoseStack ps,Vec3 a,Vec3 b,Vec3 c,Vec3 d,float r,float g,float bl){Vec3 n=b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();Vec3[]v={a,b,c,d};float[][]u={{0,0},{1,0},{1,1},{0,1}};for(int i=0;i<4;i++)out.m_252986_(ps.m_85850_().m_252922_(),(float)v[i].f_82479_,(float)v[i].f_82480_,(float)v[i].f_82481_).m_85950_(r,g,bl,1).m_7421_(u[i][0],u[i][1]).m_86008_(OverlayTexture.f_118083_).m_85969_(240<<16|240).m_252939_(ps.m_85850_().m_252943_(),(float)n.f_82479_,(float)n.f_82480_,(float)n.f_82481_).m_5752_();}
    @Override public boolean m_5932_(FortressCoreBE e){return true;}
    @Override public int m_142163_(){return 112;}
    /**
     * Binds this renderer to the core block entity type on the client's mod bus.
     */
    @Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration{@SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e){e.registerBlockEntityRenderer(FortressModule.CORE_BE.get(),FortressClient::new);}}
    /**
     * left counts the remaining shake in partial ticks; sin(left*2.2) oscillates while
     * min(1,left/10) fades it over the last 10 ticks, peaking at 0.35 pitch and 0.21 roll.
     */
    @Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT)
    public static final class Presentation {@SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles e){var mc=Minecraft.m_91087_();if(mc.f_91073_==null)return;double left=shakeUntil-mc.f_91073_.m_46467_()-e.getPartialTick();if(left>0){float wave=(float)(Math.sin(left*2.2)*Math.min(1,left/10)*.35);e.setPitch(e.getPitch()+wave);e.setRoll(e.getRoll()+wave*.6f);}}@SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){completed=0;shakeUntil=0;}}
}
