/*
 * Manages the client-side lyre visual effects, built on Photon FX runtimes. The FX definition is
 * read from a resource once and cached. Each network cue becomes a Run. The Run strips its
 * emitters of their own emission and feeds them Note particles, which are repositioned every frame
 * from elapsed time. tick() prunes stale runs. ghost() draws an extra textured quad for ritual
 * runs. All of this works through the static runs list and definition, plus the public counters.
 */
package dev.belnerix.orpheus;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrpheusPhoton {
	/**
	 * Null until a load succeeds and again after clear() or a failed load, so the next start()
	 * retries reading the resource.
	 */
	private static FX definition;
	/**
	 * Every removal path calls Run.close() before dropping an entry, so no FX runtime is left
	 * undestroyed.
	 */
	private static final List<Run> runs = new ArrayList<>();
	/**
	 * created counts successful starts, closed counts distinct closes, failures counts load or
	 * runtime exceptions, and peak is the highest list size seen.
	 */
	public static long created;
	public static long closed;
	public static int failures;
	public static int peak;

	public static int active() { return runs.size(); }
	/**
	 * Returns 0 when no client level is loaded; otherwise the level's time plus a per-frame
	 * fraction, which gives Note.pose() and ghost() smooth per-frame values.
	 */
	private static double clock() {
		var mc = Minecraft.m_91087_();
		return mc.f_91073_ == null ? 0.0 : (double) mc.f_91073_.m_46467_() + mc.m_91296_();
	}

	/**
	 * definition is assigned before deserializing, so the catch resets it to null rather than
	 * caching a half-built FX; a null return makes start() give up.
	 */
	private static FX load() {
		if (definition != null) return definition;
		try {
			try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("belnerix", "fx/orpheus/lyre_resonance.fx"))) {
				definition = new FX(); definition.setFxLocation(new ResourceLocation("belnerix", "orpheus/lyre_resonance"));
				definition.deserializeNBT(NbtIo.m_128939_(in).m_128469_("fx"));
				LoggerFactory.getLogger("OrpheusPhoton").info("ORPHEUS_PHOTON_LOADED native_objects={}", definition.getMainFX().objects().size());
				return definition;
			}
		} catch (Exception ex) { failures++; definition = null; LoggerFactory.getLogger("OrpheusPhoton").error("Native lyre FX unavailable", ex); return null; }
	}
	/**
	 * A bridge_light cue first closes any bridge_light run whose distance measure to the cue
	 * position is under .1. With value <= 0 it only switches that light off; for example, value 0
	 * at the same spot removes the old run and creates nothing.
	 */
	public static void start(OrpheusNetwork.Cue cue) {
		var world = Minecraft.m_91087_().f_91073_; if (world == null || load() == null) return;
		if (cue.kind().equals("bridge_light")) {
			runs.removeIf(existing -> {
				if (!existing.kind.equals(cue.kind()) || existing.point.m_82557_(cue.position()) >= .1) return false;
				existing.close();
				return true;
			});
			if (cue.value() <= 0) return;
		}
		// Caps live runs at 24; further cues are dropped silently.
		if (runs.size() >= 24) return;
		try { var run = new Run(world, cue); runs.add(run); run.runtime.emmit(run); created++; peak = Math.max(peak, runs.size()); }
		catch (Exception ex) { failures++; LoggerFactory.getLogger("OrpheusPhoton").error("FX runtime failed", ex); }
	}
	/**
	 * Closes runs when the client level has changed, when clock() has reached the run's end time,
	 * when there is no player, or when the player's distance measure from the run exceeds 4096.
	 */
	public static void tick() {
		var mc = Minecraft.m_91087_();
		runs.removeIf(run -> {
			if (run.world != mc.f_91073_ || clock() >= run.until || mc.f_91074_ == null || run.point.m_82557_(mc.f_91074_.m_20182_()) > 4096) {
				run.close(); return true;
			}
			return false;
		});
	}
	/**
	 * Despite its name, this closes every run except requiem runs.
	 */
	public static void clearRitual() { runs.removeIf(run -> { if (run.kind.equals("requiem")) return false; run.close(); return true; }); }
	/**
	 * Also drops the cached definition, so the next start() reloads it from the resource.
	 */
	public static void clear() { for (var run : runs) run.close(); runs.clear(); definition = null; }

	@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Models {
		@SubscribeEvent
		public static void register(ModelEvent.RegisterAdditional event) {
			for (var name : new String[]{"thread", "mote", "arc"})
				event.register(new ResourceLocation("belnerix", "effect/orpheus/" + name));
		}
	}
	/**
	 * Binds one FX runtime to one cue. The runtime calls back into this effect every tick and
	 * every frame for each of its objects.
	 */
	private static final class Run implements IEffect {
		final ClientLevel world; final Vec3 point; final String kind; final double born = clock(), until; final FXRuntime runtime; final List<Note> particles = new ArrayList<>(); boolean dead; final float value;
		Run(ClientLevel level, OrpheusNetwork.Cue cue) {
			// born is set by its field initializer before this body runs, so until = born +
			// duration uses the creation time.
			world = level; point = cue.position(); kind = cue.kind(); value = cue.value(); until = born + cue.duration(); runtime = definition.createRuntime(true); runtime.root.updatePos(point.m_252839_());
			for (var object : runtime.objects.values()) if (object instanceof ParticleEmitter emitter) {
				// Zero emission rate and cleared bursts mean the emitters spawn nothing on their
				// own, only the Notes added below. Duration gets a 5-tick margin past the cue so
				// the emitters outlive the fade-out.
				emitter.config.setParallelUpdate(false); emitter.config.setParallelRendering(false); emitter.config.emission.setEmissionRate(NumberFunction.constant(0));
				emitter.config.emission.getBursts().clear(); emitter.config.setDuration(cue.duration() + 5); emitter.config.setLooping(false); emitter.m_107257_(cue.duration() + 5);
			}
			// ritual gets 7 notes from the "string" object, requiem 2 from "ring", and every other
			// kind 4 from "mote". If that object is not a ParticleEmitter, the run has no notes.
			var count = kind.equals("ritual") ? 7 : kind.equals("requiem") ? 2 : 4;
			var part = kind.equals("ritual") ? "string" : kind.equals("requiem") ? "ring" : "mote";
			for (int k = 0; k < count; k++) if (runtime.findObject(part) instanceof ParticleEmitter emitter) particles.add(new Note(emitter, this, k));
		}
		public Level getLevel() { return world; }
		/**
		 * After close(), every object asks to be removed. Before that, the added flag makes sure
		 * each note is emitted into its emitter exactly once.
		 */
		public void updateFXObjectTick(IFXObject object) {
			if (dead) { object.remove(true); return; }
			if (object instanceof ParticleEmitter emitter) for (var particle : particles) if (particle.getEmitter() == emitter && !particle.added) { particle.added = true; emitter.emitParticle(particle); }
		}
		public void updateFXObjectFrame(IFXObject object, float partial) { for (var particle : particles) if (!particle.isRemoved() && particle.getEmitter() == object) particle.pose(); }
		/**
		 * The dead flag makes close() idempotent, so closed counts each run once even when tick(),
		 * start() and clear() all reach it.
		 */
		void close() { if(dead)return; dead=true; closed++; for(var particle:particles)particle.setRemoved(true); runtime.destroy(true); }
	}
	/**
	 * A particle whose position, size and colour come only from the run's elapsed time and its
	 * index, set by pose().
	 */
	private static final class Note extends TileParticle {
		final Run run; final int index; boolean added;
		/**
		 * Lifetime is the truncated run length plus 5; pose() runs at once so the first frame
		 * already has valid values.
		 */
		Note(ParticleEmitter emitter, Run owner, int i) { super(emitter, emitter.config, RandomSource.m_216327_()); run=owner; index=i; setLifetime((int)(owner.until-owner.born)+5); pose(); }
		void pose(){
			// fade ramps in over 4 time units and out over the last 8. For example, with total 40,
			// t=2 gives 0.5 and t=36 gives 0.5. After the end it goes negative, and the alpha
			// clamp below catches it.
			double t=Math.max(0,clock()-run.born), total=run.until-run.born; float fade=(float)Math.min(1,Math.min(t/4,(total-t)/8)); float x=0,y=0,z=0,sx=1,sy=1,sz=1;
			// ritual: note k appears after 4k and fades in over 4. It sits on a line offset by
			// local, rotated by slot*90°. Index 0 with value 0 gives local -.19 and slot 2 (180°),
			// so x=.19, z=.059. requiem: horizontal size grows from .3 to 18.3 over 30 units after
			// 4k while alpha drops to 0. Other kinds: four motes at quarter turns, radius .3, with
			// alpha scaled by .18+.10*value.
			if(run.kind.equals("ritual")){double delay=index*4.0; fade*=t<delay?0:(float)Math.min(1,(t-delay)/4.0); double local=(4.96+index*1.013333)/16.0-.5,fixed=-.059; int slot=((int)run.value+2)%4; double angle=Math.toRadians(slot*90); x=(float)(local*Math.cos(angle)-fixed*Math.sin(angle)); z=(float)(local*Math.sin(angle)+fixed*Math.cos(angle)); y=.055f; sx=sz=.32f; sy=.57f;}
			else if(run.kind.equals("requiem")){float progress=(float)Math.max(0,Math.min(1,(t-index*4.0)/30.0)); sx=sz=.3f+progress*18f; sy=1f; y=.04f+index*.03f; fade*=t<index*4?0:(1-progress)*.42f;} else {double angle=index*Math.PI/2.0; x=(float)Math.cos(angle)*.3f; z=(float)Math.sin(angle)*.3f; y=.015f; fade*=(.18f+.10f*run.value); sx=sz=.65f; sy=.12f;}
			setLocalPos(x,y,z,true); sizeXo=sizeX=sx; sizeYo=sizeY=sy; sizeZo=sizeZ=sz;
			// bridge_light is tinted warm; every other kind is near white.
			r=ro=run.kind.equals("bridge_light")?.55f:.86f; g=go=run.kind.equals("bridge_light")?.34f:.89f; b=bo=run.kind.equals("bridge_light")?.18f:.93f; a=ao=Math.max(0,fade);
		}
	}
	/**
	 * At the AFTER_PARTICLES stage, draws one camera-facing lyre-textured quad, .64 above each
	 * live ritual run, scaled to .4. Alpha is .44, ramping in over 14 and out over the last 8, so
	 * t=7 gives .22. Depth writes and culling are turned off only for the draw, and the pose is
	 * pushed and popped per run.
	 */
	@SubscribeEvent public static void ghost(RenderLevelStageEvent event) {
		if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return; Minecraft.m_91087_();
		for(var run:runs)if(!run.kind.equals("ritual")||run.dead)continue; else{
			double t=clock()-run.born;float fade=(float)(.44*Math.min(1,t/14)*Math.min(1,(run.until-clock())/8));if(fade<=0)continue;
			var pose=event.getPoseStack();pose.m_85836_();var cam=event.getCamera().m_90583_();var pos=run.point.m_82546_(cam);pose.m_85837_(pos.f_82479_,pos.f_82480_+.64,pos.f_82481_);pose.m_252781_(event.getCamera().m_253121_());pose.m_85841_(.4f,.4f,.4f);
			RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();RenderSystem.depthMask(false);RenderSystem.disableCull();RenderSystem.setShader(GameRenderer::m_172820_);RenderSystem.setShaderTexture(0,new ResourceLocation("belnerix","textures/item/orpheus_lyre.png"));var tess=Tesselator.m_85913_();var buffer=tess.m_85915_();buffer.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85819_);var mat=pose.m_85850_().m_252922_();buffer.m_252986_(mat,-.5f,-.5f,0).m_7421_(0,1).m_85950_(1,1,1,fade).m_5752_();buffer.m_252986_(mat,.5f,-.5f,0).m_7421_(1,1).m_85950_(1,1,1,fade).m_5752_();buffer.m_252986_(mat,.5f,.5f,0).m_7421_(1,0).m_85950_(1,1,1,fade).m_5752_();buffer.m_252986_(mat,-.5f,.5f,0).m_7421_(0,0).m_85950_(1,1,1,fade).m_5752_();BufferUploader.m_231202_(buffer.m_231175_());RenderSystem.depthMask(true);RenderSystem.enableCull();RenderSystem.disableBlend();pose.m_85849_();}
	}
	private OrpheusPhoton(){}
}
