/*
 * Spawns short-lived Photon particle bursts along an arrow's path and at its impact, driven by
 * burst and by a per-tick call to tick. FX definitions are loaded once per key and cached, and
 * failed keys are remembered until reload. Each key has one pooled Run whose emitters have their
 * own emission switched off, so the only particles are those burst queues through add, which the
 * runtime drains in its tick callback. Particles animate themselves from a shared clock, and a
 * global cap of 96 particles spans all runs.
 */
package dev.belnerix.client.vfx.artemis;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.effects.WeaponVfxConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Cached Photon FX bursts for arrow flight and terminal impact. */
public final class BowPhoton {
    private static final Map<String, FX> definitions = new HashMap<>();
    private static final Set<String> failed = new HashSet<>();
    private static final List<Run> runs = new ArrayList<>();
    private static final Map<String, Run> pools = new HashMap<>();
    public static int started, failures, peak;
    /**
     * Adds the partial frame time to the tick clock so ages advance smoothly between ticks; every
     * lifetime and idle limit below is measured on this clock.
     */
    private static double now() { return WeaponVfxManager.tickClock() + Minecraft.m_91087_().m_91296_(); }
    private static boolean enabled() { return WeaponVfxConfig.PHOTON_ENABLED.get() && WeaponVfxManager.quality() > .4f; }
    /**
     * A key that failed once returns null until reload. A null from the loader stores no entry in
     * definitions, so the failed set is what stops repeated reads and log errors. Files need
     * _version 1 beside an fx compound.
     */
    private static FX load(String key) { if (failed.contains(key)) return null; return definitions.computeIfAbsent(key, k -> { try (InputStream in=Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("belnerix","fx/artemis/"+k+".fx"))) { CompoundTag tag=NbtIo.m_128939_(in); if(tag.m_128451_("_version")!=1) throw new IOException("FX version"); FX fx=new FX(); fx.setFxLocation(new ResourceLocation("belnerix","artemis/"+k)); fx.deserializeNBT(tag.m_128469_("fx")); return fx; } catch(Exception e){ failures++; failed.add(k); LoggerFactory.getLogger("ArtemisPhoton").error("Cannot load Artemis FX {}",k,e); return null; } }); }
    /**
     * Refuses when disabled, with no level, beyond 32 blocks from the camera (squared 1024) or at
     * 96 particles. A pooled run is replaced if it is closed, belongs to another level, or its
     * origin is over 64 blocks (squared 4096) away, since particle positions are stored relative
     * to that origin.
     */
    private static Run create(String key, Vec3 at) { if (!enabled() || Minecraft.m_91087_().f_91073_==null || at.m_82557_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) > 1024 || particles() >= 96) return null; Run run=pools.get(key); if (run!=null && (run.level != Minecraft.m_91087_().f_91073_ || run.origin.m_82557_(at)>4096 || run.closed)) { run.close(); runs.remove(run); pools.remove(key); run=null; } if(run==null){ FX e=load(key); if(e==null) return null; run=new Run(e,at); runs.add(run); pools.put(key,run); run.runtime.emmit(run); started++; } run.lastUsed=now(); return run; }
    /**
     * Rotates +Z onto the direction; a near-zero direction falls back to +Z, giving no rotation.
     */
    private static Quaternionf orientation(Vec3 d){ return new Quaternionf().rotationTo(new Vector3f(0,0,1), d.m_82556_()<1e-6 ? new Vector3f(0,0,1) : d.m_82541_().m_252839_()); }
    private static Vec3 rotate(Quaternionf q, Vec3 v){ Vector3f p=q.transform(v.m_252839_()); return new Vec3(p.x,p.y,p.z); }
    /**
     * Style 4 gives tier 2 and power 1, style 3 tier 1 and .65, style 2 .52, anything else .32; a
     * block hit halves power. Trail pieces sit on a 2.399 rad spiral, and the rotated offset
     * becomes their drift velocity: backward on a hit, forward in flight. Example: a style 4
     * entity hit at quality .8 gives a flash, two rings and seven pieces, with indices 0, 3 and 6
     * as shards.
     */
    public static boolean burst(Vec3 point, Vec3 direction, int style, boolean hit, boolean entity){ Run r=create("moon",point); if(r==null) return false; Quaternionf q=orientation(direction); boolean f=style==4,c=style==3; int tier=f?2:c?1:0; float power=f?1:c?.65f:style==2?.52f:.32f; if(hit && !entity) power*=.5f; r.add("flash",0,point,Vec3.f_82478_,hit?2.8f:2.1f,(hit?.75f:.32f)*power,q,tier,false); if(f&&hit&&entity){ r.add("ring",0,point,Vec3.f_82478_,6f,1.2f,q,tier,false); r.add("ring",1,point,Vec3.f_82478_,7f,1.55f,q,tier,false); } else if(f&&!hit) r.add("ring",2,point,Vec3.f_82478_,2.5f,.23f,q,tier,false); int n=WeaponVfxManager.quality()<.7 ? 2 : f?7:c?4:3; if(hit&&!entity) n=Math.min(2,n); for(int i=0;i<n;i++){ double a=i*2.399; Vec3 local=new Vec3(Math.cos(a),Math.sin(a),hit?-.55:1.3).m_82490_(.09*power); r.add(hit&&i%3==0?"shard":"flow",i,point,rotate(q,local),hit?4+i%3:2.5f,.065f*power,q,tier,false); } return true; }
    /**
     * Drops a run whose level changed, that has gone unused for 9 units, that has been empty and
     * unused for 1 unit, or when effects are disabled.
     */
    public static void tick(){ double n=now(); ClientLevel level=Minecraft.m_91087_().f_91073_; runs.removeIf(r->{ if(r.level!=level || n-r.lastUsed>9 || (r.particles.isEmpty()&&n-r.lastUsed>1) || !enabled()){ r.close(); pools.values().removeIf(v->v==r); return true;} return false; }); peak=Math.max(peak,particles()); }
    /**
     * reload also forgets definitions and failed keys, so FX files are read again on next use.
     */
    public static int particles(){ int n=0; for(Run r:runs) n+=r.particles.size(); return n; } public static int active(){ return runs.size(); } public static void clear(){ for(Run r:runs) r.close(); runs.clear(); pools.clear(); } public static void reload(){ clear(); definitions.clear(); failed.clear(); }
    /**
     * Serves as the IEffect for one runtime. The constructor sets every emitter to loop with zero
     * emission and no bursts, capped at 64 particles, so it emits only what add queues.
     */
    private static final class Run implements IEffect { final ClientLevel level=Minecraft.m_91087_().f_91073_; final FXRuntime runtime; final Vec3 origin; double lastUsed=now(); volatile boolean closed; final List<Particle> particles=new CopyOnWriteArrayList<>(); final Map<ParticleEmitter, ConcurrentLinkedQueue<Particle>> pending=new ConcurrentHashMap<>(); Run(FX fx, Vec3 point){ origin=point; runtime=fx.createRuntime(true); runtime.root.updatePos(point.m_252839_()); for(IFXObject o:runtime.objects.values()) if(o instanceof ParticleEmitter e){ e.config.setDuration(200); e.config.setLooping(true); e.config.setMaxParticles(64); e.config.emission.setEmissionRate(NumberFunction.constant(0)); e.config.emission.getBursts().clear(); } } public Level getLevel(){ return level; }
        /**
         * Silently skipped when closed, at 96 particles, or when the part is not an emitter in the
         * FX.
         */
        void add(String part, int index, Vec3 position, Vec3 velocity, float life, float size, Quaternionf orientation, int tier, boolean absolute){ if(closed||particles.size()>=96||BowPhoton.particles()>=96)return; if(runtime.findObject(part) instanceof ParticleEmitter e){ Particle p=new Particle(e,this,part,index,position.m_82546_(origin),velocity,life,size,orientation,tier,absolute); particles.add(p); pending.computeIfAbsent(e,k->new ConcurrentLinkedQueue<>()).add(p); }}
        /**
         * Drains the emitter's queue into it, then prunes that emitter's removed particles so the
         * caps free up again.
         */
        public void updateFXObjectTick(IFXObject o){ if(closed){retire(o);return;} if(o instanceof ParticleEmitter e){ ConcurrentLinkedQueue<Particle> q=pending.get(e); if(q!=null){Particle p; while((p=q.poll())!=null)e.emitParticle(p);} } particles.removeIf(p->p.getEmitter()==o&&p.isRemoved()); } public void updateFXObjectFrame(IFXObject o,float t){ if(closed) retire(o); }
        /**
         * close only flags the run and empties its lists; the emitters are removed on their next
         * runtime callback through retire.
         */
        void retire(IFXObject o){ if(o instanceof ParticleEmitter e){ ConcurrentLinkedQueue<Particle> q=pending.remove(e); if(q!=null)q.clear(); e.waitToAdded.clear(); } o.remove(true); } void close(){ closed=true; pending.clear(); particles.clear(); }
    }
    /**
     * Poses itself on every render from the shared clock. Age starts at first render, so alpha
     * stays 0 until drawn; fade f falls linearly to 0 over life and removes the particle. Rings
     * grow toward 1.13 of base, with index 1 starting .75 later; flashes swell from .6 to 1.1;
     * flows stretch .22 by 3.6; shards tumble. Example: a flash with life 2.8 at age 1.4 has f .5,
     * size .85 of base and alpha .225.
     */
    private static final class Particle extends TileParticle { final Run run; final String part; final int index; final Vec3 start; final Vec3 velocity; final float life; final float base; double born=-1; final Quaternionf orientation; final int tier; final boolean absolute; Particle(ParticleEmitter e,Run r,String p,int i,Vec3 s,Vec3 v,float l,float size,Quaternionf q,int tier,boolean absolute){ super(e,e.config,RandomSource.m_216335_(i*31L+tier)); run=r; part=p; index=i; start=s; velocity=v; life=l; base=size; orientation=new Quaternionf(q); this.tier=tier; this.absolute=absolute; setLifetime((int)Math.ceil(l)+5); pose(); } @Override public void render(VertexConsumer c,Camera cam,float pt){ if(born<0)born=now(); pose(); super.render(c,cam,pt); } void pose(){ float t=born<0?0:(float)(now()-born), f=Math.max(0,1-t/life); if(f<=0){setRemoved(true);return;} float sx=base,sy=base,sz=base,alpha=f*f*(.6f+.16f*tier); Vec3 local=start.m_82549_(velocity.m_82490_(t)); Quaternionf q=new Quaternionf(orientation); if(part.equals("ring")){ float delay=index==1?.75f:0, age=Math.max(0,t-delay); sx=sy=base*(.18f+.95f*(1-(float)Math.exp(-age*.8))); sz=1; alpha=t<delay?0:(float)Math.pow(f,1.5)*(index==1?.4f:.75f); local=start.m_82549_(rotate(orientation,new Vec3(0,0,-.02-index*.025))); } else if(part.equals("flash")){ sx=sy=base*(.6f+.5f*(1-f)); sz=1; alpha=f*f*.9f; } else if(part.equals("flow")){ sx=base*.22f; sy=base*3.6f; sz=1; q.rotateZ(index*2.399f); } else q.rotateXYZ(index+t*.25f,index*.7f+t*.35f,t*.2f); Vector3f pos=local.m_252839_(); setLocalPos(pos.x,pos.y,pos.z,true); Vector3f angles=q.getEulerAnglesXYZ(new Vector3f()); sizeXo=sx;sizeX=sx;sizeYo=sy;sizeY=sy;sizeZo=sz;sizeZ=sz;rotationX=rotationXo=angles.x;rotationY=rotationYo=angles.y;rotationZ=rotationZo=angles.z;bo=b=go=g=ro=r=1;a=ao=born<0?0:alpha; } }
    private BowPhoton(){}
}
