/*
 * Plays the client-side particle effects for the twins and draws a screen-edge flash when a combo
 * hit lands on the local player. Runs start from three sources: network cues, nearby phased
 * entities found each client tick, and corpses that are about to return. All of them share one
 * keyed map of active runs, capped at 32. Each client tick adds missing runs and removes stale
 * ones, and each render frame re-poses the runs. A change of level or a resource reload clears
 * everything, including the cached effect definition.
 */
package dev.belnerix.twins;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import dev.belnerix.alo.AloEntity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TwinsPhoton {
    /**
     * Keys are "cue:<entity>:<kind>", "phase:<entity>" or "return:<entity>", so starting a run
     * with a key that is already in use replaces the older run.
     */
    private static final Map<String, Run> RUNS = new LinkedHashMap<>();
    /**
     * Holds the UUIDs of corpses whose return effect has already started, so each corpse starts it
     * only once; each tick it is cut back to the corpses still present.
     */
    private static final Set<UUID> returns = new HashSet<>();
    private static FX definition; private static ClientLevel world;
    /**
     * Measured on the same tick clock as clock(). The overlay shows while the clock is below this
     * value.
     */
    private static double comboFlashUntil;
    /**
     * Diagnostic counters: runs created and closed, pose passes, load or start failures, and the
     * largest number of runs active at once.
     */
    public static long created, closed, samples; public static int failures, peak; public static int active(){return RUNS.size();}

    /**
     * Returns ticks with a fractional part, made of game time plus the partial tick. With no level
     * it returns 0.
     */
    private static double clock(){var mc=Minecraft.m_91087_(); return mc.f_91073_==null?0:(double) mc.f_91073_.m_46467_()+mc.m_91296_();}
    /**
     * When the client level changes, including to or from null, all runs from the old level are
     * closed before the new level is stored.
     */
    private static void context(){var l=Minecraft.m_91087_().f_91073_; if(world!=l){clear(); world=l;}}
    /**
     * Caches the parsed definition. On failure the cache stays null, so every later start() tries
     * the load again and counts another failure.
     */
    private static FX load(){ if(definition!=null)return definition; try(var in=Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("belnerix","fx/twins/bloodbond.fx"))){definition=new FX(); definition.setFxLocation(new ResourceLocation("belnerix","twins/bloodbond")); definition.deserializeNBT(NbtIo.m_128939_(in).m_128469_("fx"));return definition;}catch(Exception x){failures++;definition=null;LoggerFactory.getLogger("TwinsPhoton").error("Native twins FX unavailable",x);return null;}}
    /**
     * Cues for any other dimension are dropped. A kind-6 cue whose entity is the local player sets
     * a 10-tick overlay flash.
     */
    public static void cue(TwinsNetwork.Cue q){context(); if(world==null||!world.m_46472_().m_135782_().equals(q.dimension()))return; if(q.kind()==6&&Minecraft.m_91087_().f_91074_!=null&&Minecraft.m_91087_().f_91074_.m_19879_()==q.entity())comboFlashUntil=TwinsPhoton.clock()+10; start("cue:"+q.entity()+":"+q.kind(),q.entity(),q.kind(),q.duration(),q.position());}
    /**
     * The old run under this key is closed even when the new one cannot start because there is no
     * level, the cap of 32 runs is reached or the definition is missing.
     */
    private static void start(String key,int entity,int kind,int duration,Vec3 point){ var old=RUNS.remove(key); if(old!=null)old.close(); if(world==null||RUNS.size()>=32||load()==null)return; try{var run=new Run(entity,kind,duration,point); RUNS.put(key,run); run.runtime.emmit(run); TwinsPhotonCompat.prepare(run.runtime); created++; peak=Math.max(peak,RUNS.size());}catch(Exception x){failures++;LoggerFactory.getLogger("TwinsPhoton").error("Twins FX runtime failed",x);} }

    /**
     * Phase runs last about 2,000,000 ticks and end only through the removal checks below. Those
     * checks remove a run when its level changed, its time is up, its phase entity was not seen
     * this tick, it is more than 64 blocks from the camera, or its entity id no longer resolves.
     * Entity scans use a squared distance of 2304, which is 48 blocks. A return run starts once
     * the corpse's returnAt is 0 to 40 ticks ahead.
     */
    @SubscribeEvent public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent event){ if(event.phase!=net.minecraftforge.event.TickEvent.Phase.END)return; context(); if(world==null||Minecraft.m_91087_().m_91104_())return; Vec3 camera=Minecraft.m_91087_().f_91063_.m_109153_().m_90583_(); var phases=new HashSet<String>(); var bodies=new HashSet<UUID>(); for(Entity x:world.m_104735_()){ if(x instanceof AloEntity a&&a.m_6084_()&&!a.m_20145_()&&a.visualPhase()>0&&a.m_20238_(camera)<2304){String key="phase:"+a.m_19879_();phases.add(key);var old=RUNS.get(key);int kind=a.visualPhase()==1?3:4;if(old==null||old.kind!=kind)start(key,a.m_19879_(),kind,2_000_000,a.m_20182_());} else if(x instanceof TwinsCorpse c){bodies.add(c.m_20148_());if(c.returnAt()>=world.m_46467_()&&c.returnAt()-world.m_46467_()<=40&&c.m_20238_(camera)<2304&&returns.add(c.m_20148_()))start("return:"+c.m_19879_(),c.m_19879_(),5,40,c.m_20182_());}} returns.retainAll(bodies); RUNS.entrySet().removeIf(e->{var r=e.getValue(); boolean remove=r.level!=world||clock()>=r.until||(e.getKey().startsWith("phase:")&&!phases.contains(e.getKey()))||r.point.m_82557_(camera)>4096||world.m_6815_(r.entity)==null; if(remove)r.close(); return remove;}); }
    /**
     * Runs at the start of each render tick so particles follow entities between client ticks.
     * While the game is paused nothing is posed.
     */
    @SubscribeEvent public static void frame(net.minecraftforge.event.TickEvent.RenderTickEvent event){ if(event.phase==net.minecraftforge.event.TickEvent.Phase.START&&!Minecraft.m_91087_().m_91104_())for(var r:RUNS.values())r.pose(); }
    /**
     * Dropping the definition makes the next start() read the effect file again, which is why the
     * resource reload listener calls this.
     */
    public static void clear(){RUNS.values().forEach(Run::close);RUNS.clear();returns.clear();definition=null;comboFlashUntil=0;}

    @SubscribeEvent public static void overlay(RenderGuiEvent.Post event){
        var mc=Minecraft.m_91087_(); if(world==null||world!=mc.f_91073_||mc.f_91074_==null||mc.f_91066_.f_92062_)return;
        double remaining=comboFlashUntil-clock(); if(remaining<=0)return;
        // The border thickness is height/18, held between 8 and 24. For example, a height of 360
        // gives 20.
        int width=mc.m_91268_().m_85445_(), height=mc.m_91268_().m_85446_(), edge=Math.max(8,Math.min(24,height/18));
        // The alpha is 105 until the last 7 ticks, then falls linearly. With 3.5 ticks remaining
        // it is (int)(105*0.5) = 52.
        int alpha=(int)(105*Math.min(1.0,remaining/7.0)), color=(alpha<<24)|0xff6a28;
        var gui=event.getGuiGraphics();
        // The top and bottom bars span the full width. The side bars fill only the space between
        // them, so the corners are not drawn twice.
        gui.m_280509_(0,0,width,edge,color); gui.m_280509_(0,height-edge,width,height,color);
        gui.m_280509_(0,edge,edge,height-edge,color); gui.m_280509_(width-edge,edge,width,height-edge,color);
        gui.m_280653_(mc.f_91062_,net.minecraft.network.chat.Component.m_237115_("message.belnerix.twins.combo_hit"),width/2,height/2+32,0xffffaa);
    }

    /**
     * One effect instance. It owns its own FX runtime and the hand-driven particles placed into
     * that runtime's emitters.
     */
    private static final class Run implements IEffect {
        /**
         * The level is captured at construction, so the tick pass can spot runs that belong to a
         * level the client has left.
         */
        final ClientLevel level=TwinsPhoton.world; final int entity,kind; final double born,until; final FXRuntime runtime; final java.util.List<Piece> pieces=new java.util.ArrayList<>(); Vec3 point; boolean dead;
        /**
         * Emitters are switched to non-looping with no emission rate and no bursts, so the only
         * particles they hold are the Pieces added here. The number of Pieces depends on kind: 1
         * gives 2, 2 gives 5, 3 gives 12, 4 gives 10, and any other kind gives 14. For kinds 3 and
         * up, the first two Pieces use the "arc" object.
         */
        Run(int entity,int kind,int duration,Vec3 point){this.entity=entity;this.kind=kind;this.point=point;this.born=TwinsPhoton.clock();this.until=born+duration;this.runtime=definition.createRuntime(true);runtime.root.updatePos(point.m_252839_());for(IFXObject o:runtime.objects.values())if(o instanceof ParticleEmitter e){e.config.setParallelUpdate(false);e.config.setParallelRendering(false);e.config.emission.setEmissionRate(NumberFunction.constant(0));e.config.emission.getBursts().clear();e.config.setDuration(duration+5);e.config.setLooping(false);e.m_107257_(duration+5);}int count=kind==1?2:kind==2?5:kind==3?12:kind==4?10:14;for(int k=0;k<count;k++){String part=(k<2&&kind>=3)?"arc":"mote";if(runtime.findObject(part) instanceof ParticleEmitter e)pieces.add(new Piece(e,this,k,part));}}
        @Override public Level getLevel(){return level;}
        /**
         * The run follows its entity's interpolated position while that entity resolves. Otherwise
         * it stays at its last point.
         */
        void pose(){Entity x=level.m_6815_(entity);if(x!=null){point=x.m_20318_(Minecraft.m_91087_().m_91296_());runtime.root.updatePos(point.m_252839_());}for(Piece p:pieces)p.pose();samples++;}
        /**
         * Each Piece is emitted into its emitter only once, on the first tick that emitter is
         * updated. After close(), every object that is ticked is removed.
         */
        @Override public void updateFXObjectTick(IFXObject object){ if(dead){object.remove(true);return;} if(object instanceof ParticleEmitter emitter)for(Piece p:pieces)if(!p.added&&p.getEmitter()==emitter){p.added=true;emitter.emitParticle(p);} }
        @Override public void updateFXObjectFrame(IFXObject object,float partial){for(Piece p:pieces)if(p.getEmitter()==object)p.pose();}
        /**
         * Repeated calls do nothing, so closed is counted only once per run.
         */
        void close(){if(dead)return;dead=true;closed++;for(Piece p:pieces)p.setRemoved(true);runtime.destroy(true);}
    }

    /**
     * The lifetime of duration+5 matches the emitter duration set in Run.
     */
    private static final class Piece extends TileParticle { final Run run; final int index; final String part; boolean added; Piece(ParticleEmitter emitter,Run run,int index,String part){super(emitter,emitter.config,net.minecraft.util.RandomSource.m_216327_());this.run=run;this.index=index;this.part=part;setLifetime((int)(run.until-run.born)+5);pose();}
        /**
         * Steps of 2.39996 radians per index spread the pieces around a circle. The phase repeats
         * every 40 ticks, offset by 5 ticks per index. The alpha fades in over 3 ticks and out
         * over the last 5. Example, kind 3, mote, index 2, t=10: phase = (20%40)/40 = 0.5, y =
         * 0.5+0.5*2.5 = 1.75, alpha = 1*sin(0.5π)*0.68 = 0.68. Arc pieces stay at the centre and
         * only rotate.
         */
        void pose(){ if(run.dead){setRemoved(true);return;} double t=TwinsPhoton.clock()-run.born;double phase=((t+index*5)%40)/40.0;double theta=index*2.39996+t*.018;float alpha=(float)Math.min(1.0,Math.min(t/3.0,(run.until-TwinsPhoton.clock())/5.0));float scale=1.0f;double radius=.6,x=0,y=0,z=0; if(run.kind==1){radius=.50;y=.15+index*.12;scale=1.2f;alpha*=.6;}else if(run.kind==2){radius=.25+t*.045;y=.50+index*.18;scale=1.9f;alpha*=.85;}else if(run.kind==6){radius=.55+t*.10;y=part.equals("arc")?1.10:.55+(index%5)*.24;scale=part.equals("arc")?2.6f:2.3f;alpha*=.95;theta=index*2.39996+t*.09;} else {radius=run.kind==5?.85:.66;y=part.equals("arc")?.12+index*.03:.50+phase*2.5;scale=run.kind==3?1.4f:1.1f;alpha*=(float)(part.equals("arc")?.48:Math.sin(phase*Math.PI)*.68);} x=Math.cos(theta)*radius;z=Math.sin(theta)*radius; if(part.equals("arc")){rotationY=rotationYo=(float)(theta+index*Math.PI);z=x=0;} setLocalPos((float)x,(float)y,(float)z,true);sizeXo=sizeX=scale;sizeYo=sizeY=scale;sizeZo=sizeZ=scale;r=ro=run.kind==6?1f:.86f;g=go=run.kind==6?.72f:run.kind==2?.45f:.26f;b=bo=run.kind==6?.18f:.12f;a=ao=Math.max(0,alpha);} }

    /**
     * Registers the "mote" and "arc" models. It also clears all runs on a resource reload, so the
     * definition is read again afterwards.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration { @SubscribeEvent public static void models(net.minecraftforge.client.event.ModelEvent.RegisterAdditional event){for(var n:new String[]{"mote","arc"})event.register(new ResourceLocation("belnerix","effect/twins/"+n));} @SubscribeEvent public static void reload(net.minecraftforge.client.event.RegisterClientReloadListenersEvent event){event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)r->TwinsPhoton.clear());} }
}
