/*
 * Keeps the one rift state last received and draws it each frame. receive accepts a state only for
 * the current dimension. tick drops the state once its age plus the elapsed world ticks reaches
 * its life, or when the level object changes. render works in two stages: AFTER_PARTICLES copies
 * the view and projection matrices, and AFTER_LEVEL runs only if that copy happened since the
 * previous AFTER_LEVEL. It then interpolates the age with the partial tick, culls, and draws
 * refraction, body, shards, then energy debris and arcs, ending each buffer in turn.
 * RiftRefraction.finish runs even if drawing throws.
 */
package dev.belnerix.rift.client;

import dev.belnerix.rift.RiftNetwork;
import dev.belnerix.rift.RiftShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT)
public final class RiftClient {
	private static RiftNetwork.State state;
	/**
	 * The level's m_46467_ value when the state arrived. Current age is state.age() plus the ticks
	 * since then, so age 10 received at 500 reads 15 at 505.
	 */
	private static long received;
	/**
	 * Compared by identity, so any level swap clears the rift.
	 */
	private static Object world;
	private static final Matrix4f WORLD_VIEW=new Matrix4f(),WORLD_PROJECTION=new Matrix4f();
	/**
	 * Reset by every AFTER_LEVEL pass, so matrices from an earlier frame are not reused.
	 */
	private static boolean worldFrameReady;
	/**
	 * receivedPackets counts every receive call, rejected ones included; frames counts only
	 * completed draws.
	 */
	public static long frames,receivedPackets;
	public static int lastVertices,lastDebris;
	public static float lastAge;
	public static RiftNetwork.State state(){return state;}
	/**
	 * A life of zero or less means removal. A state for another dimension, or one arriving with no
	 * level loaded, also clears instead of being kept.
	 */
	public static void receive(RiftNetwork.State next){Minecraft mc=Minecraft.m_91087_();receivedPackets++;if(next.life()<=0){clear();return;}if(mc.f_91073_==null||!mc.f_91073_.m_46472_().m_135782_().equals(next.dimension())){clear();return;}state=next;world=mc.f_91073_;received=mc.f_91073_.m_46467_();}
	public static void clear(){state=null;world=null;worldFrameReady=false;lastVertices=0;lastDebris=0;RiftRefraction.clear();}
	@SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){clear();}
	/**
	 * Example: a state with age 0 and life 100 received at tick 1000 is cleared at the end of tick
	 * 1100.
	 */
	@SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){if(event.phase!=TickEvent.Phase.END)return;Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_!=world){clear();return;}if(state!=null&&(state.age()+mc.f_91073_.m_46467_()-received)>=state.life())clear();}
	// Matrices are captured after particles; the rift itself is drawn after the level.
	@SubscribeEvent public static void render(RenderLevelStageEvent event){Minecraft mc=Minecraft.m_91087_();if(event.getStage()==RenderLevelStageEvent.Stage.AFTER_PARTICLES){worldFrameReady=false;if(state!=null&&mc.f_91073_==world){WORLD_VIEW.set(event.getPoseStack().m_85850_().m_252922_());WORLD_PROJECTION.set(event.getProjectionMatrix());worldFrameReady=true;RiftRefraction.beforeComposition();}return;}if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL)return;boolean ready=worldFrameReady;worldFrameReady=false;if(!ready||state==null||mc.f_91073_!=world)return;RiftNetwork.State s=state;float age=(float)(s.age()+(mc.f_91073_.m_46467_()-received))+event.getPartialTick();lastAge=age;lastVertices=0;Vec3 camera=event.getCamera().m_90583_();double distance=s.center().m_82557_(camera);if(age>=s.life()||distance>9216.0||!event.getFrustum().m_113029_(AABB.m_165882_(s.center(),s.width()*1.3,s.height()*3.0f,s.width()*1.3)))return;float quiet=RiftShape.envelope(age,s.life()),closing=Math.max(0,Math.min(1,(age-(s.life()-16))/16f));if(quiet<=0||!RiftMaterial.prepare(age*.05f,closing,s.seed()))return;try{MultiBufferSource.BufferSource buffers=mc.m_91269_().m_110104_();RiftMesh.outline(age*.05f,s.seed());if(RiftRefraction.capture(WORLD_VIEW,WORLD_PROJECTION,s,camera,age)){RiftRefraction.draw(buffers.m_6299_(RiftMaterial.REFRACTION),WORLD_VIEW,s,camera,age);buffers.m_109912_(RiftMaterial.REFRACTION);}RiftMesh.draw(buffers.m_6299_(RiftMaterial.BODY),WORLD_VIEW,s,camera,age);buffers.m_109912_(RiftMaterial.BODY);RiftLines.vertices=0;RiftDebris.draw(buffers.m_6299_(RiftMaterial.SHARDS),WORLD_VIEW,s,camera,age,false);buffers.m_109912_(RiftMaterial.SHARDS);RiftDebris.draw(buffers.m_6299_(RiftMaterial.ENERGY),WORLD_VIEW,s,camera,age,true);lastDebris=RiftDebris.active;RiftArcs.draw(buffers.m_6299_(RiftMaterial.ENERGY),WORLD_VIEW,s,camera,age);buffers.m_109912_(RiftMaterial.ENERGY);lastVertices=RiftMesh.vertices+RiftLines.vertices;frames++;}finally{RiftRefraction.finish();}}
}
