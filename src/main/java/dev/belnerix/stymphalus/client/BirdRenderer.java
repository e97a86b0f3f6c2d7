/*
 * Draws Stymphalian birds from one glTF asset that is loaded asynchronously and shared, while each
 * bird gets its own View holding an animation instance and a HydraStream state. Views are stored
 * in a static map keyed by the entity and created on a bird's first render. They are closed when a
 * client tick finds the bird removed or in another level, or when a resource reload calls clear().
 * A generation counter makes a load that finishes after clear() discard its result. Static
 * counters record render calls and the nanoseconds spent in them.
 */
package dev.belnerix.stymphalus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.belnerix.hydra.HydraStream;
import dev.belnerix.stymphalus.BirdState;
import dev.belnerix.stymphalus.StymphalianBird;
import dev.belnerix.stymphalus.StymphalusModule;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

public final class BirdRenderer extends EntityRenderer<StymphalianBird> {
    public static final ResourceLocation MODEL = new ResourceLocation("belnerix", "models/entity/stymphalus/stymphalian_bird.glb");
    /**
     * asset stays null until loading succeeds. requested limits each generation to one load
     * attempt. VIEWS is touched only from render and client-tick code.
     */
    private static GltfAsset asset; private static boolean requested; private static int generation; private static final Map<StymphalianBird, View> VIEWS = new HashMap<>();
    /**
     * pose() restarts the clip only when the clip name or start tick changes, so ordinary frames
     * just seek. Time is (m_46467_() minus start plus partial tick) divided by 20, and is clamped
     * at 0 when the start lies ahead. Example: start 100, m_46467_ 140, pt 0.5 gives 40.5/20 =
     * 2.025. IDLE and FAST add floorMod(hash, 317)/100, a per-bird 0 to 3.16 offset. Enraged FAST
     * or APPROACH multiplies by 1.18, so 2.025 becomes 2.3895.
     */
    public static final class View implements AutoCloseable { final GltfInstance instance; final HydraStream.State stream; String clip=""; long start=Long.MIN_VALUE; View(GltfAsset asset){instance=new GltfInstance(asset);stream=new HydraStream.State(instance);} @Override public void close(){stream.close();instance.close();} void pose(StymphalianBird b,float pt){String want=b.animation().clip(b.enraged()); if(!clip.equals(want)||start!=b.animationStart()){clip=want;start=b.animationStart();PlaybackOptions base=b.animation().loop?PlaybackOptions.loop():PlaybackOptions.once();instance.animations().play(want,new PlaybackOptions(1F,base.loopMode(),.08D,0D));} double t=Math.max(0D,(b.m_9236_().m_46467_()-start)+(double)pt)/20D; if(b.animation()==BirdState.IDLE||b.animation()==BirdState.FAST)t+=(Math.floorMod(b.m_20148_().hashCode(),317))/100D; if(b.enraged()&&(b.animation()==BirdState.FAST||b.animation()==BirdState.APPROACH))t*=1.18D; instance.animations().seek(t);} }
    /**
     * Public diagnostics: failure holds the last load error text and is reset to empty by clear().
     */
    public static String failure = ""; public static long renders; public static long renderNanos;
    public BirdRenderer(EntityRendererProvider.Context c){super(c);f_114477_=.48F;}
    /**
     * The reload listener calls clear(), so the model is fetched again after a resource reload.
     */
    public static final class Registration { @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers e){e.registerEntityRenderer(StymphalusModule.BIRD.get(),BirdRenderer::new);LogUtils.getLogger().info("STYMPHALUS_REGISTER_RENDERER {} identity={}",StymphalusModule.BIRD.get(),System.identityHashCode(StymphalusModule.BIRD.get()));} @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e){e.registerReloadListener((ResourceManagerReloadListener)r->clear());} }
    /**
     * Views are closed before the map is emptied. Incrementing generation makes any load still in
     * flight drop its result.
     */
    public static void clear(){VIEWS.values().forEach(View::close);VIEWS.clear();asset=null;requested=false;generation++;failure="";}
    @SubscribeEvent
    public static void cleanup(TickEvent.ClientTickEvent event) { if(event.phase==TickEvent.Phase.END) VIEWS.entrySet().removeIf(entry -> { boolean remove=entry.getKey().m_213877_()||entry.getKey().m_9236_()!=Minecraft.m_91087_().f_91073_; if(remove)entry.getValue().close(); return remove; }); }
    /**
     * Starts the load if needed and may return null until it completes.
     */
    public static GltfAsset sharedAsset() { request(); return asset; }
    /**
     * The callback moves onto the client thread through execute(), so asset and failure change on
     * the render thread. After a failure requested stays true, so no retry happens until clear().
     */
    private static void request(){if(requested)return;requested=true;int expected=generation;ClientGltfApi.models().load(MODEL).whenComplete((loaded,error)->Minecraft.m_91087_().execute(()->{ if(expected!=generation)return; if(error!=null){failure=error.toString();LogUtils.getLogger().error("STYMPHALUS_ASSET_FAILURE",error);}else{asset=loaded;LogUtils.getLogger().info("STYMPHALUS_ASSET_READY nodes={} meshes={}",loaded.nodes().size(),loaded.meshes().size());}}));}
    /**
     * Nothing is drawn while the asset is missing or when m_20145_() is true. Push and pop sit in
     * try/finally so an exception cannot unbalance the pose stack, and timing is counted either
     * way. DIVE uses the bird's dive yaw and pitch instead of interpolated rotation. ENRAGED
     * replaces light with 15728880 and HURT swaps the overlay. The launch flash is drawn after the
     * pop, so it ignores the body rotation.
     */
    @Override public void m_7392_(StymphalianBird b,float y,float pt,PoseStack p,MultiBufferSource r,int light){request();if(asset==null||b.m_20145_())return;long start=System.nanoTime();View v=VIEWS.computeIfAbsent(b,bird->new View(asset)); p.m_85836_(); try{v.pose(b,pt); float flightYaw=b.animation()==BirdState.DIVE?b.diveYaw():Mth.m_14189_(pt,b.f_19859_,b.m_146908_()),pitch=b.animation()==BirdState.DIVE?b.divePitch():Mth.m_14179_(pt,b.f_19860_,b.m_146909_()); p.m_252781_(Axis.f_252436_.m_252977_(-flightYaw));p.m_252781_(Axis.f_252529_.m_252977_(pitch)); HydraStream.render(v.stream,p,r,b.animation()==BirdState.ENRAGED?15728880:light,b.animation()==BirdState.HURT?OverlayTexture.m_118090_(0F,true):OverlayTexture.f_118083_);}finally{p.m_85849_();renders++;renderNanos+=System.nanoTime()-start;} CopperFeatherRenderer.launchFlash(b,pt,p,r); super.m_7392_(b,y,pt,p,r,light);}
    @Override public ResourceLocation m_5478_(StymphalianBird bird) { return MODEL; }
}
