/*
 * Receives spring packets on the client, keeps short-lived lists of nearby springs and timed
 * effects, and draws them. Network messages go to receive(). A kind 3 message queues a reading
 * receipt, kind 0 replaces the active spring list, and kinds 1 and 2 append an effect. The client
 * tick advances a shared clock, expires stale entries, and opens the pending reading screen when
 * allowed. World rendering, offerings and the GUI overlay read the same static lists, computing
 * age as clock plus partial tick minus the effect's start.
 */
package dev.belnerix.castalia;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.castalia.knowledge.KnowledgeClient;
import dev.belnerix.client.FxGeometry;
import dev.belnerix.client.FxRenderTypes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client presentation of the Spring: ring illumination, motes, offerings, and the reading. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class CastalianSpringClient {
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Registration is deferred through enqueueWork so it runs on the main client thread
            // rather than during parallel setup.
            event.enqueueWork(() -> CastalianSpringNetwork.client(CastalianSpringClient::receive));
        }
    }

    /**
     * q is filled by spring() from the packet's rotation value masked to 0..3.
     */
    private record Spring(BlockPos anchor, int q) {}
    /**
     * kind is the packet kind (1 or 2) and start is the clock tick at arrival; every animation age
     * is measured from start.
     */
    private record Effect(Spring spring, int kind, long start) {}

    /**
     * Springs from the latest kind-0 packet, capped at 32 and cleared if no refresh arrives within
     * 140 ticks.
     */
    private static final List<Spring> active = new ArrayList<>();
    /**
     * Running effects, oldest first; receive evicts index 0 at 32 entries and tick drops any older
     * than 110 ticks.
     */
    private static final List<Effect> effects = new ArrayList<>();
    /**
     * Tokens of readings already opened, kept in insertion order so the oldest can be evicted once
     * there are more than 64.
     */
    private static final Set<UUID> seen = new LinkedHashSet<>();
    /**
     * Only one receipt waits at a time; a receipt with a different token replaces it.
     */
    private static CompoundTag pending;
    private static long openAt;
    /**
     * Counts client ticks; all timers and animation ages are measured in it.
     */
    private static long clock;
    private static long lastActive;
    /**
     * Last seen level, compared by identity to detect a world change.
     */
    private static Object world;

    private static Minecraft mc() { return Minecraft.m_91087_(); }
    private static Spring spring(CompoundTag n) { return new Spring(BlockPos.m_122022_(n.m_128454_("anchor")), n.m_128451_("rotation") & 3); }

    private static void receive(CastalianSpringNetwork.Message packet) {
        // Messages claimed by KnowledgeClient stop here; the rest need both a player and a level.
        if (KnowledgeClient.receive(packet)) return;
        Minecraft mc = mc();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        CompoundTag n = packet.data();
        if (packet.kind() == 3) {
            // Receipts addressed to another owner, or lacking owner or token, are ignored.
            if (!n.m_128403_("owner") || !n.m_128342_("owner").equals(mc.f_91074_.m_20148_()) || !n.m_128403_("token")) return;
            UUID token = n.m_128342_("token");
            // An already opened reading is acknowledged again without reopening the screen.
            if (seen.contains(token)) { CastalianSpringNetwork.acknowledge(token); return; }
            // A resend of the receipt already pending keeps its original openAt.
            if (pending != null && pending.m_128342_("token").equals(token)) return;
            pending = n.m_6426_();
            // Resumed readings open after 2 ticks, fresh ones after 60; at clock 1000 a fresh
            // receipt opens at tick 1060.
            openAt = clock + (n.m_128471_("resume") ? 2L : 60L);
            return;
        }
        // Kinds 0 to 2 apply only when the packet's dimension string matches the current level's
        // dimension id.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(n.m_128461_("dimension"))) return;
        if (packet.kind() == 0) {
            // The list is replaced wholesale, and entries past 32 are dropped.
            active.clear(); for (Tag t: n.m_128437_("springs", 10)) if (active.size()<32) active.add(spring((CompoundTag)t));
            // Restarts the 140-tick staleness timer checked in tick.
            lastActive = clock;
        } else if (packet.kind()==1 || packet.kind()==2) {
            // Evicting before adding keeps the list at no more than 32 effects.
            if (effects.size()>=32) effects.remove(0); effects.add(new Effect(spring(n), packet.kind(), clock));
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances the clock, so it moves once per client tick.
        if (event.phase!=TickEvent.Phase.END) return; clock++; Minecraft mc=mc();
        // A different level object clears springs and effects, and a null level also drops the
        // pending receipt and seen tokens.
        if (world!=mc.f_91073_) { world=mc.f_91073_; active.clear(); effects.clear(); if (mc.f_91073_==null){pending=null;seen.clear();} }
        // 110 ticks is the last age any consumer uses: the overlay fades out by then.
        effects.removeIf(f-> clock-f.start>110);
        if (clock-lastActive>140) active.clear();
        // The screen opens only when due, when no other screen is open, and when the player exists
        // and passes m_6084_.
        if (pending!=null && clock>=openAt && mc.f_91080_==null && mc.f_91074_!=null && mc.f_91074_.m_6084_()) {
            // pending is cleared before the screen opens, so a later tick cannot open it twice.
            CompoundTag receipt=pending; pending=null; mc.m_91152_(new CastalianSpringProgressScreen(receipt.m_128469_("snapshot")));
            UUID token=receipt.m_128342_("token");
            seen.add(token); if (seen.size()>64) seen.remove(seen.iterator().next()); CastalianSpringNetwork.acknowledge(token);
        }
    }

    private static void line(VertexConsumer out, Matrix4f pose, Vec3 from, Vec3 to, Vec3 camera, double width, int rgb, float alpha) {
        // Both ends are shifted by the camera position, so geometry is drawn relative to the
        // viewer.
        FxGeometry.line(out, pose, from.m_82546_(camera), to.m_82546_(camera), Vec3.f_82478_, width, rgb, alpha);
    }
    private static void ring(VertexConsumer out, Matrix4f pose, Vec3 c, Vec3 camera, double r, double zscale, int rgb, float a, double w) {
        // 64 steps of pi/32 make a full turn, tracing an ellipse with radius r on x and r*zscale
        // on z that ends where it began.
        Vec3 last=c.m_82520_(r,0,0); for(int i=1;i<=64;i++){double h=i*Math.PI/32;Vec3 next=c.m_82520_(Math.cos(h)*r,0,Math.sin(h)*r*zscale);line(out,pose,last,next,camera,w,rgb,a);last=next;}
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage draws, and only while a level is loaded.
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES || mc().f_91073_==null) return;
        PoseStack pose=event.getPoseStack(); Matrix4f mat=pose.m_85850_().m_252922_(); Vec3 camera=event.getCamera().m_90583_();
        // Adding the partial tick lets animations move smoothly between ticks.
        MultiBufferSource.BufferSource buffers=mc().m_91269_().m_110104_(); VertexConsumer out=buffers.m_6299_(FxRenderTypes.GLOW); double t=clock+event.getPartialTick();
        // Each active spring within 48 blocks (squared-distance test) gets a faint ring whose
        // radius breathes between 0.84 and 0.96.
        for(Spring spring:active){Vec3 c=CastalianSpringDetector.center(spring.anchor,spring.q);if(camera.m_82557_(c)>48*48)continue;ring(out,mat,c,camera,.90+.06*Math.sin(t*.02),1.45,0xFFE8AD,.035f,.016);}
        // fade stays 1 until age 54 and reaches 0 at 70; at age 62 it is (70-62)/16 = 0.5.
        for(Effect effect:effects){double age=t-effect.start;Vec3 c=CastalianSpringDetector.center(effect.spring.anchor,effect.spring.q);if(camera.m_82557_(c)>56*56)continue;boolean full=effect.kind==1;float fade=(float)Math.max(0,Math.min(1,(70-age)/16));
            if(age<70){
            // Three ripples start 6 ticks apart and grow over 34 ticks to radius 1.37, while alpha
            // drops as phase grows.
            for(int r=0;r<3;r++){double phase=Math.min(1,Math.max(0,(age-r*6)/34)); ring(out,mat,c.m_82520_(0,.02+r*.025,0),camera,.12+phase*1.25,1.45,r==1?0xFFFBE7:0xEDD49A,(float)(.50*(1-phase)*fade),.025);}
            // Each mote's h cycles 0..1 with a per-index offset, and its alpha peaks at mid-height
            // through sin(h*pi). Kind 1 draws 22 motes rising up to 2.1, kind 2 draws 12 rising up
            // to 1.0.
            int count=full?22:12; for(int i=0;i<count;i++){double h=(age*.017+i*.618)%1;double a=i*2.399+age*.006;double rr=.2+(i%5)*.21;Vec3 p=c.m_82520_(Math.cos(a)*rr,.05+h*(full?2.1:1.0),Math.sin(a)*rr*1.45);float al=(float)(Math.sin(h*Math.PI)*.70*fade);Vec3 right=new Vec3(new Vector3f(1,0,0).rotate(event.getCamera().m_253121_()));Vec3 up=new Vec3(new Vector3f(0,1,0).rotate(event.getCamera().m_253121_()));FxGeometry.star(out,mat,p.m_82546_(camera),right,up,.025+(i%3)*.012,i%3==0?0xDDEBFF:0xFFF0C5,al);}
            // For kind 1 between ages 18 and 62, a 3.5-block beam rises from the point world()
            // maps from offset (3,3,5), brightening and dimming by sin over 44 ticks.
            if(full&&age>18&&age<62){Vec3 shrine=Vec3.m_82512_(CastalianSpringDefinition.get().world(effect.spring.anchor,effect.spring.q,new BlockPos(3,3,5))).m_82520_(0,.15,0); float p=(float)Math.sin(Math.min(1,(age-18)/44)*Math.PI); line(out,mat,shrine,shrine.m_82520_(0,3.5,0),camera,.65,0xFFE7AA,p*.13f); line(out,mat,shrine,shrine.m_82520_(0,3.5,0),camera,.09,0xFFFCEB,p*.62f);}
            // From age 49, kind 1 adds a shockwave whose radius grows from 0.15 to 3.15 over 21
            // ticks as alpha falls linearly.
            if(full&&age>=49){double w=(age-49)/21;ring(out,mat,c.m_82520_(0,.1,0),camera,.15+w*3,1.10,0xFFF7D7,(float)((1-w)*.75),.06);ring(out,mat,c.m_82520_(0,.1,0),camera,.15+w*3,1.10,0xEDD6A0,(float)((1-w)*.15),.28);}
            }
        }
        // The glow batch is flushed before offerings, which use other render types from the same
        // buffer source.
        buffers.m_109912_(FxRenderTypes.GLOW);
        for(Effect effect:effects) if(effect.kind==2){double age=t-effect.start;if(age<60)offering(pose,buffers,event.getCamera(),effect,age);}
    }

    private static void offering(PoseStack pose, MultiBufferSource.BufferSource buffers, Camera camera, Effect effect, double age) {
        Vec3 c=CastalianSpringDetector.center(effect.spring.anchor,effect.spring.q);if(camera.m_90583_().m_82557_(c)>56*56)return;
        // For 30 ticks an item rises 0.025 per tick and turns by age*5, shrinking over its last 8
        // ticks; push and pop keep the transform local.
        if(age<30){pose.m_85836_();Vec3 p=c.m_82520_(0,.18+age*.025,0).m_82546_(camera.m_90583_());pose.m_85837_(p.f_82479_,p.f_82480_,p.f_82481_);pose.m_252781_(Axis.f_252436_.m_252977_((float)age*5f));float s=(float)(.50*Math.min(1,(30-age)/8));pose.m_85841_(s,s,s);mc().m_91291_().m_269128_(new ItemStack(Items.f_42616_),ItemDisplayContext.GROUND,0xF000F0,OverlayTexture.f_118083_,pose,buffers,mc().f_91073_,0);pose.m_85849_();buffers.m_109911_();}
        // From age 20 a camera-facing paper quad widens to half-width 0.5 over 20 ticks and rises
        // 0.7 over 30, with v = 1 at its lower edge.
        if(age>=20){double open=Math.min(1,(age-20)/20);Vec3 centre=c.m_82520_(0,.45+Math.min(1,(age-20)/30)*.70,0).m_82546_(camera.m_90583_());Vec3 right=new Vec3(new Vector3f(1,0,0).rotate(camera.m_253121_())).m_82490_(.50*open);Vec3 up=new Vec3(new Vector3f(0,1,0).rotate(camera.m_253121_())).m_82490_(.64);VertexConsumer out=buffers.m_6299_(RenderType.m_110473_(CastalianSpringProgressScreen.PAPER));Matrix4f mat=pose.m_85850_().m_252922_();paperVertex(out,mat,centre.m_82546_(right).m_82546_(up),0,1);paperVertex(out,mat,centre.m_82549_(right).m_82546_(up),1,1);paperVertex(out,mat,centre.m_82549_(right).m_82549_(up),1,0);paperVertex(out,mat,centre.m_82546_(right).m_82549_(up),0,0);buffers.m_109912_(RenderType.m_110473_(CastalianSpringProgressScreen.PAPER));}
    }
    /**
     * Every paper vertex is white at alpha 235, with an upward normal.
     */
    private static void paperVertex(VertexConsumer out,Matrix4f m,Vec3 p,float u,float v){out.m_252986_(m,(float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_6122_(255,255,255,235).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_5601_(0,1,0).m_5752_();}

    @SubscribeEvent public static void overlay(RenderGuiEvent.Post event) {
        // Skipped whenever a screen is open or f_92062_ is set.
        if(mc().f_91080_!=null||mc().f_91066_.f_92062_)return; double t=clock+event.getPartialTick();
        // Only the first kind-1 effect aged 48 to 110 shows text: alpha rises over 10 ticks and
        // falls over 22. At age 100 that is min(5.2, 0.45, 1) = 0.45, so the alpha byte is 115.
        for(Effect e:effects){if(e.kind!=1)continue;double a=t-e.start;if(a<48||a>110)continue;float alpha=(float)Math.min(Math.min((a-48)/10,(110-a)/22),1);if(alpha<=.02)return;GuiGraphics g=event.getGuiGraphics();int x=g.m_280182_()/2;int y=(int)(g.m_280206_()*.27);int base=((int)(alpha*255))<<24;g.m_280653_(mc().f_91062_,Component.m_237115_("gui.belnerix.castalia.title"),x,y,base|0xFFF0C5);g.m_280653_(mc().f_91062_,Component.m_237115_("gui.belnerix.castalia.subtitle"),x,y+17,base|0xE2D4B5);break;}
    }
    private CastalianSpringClient() {}
}
