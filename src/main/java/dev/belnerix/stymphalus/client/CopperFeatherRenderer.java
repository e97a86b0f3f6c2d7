/*
 * Draws both copper feather projectile types as glowing streaks that point along their velocity,
 * built from vertex ribbons. Once a shared glTF model is loaded, a spinning feather model is drawn
 * as well. The same file supplies the star flash that BirdRenderer shows where a bird last fired.
 * Model loading follows the bird renderer's pattern of requested flag, generation counter and
 * client-thread callback. warm() lets the load begin from a client tick once a level exists,
 * rather than at the first feather render.
 */
package dev.belnerix.stymphalus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.belnerix.stymphalus.StymphalianBird;
import dev.belnerix.stymphalus.StymphalusModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;

public final class CopperFeatherRenderer extends EntityRenderer<Projectile> {
    private static final ResourceLocation MODEL = new ResourceLocation("belnerix", "models/entity/stymphalus/copper_feather.glb");
    /**
     * One GltfInstance serves every feather, unlike the per-bird views, so all feathers share its
     * state.
     */
    private static GltfInstance instance; private static boolean requested; private static int generation;
    public static long renders; public static String failure = "";

    public CopperFeatherRenderer(EntityRendererProvider.Context c) { super(c); }

    /**
     * Closes the instance before dropping it. The generation bump makes an in-flight load discard
     * its result.
     */
    private static void clear() { if(instance!=null)instance.close(); instance=null; requested=false; generation++; failure=""; }
    /**
     * The instance is built on the client thread inside execute(). After a failure requested stays
     * true, so no reload is tried until clear().
     */
    private static void request(){ if(requested)return; requested=true; int expected=generation; ClientGltfApi.models().load(MODEL).whenComplete((loaded,error)->Minecraft.m_91087_().execute(()->{if(expected!=generation)return; if(error==null)instance=new GltfInstance(loaded); else{failure=error.toString();LogUtils.getLogger().error("STYMPHALUS_FEATHER_ASSET", error);}})); }
    public static void warm(TickEvent.ClientTickEvent e){ if(e.phase==TickEvent.Phase.END && Minecraft.m_91087_().f_91073_!=null) request(); }
    public static final class Registration { @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers e){ e.registerEntityRenderer(StymphalusModule.FEATHER.get(), CopperFeatherRenderer::new); e.registerEntityRenderer(StymphalusModule.HERMES_FEATHER.get(), CopperFeatherRenderer::new); } @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e){e.registerReloadListener((ResourceManagerReloadListener)r->clear());} }

    /**
     * Every vertex gets the fixed colour 248,206,115, and only alpha varies.
     */
    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p, int alpha) { out.m_252986_(matrix, (float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_6122_(248,206,115,alpha).m_5752_(); }
    /**
     * Emits one quad whose head edge spans head±across at the given alpha and whose tail is a
     * single point at alpha 0, so each ribbon narrows and fades. Example: head (0,0,0), across
     * (0.1,0,0) gives (0.1,0,0), (-0.1,0,0), tail, tail.
     */
    private static void ribbon(VertexConsumer out,Matrix4f m,Vec3 head,Vec3 tail,Vec3 across,int alpha){ vertex(out,m,head.m_82549_(across),alpha); vertex(out,m,head.m_82546_(across),alpha); vertex(out,m,tail,0); vertex(out,m,tail,0); }

    /** Short-lived star-shaped flash at the wing that fired the bird's last feather. */
    public static void launchFlash(StymphalianBird bird, float pt, PoseStack p, MultiBufferSource r) {
        // age is in ticks since the last shot, so the flash lasts 3 ticks; a negative age is
        // skipped.
        double age=(bird.m_9236_().m_46467_()+(double)pt)-bird.lastFeatherShot(); if(age<0||age>=3)return;
        // Offset sideways by featherShotSide() × 0.95 and raised 1.0, then turned by the bird's
        // yaw so it stays at the wing.
        Vec3 body=new Vec3(bird.featherShotSide()*.95D,1.00D,.02D).m_82524_((float)-Math.toRadians(bird.m_146908_()));
        // reach shrinks linearly to zero: age 0 gives 0.31 and age 1.5 gives 0.155.
        double reach=.31D*(1D-age/3D); var out=r.m_6299_(RenderType.m_110502_()); Matrix4f m=p.m_85850_().m_252922_();
        // One ribbon per axis makes a three-armed star. The vertical arm is widened along x and
        // the others along y, each at 20% of reach.
        for(Vec3 w:new Vec3[]{new Vec3(reach,0,0),new Vec3(0,reach,0),new Vec3(0,0,reach)}) ribbon(out,m,body.m_82549_(w),body.m_82546_(w),w.f_82480_!=0?new Vec3(reach*.2D,0,0):new Vec3(0,reach*.2D,0),220);
    }
    /**
     * renders counts calls before the speed check. Below a squared speed of 1e-5 nothing is drawn,
     * since the direction could not be normalized.
     */
    @Override public void m_7392_(Projectile f,float yaw,float pt,PoseStack p,MultiBufferSource r,int light){request();renders++;Vec3 v=f.m_20184_();if(v.m_82556_()<1e-5)return;
        // The cross with up collapses for near-vertical flight, so the x axis is used instead.
        // side is then scaled to 0.055 half-width.
        Vec3 dir=v.m_82541_(); Vec3 side=dir.m_82537_(new Vec3(0,1,0)); if(side.m_82556_()<.01)side=dir.m_82537_(new Vec3(1,0,0)); side=side.m_82541_().m_82490_(.055D);
        // The streak starts 0.2 behind the feather and ends at speed × 1.6, capped at 2.8. Speed 1
        // gives 1.6, and speed 2 gives 2.8 instead of 3.2.
        var out=r.m_6299_(RenderType.m_110502_()); Matrix4f m=p.m_85850_().m_252922_(); Vec3 tail=dir.m_82490_(-.2D),end=dir.m_82490_(-Math.min(2.8D,v.m_82553_()*1.6D));
        // The second ribbon is widened along dir × side, perpendicular to the first, so the streak
        // stays visible from any angle.
        ribbon(out,m,tail,end,side,165); ribbon(out,m,tail,end,dir.m_82537_(side),125); Vec3 tip=dir.m_82490_(.34D),fin=side.m_82541_().m_82490_(.11D),lift=dir.m_82537_(fin);
        // Two crossed fins at the tip, 0.34 ahead along the flight direction.
        ribbon(out,m,tip.m_82549_(fin),tip.m_82546_(fin),lift.m_82490_(.2D),155); ribbon(out,m,tip.m_82549_(lift),tip.m_82546_(lift),fin.m_82490_(.2D),155);
        // The model is skipped until loaded. Yaw is atan2(x, z) and pitch is -atan2(y,
        // m_165924_()). The roll is 28 + (f_19797_ + pt) × 42 degrees. Light is unpacked with
        // m_109883_ and m_109894_, its first part raised to at least 12, then repacked.
        if(instance==null)return; p.m_85836_(); try{p.m_252781_(Axis.f_252436_.m_252961_((float)Math.atan2(v.f_82479_,v.f_82481_)));p.m_252781_(Axis.f_252529_.m_252961_((float)-Math.atan2(v.f_82480_,v.m_165924_())));p.m_252781_(Axis.f_252403_.m_252977_(28F+(f.f_19797_+pt)*42F));int readableLight=LightTexture.m_109885_(Math.max(12,LightTexture.m_109883_(light)),LightTexture.m_109894_(light));GltfRenderer.render(instance,p,r,readableLight,OverlayTexture.f_118083_);}finally{p.m_85849_();}
    }
    @Override public ResourceLocation m_5478_(Projectile feather) { return MODEL; }
}
