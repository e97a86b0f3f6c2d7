/*
 * Plays ritual cues on the client. receive stores each incoming cue as a Run stamped with the
 * level's time, the END-phase client tick replays beams, halo, rings, guide and reveal by the
 * run's age, and revealProgress lets rendering ask how far a pedestal reveal has gone. Each effect
 * first goes through a lazily created PhotonVfxBackend when a baked effect fits the real geometry;
 * otherwise it falls back to vanilla dust particles. RUNS is shared static state holding at most
 * four runs, at most one per pedestal and level, and it is cleared when no level is loaded or
 * resources reload.
 */
package dev.belnerix.delphi;

import dev.belnerix.client.vfx.PhotonVfxBackend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Client-side ritual cue playback and reveal progress queries. */
@Mod.EventBusSubscriber(modid="belnerix", value=Dist.CLIENT)
public final class OracleRitualClient {
    /**
     * Reveal begins at age 68 and lasts 44, so progress reaches 1 at age 112; rewardPresentation
     * uses REVEAL_START as the moment for the aura and sound.
     */
    public static final int REVEAL_START = 68, REVEAL_DURATION = 44;
    public static final ResourceLocation CROWN_MODEL = new ResourceLocation("belnerix",
        "block/delphi/laurel_display");
    /**
     * Age is the level time minus start; a run whose level is no longer the client's current one
     * is dropped on the next tick.
     */
    private record Run(OracleRitualNetwork.Cue cue, ClientLevel level, long start) {}
    private static final List<Run> RUNS = new ArrayList<>(4);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.92F,0.76F,0.44F),0.65F);
    private static final DustParticleOptions GUIDE_GOLD = new DustParticleOptions(new Vector3f(1.0F,0.88F,0.56F),1.15F);
    /**
     * Created at most once, on the first received cue: attempted stays true even if create yields
     * null, and then every play call returns false so the particle fallbacks run.
     */
    private static PhotonVfxBackend photon;
    private static boolean attempted;

    /**
     * Counters only record how often each path ran; peakParticles keeps the largest particle count
     * the backend reported on any tick.
     */
    public static int cues, beams, photonBeams, fallbackBeams,
        peakParticles, guides, photonGuides, fallbackGuides, reveals;

    /**
     * Cues arriving with no level or player loaded are dropped. A new cue for a pedestal that
     * already has a run in this level replaces it and restarts its timeline; if four runs remain,
     * the oldest at index 0 is evicted first.
     */
    public static void receive(OracleRitualNetwork.Cue cue) {
        Minecraft mc=Minecraft.m_91087_(); if (mc.f_91073_==null||mc.f_91074_==null) return;
        if (!attempted) { attempted=true; photon=PhotonVfxBackend.create(); }
        RUNS.removeIf(r -> r.level==mc.f_91073_ && r.cue.pedestal().equals(cue.pedestal()));
        if (RUNS.size()>=4) RUNS.remove(0);
        RUNS.add(new Run(cue, mc.f_91073_, mc.f_91073_.m_46467_())); cues++;
    }

    /**
     * Uses the first non-claim run for this pedestal in the current level and applies smoothstep
     * to the linear progress. With start 1000 and time 1079: (1079-1000-68)/44 = 0.25, giving
     * 0.0625*2.5 = 0.15625. With no matching run, including after the tick drops it at age 200,
     * the result is 1, fully revealed.
     */
    public static float revealProgress(BlockPos pedestal, double time) {
        ClientLevel level=Minecraft.m_91087_().f_91073_;
        for (Run r : RUNS) if (r.level==level && !r.cue.claim() && r.cue.pedestal().equals(pedestal)) {
            float p=Mth.m_14036_((float)((time-r.start-REVEAL_START)/REVEAL_DURATION),0F,1F);
            return p*p*(3F-2F*p);
        } return 1F;
    }

    private static Vec3 at(BlockPos pos, double y) { return Vec3.m_82539_(pos).m_82520_(0,y,0); }
    /**
     * Spaces count gold dust particles evenly around a horizontal circle, with a 0.06 vertical
     * wobble that repeats three times per turn, each drifting slowly upward.
     */
    private static void ring(ClientLevel level, Vec3 at, int count, double radius) {
        for (int i=0; i<count; i++) { double a=Math.PI*2*i/count;
            level.m_7106_(GOLD,at.f_82479_+Math.cos(a)*radius,at.f_82480_+.06*Math.sin(a*3),at.f_82481_+Math.sin(a)*radius,0,.004,0); }
    }
    /**
     * A false result, meaning no backend or the effect was not played, is the signal callers use
     * to draw their particle fallback. Effects are oriented straight up.
     */
    private static boolean play(String path, Vec3 position, long tick, int lifetime) {
        return photon!=null && photon.play(new ResourceLocation("belnerix","delphi/"+path),
            position,new Vec3(0,1,0),tick,lifetime);
    }
    // True when the from-to offset matches the rotated offset of a baked effect.
    private static boolean same(int dx, double dy, int dz, Rotation r, Vec3 from, Vec3 to) {
        // Only the horizontal offset is rotated, so dy is compared as given; each axis must lie
        // within 0.2.
        BlockPos expected=new BlockPos(dx,0,dz).m_7954_(r); Vec3 d=to.m_82546_(from);
        return Math.abs(d.f_82479_-expected.m_123341_())<.2&&Math.abs(d.f_82480_-dy)<.2&&Math.abs(d.f_82481_-expected.m_123343_())<.2;
    }

    /**
     * Beam from dial i (0 dawn, 1 noon, 2 dusk) to the center. The baked offsets (9,-2), (0,4) and
     * (-9,-2) equal controller minus dial in OracleSanctuaryLayout, and the 0.9 rise is 2.2 minus
     * 1.3. played keeps the result of the last matching rotation. The fallback draws 31 dust
     * points, and the six-particle source ring is drawn either way.
     */
    private static void beam(Run r, int i, long now) {
        BlockPos[] ps={r.cue.dawn(),r.cue.noon(),r.cue.dusk()}; Vec3 from=at(ps[i],1.3), to=at(r.cue.center(),2.2);
        boolean played=false; int bx=i==0?9:i==2?-9:0,bz=i==1?4:-2;
        for (int j=0;j<4;j++) if (same(bx,.9,bz,Rotation.values()[j],from,to)) played=play("beam_"+i+"_"+j,from,now,40);
        beams++; if (played) photonBeams++; else { fallbackBeams++;
            for (int j=0;j<=30;j++){Vec3 p=from.m_165921_(to,j/30D); r.level.m_7106_(GOLD,p.f_82479_,p.f_82480_,p.f_82481_,0,0,0);} }
        ring(r.level, from, 6, .7);
    }

    /**
     * Guide from the center to the pedestal. In the layout the pedestal lies 15 blocks toward
     * negative z and 4 up, so with the 1.35 and 2.2 height offsets the rise is 3.15. The fallback
     * uses 49 larger, slowly rising dust points.
     */
    private static void guide(Run r, long now) {
        Vec3 from=at(r.cue.center(),2.2), to=at(r.cue.pedestal(),1.35); boolean played=false;
        for (int i=0;i<4;i++) if (same(0,3.15,-15,Rotation.values()[i],from,to))
            played=play("reward_guide_"+i,from,now,54);
        guides++; if (played) photonGuides++; else { fallbackGuides++;
            for (int i=0;i<=48;i++){Vec3 p=from.m_165921_(to,i/48D); r.level.m_7106_(GUIDE_GOLD,p.f_82479_,p.f_82480_,p.f_82481_,0,.002,0);} }
    }

    /**
     * Called every tick of a non-claim run and keyed on age. At 44 the guide starts. A head
     * travels from center to pedestal every second tick through 68, with t = (age-44)/24, so age
     * 56 is halfway. At 68 come the aura and a sound. A pulsing ring with two orbiting particles
     * follows every eighth tick through 176.
     */
    private static void rewardPresentation(Run r, long age, long now) {
        ClientLevel level=r.level; Vec3 pedestal=at(r.cue.pedestal(),1.05);
        if (age==44) guide(r, now);
        if (age>=44 && age<=REVEAL_START && age%2==0) {
            double t=(age-44)/24D;
            Vec3 head=at(r.cue.center(),2.2).m_165921_(at(r.cue.pedestal(),1.35),t);
            level.m_7106_(GUIDE_GOLD,head.f_82479_,head.f_82480_,head.f_82481_,0,.006,0);
            level.m_7106_(ParticleTypes.f_123810_,head.f_82479_,head.f_82480_,head.f_82481_,0,.005,0);
        }
        // The aura's play result is ignored, so the sound and later particles happen with or
        // without the backend.
        if (age==REVEAL_START) { reveals++; play("reward_aura",pedestal,now,110);
            level.m_7785_(pedestal.f_82479_,pedestal.f_82480_,pedestal.f_82481_,SoundEvents.f_144243_,
                SoundSource.BLOCKS,.8F,1.1F,false); }
        if (age>=REVEAL_START&&age<=REVEAL_START+108&&age%8==0) {
            ring(level,pedestal,12,.65+.12*Math.sin(age*.14));
            for (int i=0;i<2;i++){double a=age*.16+i*Math.PI;
                level.m_7106_(ParticleTypes.f_123810_,
                pedestal.f_82479_+Math.cos(a)*.45,pedestal.f_82480_+.15,pedestal.f_82481_+Math.sin(a)*.45,0,.035,0);}
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs. With no level loaded, all runs and backend state are discarded;
        // otherwise the backend is advanced to the current time before any run adds effects.
        if (event.phase!=TickEvent.Phase.END) return; ClientLevel level=Minecraft.m_91087_().f_91073_;
        if (level==null) { RUNS.clear(); if (photon!=null) photon.clear(); return; }
        long now=level.m_46467_(); if (photon!=null) { photon.tick(now); peakParticles=Math.max(peakParticles,photon.particleCount()); }
        for (Iterator<Run> it=RUNS.iterator(); it.hasNext();) { Run r=it.next(); long age=now-r.start;
            // A run is removed when its level changed, when its age is negative, or when it
            // outlives its span: 56 for claim cues, 200 for full rituals, which covers the last
            // ring at 176.
            if (r.level!=level || age<0 || age>(r.cue.claim()?56:200)) { it.remove(); continue; }
            // Claim cues only draw three widening rings at the pedestal: ages 1, 12 and 24 give
            // radii 0.362, 0.494 and 0.638.
            if (r.cue.claim()) { if (age==1||age==12||age==24) ring(level,at(r.cue.pedestal(),.95),10,.35+age*.012); continue; }
            // Beams fire at ages 1, 13 and 25, one dial each; the halo at 36 is followed by center
            // rings at 36, 40, 44 and 48.
            for (int i=0;i<3;i++) if (age==i*12+1) beam(r, i, now);
            if (age==36) play("central_halo",at(r.cue.center(),2.2),now,20);
            if (age>=36&&age<=48&&age%4==0) ring(level,at(r.cue.center(),2.2),8,.9);
            rewardPresentation(r, age, now);
        }
    }

    /**
     * Listens on the mod bus. It registers 12 beam models (3 dials by 4 rotations), 4 guide models
     * and the crown model as extra models.
     */
    @Mod.EventBusSubscriber(modid="belnerix", value=Dist.CLIENT, bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent public static void models(ModelEvent.RegisterAdditional event) {
            for (int i=0;i<3;i++) for (int j=0;j<4;j++) event.register(new ResourceLocation("belnerix","effect/delphi/beam_"+i+"_"+j));
            for (int j=0;j<4;j++) event.register(new ResourceLocation("belnerix","effect/delphi/reward_guide_"+j));
            event.register(CROWN_MODEL);
        }
        /**
         * Each client resource reload discards in-flight runs and has the backend reload.
         */
        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener)(rm -> {
                RUNS.clear(); if (photon!=null) photon.reload(); }));
        }
    }
    private OracleRitualClient() {}
}
