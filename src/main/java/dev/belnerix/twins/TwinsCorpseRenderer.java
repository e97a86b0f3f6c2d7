/*
 * Draws each TwinsCorpse with the shared glTF asset from AloRenderer and keeps one View per entity
 * in a static map. The render method derives a 0–1 rising progress from the entity's returnAt tick
 * and passes it to View.update. The method then uses the lift computed there to rest the tilted,
 * 2.05-scaled model on the ground. Views are closed when the asset changes, at client tick end for
 * stale entities, and on client resource reload.
 */
package dev.belnerix.twins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.alo.AloProbeMaterials;
import dev.belnerix.alo.AloRenderer;
import dev.belnerix.twins.render.TwinsStream;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.SyncedGltfAnimations;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfMesh;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitiveAccess;
import org.lytharalab.gfbs.gltf.api.model.GltfSkin;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TwinsCorpseRenderer extends EntityRenderer<TwinsCorpse> {
    /**
     * Entries are added only in m_7392_ and removed in m_7392_, clear and cleanup; each removal
     * closes the View.
     */
    private static final Map<TwinsCorpse, View> VIEWS = new HashMap<>();
    public static long created, closed;
    public static int active() { return VIEWS.size(); }

    static final class View implements AutoCloseable {
        final GltfInstance instance; double lastTime; boolean rising; long boundTick = Long.MIN_VALUE; double lift; boolean staticPrepared;
        /**
         * The entity's clip is started once at its stored time, applied with update(0) and paused,
         * so the pose holds still until rising begins.
         */
        View(TwinsCorpse c, GltfAsset a) { instance = new GltfInstance(a); AloProbeMaterials.apply(instance, c.isAde() ? 1 : 0); instance.animations().play(c.clip(), new PlaybackOptions(1F, LoopMode.ONCE, 0, c.time())); instance.update(0); instance.animations().pause(); lastTime = SyncedGltfAnimations.logicalSeconds(); created++; }
        void update(TwinsCorpse c, double progress) {
            // While still lying with a prepared pose, skip the work but refresh lastTime, so the
            // first rising frame does not see a large elapsed gap.
            if (progress == 0 && staticPrepared && !rising) { lastTime = SyncedGltfAnimations.logicalSeconds(); return; }
            double now = SyncedGltfAnimations.logicalSeconds();
            // The first positive progress switches to the looping Alo_Guard_Hold clip once; rising
            // is never set back to false.
            if (progress > 0 && !rising) { rising = true; instance.animations().play("Alo_Guard_Hold", new PlaybackOptions(1F, LoopMode.LOOP, .65D, 0D)); }
            // Elapsed time is clamped to 0–0.1 s, so a long gap between frames cannot jump the
            // animation far ahead.
            if (rising) instance.update(Math.min(.1D, Math.max(0D, now - lastTime)));
            lastTime = now;
            // The animation timeline owns Y; pin node 27's X and Z to the model origin.
            float[] hip = instance.animations().pose().node(27).translation();
            instance.nodes().node(27).translation(0F, hip[1], 0F);
            long tick = c.m_9236_().m_46467_();
            // Lift is recomputed at most once per game tick, and only while rising or on the first
            // call. The angle is π/2 at progress 0 and 0 at progress 1, matching the 90·(1−g)
            // degree Z tilt in m_7392_.
            if (tick != boundTick && (rising || boundTick == Long.MIN_VALUE)) { boundTick = tick; lift = ground(instance, (1D - progress) * Math.PI / 2D); }
            staticPrepared = true;
        }
        @Override public void close() { TwinsStream.release(instance); instance.close(); closed++; }
    }
    /**
     * Returns how far to raise the model so its lowest vertex, after tilting by angle about Z and
     * scaling by 2.05, sits 0.015 above the origin.
     */
    private static double ground(GltfInstance instance, double angle) {
        GltfAsset a = instance.asset(); ModelPose pose = instance.animations().pose(); float[] world = instance.nodes().computeWorldMatrices(pose);
        double min = Double.POSITIVE_INFINITY, sin = Math.sin(angle), cos = Math.cos(angle); Vector3f v = new Vector3f(), outv = new Vector3f();
        // Skinned nodes get their joint palette unpacked into one matrix per 16 floats.
        for (int n = 0; n < a.nodes().size(); n++) { GltfNode nd = a.nodes().get(n); if (nd.meshes().length == 0) continue; Matrix4f m = new Matrix4f().set(world, n * 16); float[] pal = nd.skin() >= 0 ? instance.nodes().computeSkinPaletteView(a.skins().get(nd.skin()), n, pose, instance.animations().poseRevision()) : null; Matrix4f[] joints = null; if (pal != null) { joints = new Matrix4f[pal.length / 16]; for (int i = 0; i < joints.length; i++) joints[i] = new Matrix4f().set(pal, i * 16); }
            // When the joint and weight arrays cover a vertex, it is blended from up to four
            // joints by weight, skipping zero weights. It is then moved by the node's world
            // matrix, and sin·x+cos·y is its height after the Z rotation.
            for (int mi : nd.meshes()) for (GltfPrimitive p : a.meshes().get(mi).primitives()) { float[] p0 = GltfPrimitiveAccess.positions(p); float[] w = GltfPrimitiveAccess.weights(p); int[] j = GltfPrimitiveAccess.joints(p); for (int i=0,k=0;i<p.vertexCount();i++,k+=3){ v.set(p0[k], p0[k+1], p0[k+2]); if(joints!=null&&j.length>=(i*4+4)&&w.length>=(i*4+4)){float x=0,y=0,z=0;for(int b=0;b<4;b++){float bw=w[i*4+b];if(bw!=0){joints[j[i*4+b]].transformPosition(v,outv);x+=outv.x*bw;y+=outv.y*bw;z+=outv.z*bw;}}v.set(x,y,z);}m.transformPosition(v); double ground=(sin*v.x+cos*v.y)*2.05F; min=Math.min(min,ground);} } }
        // Example: a lowest height of −0.4 gives a lift of 0.415. A model with no mesh vertices
        // leaves min infinite and returns 0.
        return Double.isFinite(min)?Math.max(0,-min)+.015D:0;
    }
    public TwinsCorpseRenderer(EntityRendererProvider.Context c){super(c);f_114477_=0.7F;}
    /**
     * The View is rebuilt when the shared asset object has changed. A negative returnAt keeps
     * progress at 0. Otherwise progress runs from 0 at 20 ticks before returnAt to 1 at returnAt,
     * so 10 ticks before gives 0.5. Smoothstep then maps 0.25 to 0.15625. The lift is applied
     * before the Z tilt, so it stays vertical.
     */
    @Override public void m_7392_(TwinsCorpse c,float y,float p,PoseStack s,MultiBufferSource b,int l){GltfAsset a=AloRenderer.sharedAsset();if(a==null)return;View v=VIEWS.get(c);if(v!=null&&v.instance.asset()!=a){v.close();VIEWS.remove(c);v=null;}if(v==null){v=new View(c,a);VIEWS.put(c,v);}double g=c.returnAt()<0?0:Math.max(0,Math.min(1,((double) c.m_9236_().m_46467_()+p-c.returnAt()+20)/20));g=g*g*(3-2*g);v.update(c,g);s.m_85836_();s.m_252781_(Axis.f_252436_.m_252977_(-c.m_146908_()));s.m_85837_(0,v.lift,0);s.m_252781_(Axis.f_252403_.m_252977_((float)(90*(1-g))));s.m_85841_(2.05F,2.05F,2.05F);TwinsStream.render(v.instance,s,b,l,OverlayTexture.f_118083_);s.m_85849_();}
    @Override public ResourceLocation m_5478_(TwinsCorpse c){return AloRenderer.MODEL;}
    public static void clear(){VIEWS.values().forEach(View::close);VIEWS.clear();}
    /**
     * At tick end, drops and closes views whose entity reports m_213877_() or whose m_9236_() is
     * no longer the client's current level.
     */
    @SubscribeEvent public static void cleanup(TickEvent.ClientTickEvent e){if(e.phase==TickEvent.Phase.END)VIEWS.entrySet().removeIf(x->{boolean r=x.getKey().m_213877_()||x.getKey().m_9236_()!=Minecraft.m_91087_().f_91073_;if(r)x.getValue().close();return r;});}
    /**
     * The reload listener calls clear, closing every View; the next frame rebuilds views from
     * whatever sharedAsset then returns.
     */
    @Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)public static final class Registration{@SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers e){e.registerEntityRenderer(TwinsModule.CORPSE.get(),TwinsCorpseRenderer::new);}@SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e){e.registerReloadListener((ResourceManagerReloadListener)r->clear());}}
}
