/*
 * Drives client-side Photon particle effects for Talos entities and relic events: network cues and
 * a per-tick scan of entities start runs, and each run places its own particles by code. A run
 * loads a cached FX asset, builds a runtime whose emitters never emit on their own, and fills it
 * with Piece particles whose position, size, rotation and colour pose recomputes from the shared
 * clock. All state is static and tied to one client level: context must run before effects start
 * so that a level change closes every run first. Client ticks expire runs and keep charge runs
 * alive, render ticks re-pose them between ticks, and close cues set a short camera shake.
 */
package dev.belnerix.talos;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Listens on the Forge client bus for client ticks, render ticks and camera angles, plus the
 * mod-bus hooks in Registration.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TalosPhoton {
    /**
     * Cached parse of the brazen asset; it stays null after a failed load so that the next start
     * tries again.
     */
    private static FX definition;
    private static FX relicDefinition;
    /**
     * Level the current runs belong to; any change to it clears them in context.
     */
    private static ClientLevel world;
    /**
     * Tick-based time that born, until and every age in pose are measured in; frame adds
     * renderTickTime so poses move between ticks.
     */
    private static double clock;
    /**
     * Capped at 64 entries by start; dead runs stay in the list until the next client tick removes
     * them.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * At most one kind-1 charge run per owner entity id, kept alive by tick while that entity
     * keeps charging.
     */
    private static final Map<Integer, Run> CHARGES = new HashMap<>();
    /**
     * Insertion-ordered cue sequence numbers used to drop repeated cues, trimmed to the newest
     * 256.
     */
    private static final LinkedHashSet<Long> SEEN = new LinkedHashSet<>();
    /**
     * shake counts down from 8 once per client tick, and shakePower scales it from 0 to 1 by
     * distance.
     */
    private static int shake; private static float shakePower;
    /**
     * Counters raised by load, start and close; peak is the largest RUNS size reached.
     */
    public static long created, closed; public static int failures, peak;

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Registers four extra models under effect/talos so they are loaded with the other models.
         */
        @SubscribeEvent public static void models(ModelEvent.RegisterAdditional e) {
            for (String name : new String[]{"ring", "beam", "shard", "flame"})
                e.register(new ResourceLocation("belnerix", "effect/talos/" + name));
        }

        /**
         * After every client resource reload, closes all runs and drops both cached assets, so the
         * next start parses the files again.
         */
        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener) manager -> {
                clear();
                definition = null;
                relicDefinition = null;
            });
        }
    }

    /**
     * Lazily reads brazen.fx as NBT and deserializes its "fx" compound. Any exception is counted
     * and logged, and null is returned so start gives up for that call.
     */
    private static FX load() {
        if (definition != null)
            return definition;
        try (InputStream input = Minecraft.m_91087_().m_91098_()
                .m_215595_(new ResourceLocation("belnerix", "fx/talos/brazen.fx"))) {
            var nbt = NbtIo.m_128939_(input);
            definition = new FX();
            definition.setFxLocation(new ResourceLocation("belnerix", "talos/brazen"));
            definition.deserializeNBT(nbt.m_128469_("fx"));
            return definition;
        } catch (Exception error) {
            failures++;
            definition = null;
            LoggerFactory.getLogger("TalosPhoton").error("TALOS_PHOTON_LOAD_FAILED", error);
            return null;
        }
    }

    /**
     * Same lazy load for the relic asset, which kinds 6 to 8 use in place of the brazen one.
     */
    private static FX loadRelic() {
        if (relicDefinition != null)
            return relicDefinition;
        try (InputStream input = Minecraft.m_91087_().m_91098_()
                .m_215595_(new ResourceLocation("belnerix", "fx/brazen/relic.fx"))) {
            var nbt = NbtIo.m_128939_(input);
            relicDefinition = new FX();
            relicDefinition.setFxLocation(new ResourceLocation("belnerix", "brazen/relic"));
            relicDefinition.deserializeNBT(nbt.m_128469_("fx"));
            return relicDefinition;
        } catch (Exception error) {
            failures++;
            relicDefinition = null;
            LoggerFactory.getLogger("TalosPhoton").error("BRAZEN_PHOTON_LOAD_FAILED", error);
            return null;
        }
    }

    /** Starts one of the relic effects (kinds 6 to 8); the radius is carried in the x of the end vector. */
    public static void relic(int owner, int kind, Vec3 point, double radius) {
        // context runs first so world and clock are current. Kind 6 lasts 16 ticks, kind 7 lasts 9
        // and kind 8 lasts 40.
        context();
        if (world == null || kind < 6 || kind > 8) return;
        start(owner, kind, point, new Vec3(radius, 0, 0), kind == 6 ? 16 : kind == 7 ? 9 : 40);
    }

    /**
     * A level change, including to or from null, closes every run before world is replaced,
     * because each run holds the old level.
     */
    private static void context() {
        ClientLevel next = Minecraft.m_91087_().f_91073_;
        if (next != world) { clear(); world = next; }
        if (world != null) clock = (double) world.m_46467_() + Minecraft.m_91087_().m_91296_();
    }

    /**
     * Each run is closed first so its runtime is destroyed and its pieces are removed, then the
     * lists are emptied; shakePower is left as it is.
     */
    public static void clear() {
        RUNS.forEach(Run::close);
        RUNS.clear(); CHARGES.clear(); SEEN.clear(); shake = 0;
    }

    /**
     * Returns null when there is no level, when 64 runs exist, when the asset fails to load, or
     * when 8 kind-3 runs are live, so callers must check for null.
     */
    private static Run start(int owner, int kind, Vec3 point, Vec3 end, double duration) {
        if (world == null || RUNS.size() >= 64) return null;
        FX asset = kind >= 6 && kind <= 8 ? loadRelic() : load();
        if (asset == null) return null;
        // Only runs not yet marked dead count here, since closed runs can linger in RUNS until the
        // next tick.
        if (kind == 3 && RUNS.stream().filter(r -> r.kind == 3 && !r.dead).count() >= 8) return null;
        try {
            Run run = new Run(owner, kind, point, end, duration, asset);
            RUNS.add(run);
            // The run itself is passed as the IEffect, so the runtime calls back into its
            // updateFXObjectTick and updateFXObjectFrame.
            run.runtime.emmit(run);
            TalosPhotonCompat.prepare(run.runtime);
            created++;
            peak = Math.max(peak, RUNS.size());
            return run;
        } catch (RuntimeException error) {
            failures++;
            LoggerFactory.getLogger("TalosPhoton").error("TALOS_PHOTON_RUNTIME_FAILED", error);
            return null;
        }
    }

    /**
     * Kind 1 is ignored because tick starts charge runs itself. Kind 2 replaces the owner's charge
     * run with a burst 2.5 above the point, though tick restarts the charge run if the entity is
     * still charging. Kind 0 adds a burst and camera shake, 3 a flame sphere, 4 a beam with a
     * kind-5 impact at its end, and 9 a thin beam; any other kind does nothing.
     */
    public static void receive(TalosNetwork.Cue cue) {
        context();
        // The dimension is checked before SEEN.add, so cues for other dimensions are never
        // recorded; add returns false for a sequence already held.
        if (world == null || !world.m_46472_().m_135782_().equals(cue.dimension()) || !SEEN.add(cue.sequence())) return;
        while (SEEN.size() > 256) SEEN.remove(SEEN.iterator().next());
        if (cue.kind() == 1) return;
        if (cue.kind() == 2) {
            Run old = CHARGES.remove(cue.owner());
            if (old != null) old.close();
            start(cue.owner(), 2, cue.point().m_82520_(0, 2.5, 0), Vec3.f_82478_, 10);
            return;
        }
        if (cue.kind() == 0) start(cue.owner(), 0, cue.point(), Vec3.f_82478_, 14);
        if (cue.kind() == 0) {
            double distance = Minecraft.m_91087_().f_91063_.m_109153_()
                    .m_90583_().m_82554_(cue.point());
            // Shake applies only within 16 units of the camera, for 8 ticks; at a distance of 4,
            // shakePower is 1 - 4/16 = 0.75.
            if (distance < 16.0) { shake = 8; shakePower = (float)(1.0 - distance / 16.0); }
        }
        if (cue.kind() == 3) {
            var owner = world.m_6815_(cue.owner());
            // Uses the owner's m_20206_ value times 0.46 as the lift, or 2.7 when the entity is
            // not present on this client.
            double center = owner == null ? 2.7 : owner.m_20206_() * 0.46;
            start(cue.owner(), 3, cue.point().m_82520_(0, center, 0), Vec3.f_82478_, 16);
        }
        if (cue.kind() == 4) {
            start(cue.owner(), 4, cue.point(), cue.end(), 10);
            start(cue.owner(), 5, cue.end(), Vec3.f_82478_, 9);
        }
        if (cue.kind() == 9) {
            start(cue.owner(), 9, cue.point(), cue.end(), 8);
        }
    }

    /**
     * Works only in the END phase and does nothing while m_91104_ is true, so runs neither expire
     * nor move then.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        context();
        if (world == null || Minecraft.m_91087_().m_91104_()) return;
        if (shake > 0) shake--;
        Set<Integer> charging = new HashSet<>();
        for (var entity : world.m_104735_()) {
            // Only live Talos entities whose m_20238_ value against the camera position is under
            // 6400 are checked for charging.
            if (entity instanceof TalosEntity talos && talos.m_6084_() && talos.m_20238_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) < 6400) {
                var state = talos.visual();
                String action = state.m_128461_("Action");
                // Heat must be non-negative only for COMBAT and SLAM; GROUP_RETRIBUTION and
                // EYE_BEAM count as charging whatever the heat is.
                if ((state.m_128451_("HeatCurrent") >= 0 && (action.equals("COMBAT") || action.equals("SLAM")))
                        || action.equals("GROUP_RETRIBUTION") || action.equals("EYE_BEAM")) {
                    charging.add(talos.m_19879_());
                    if (!CHARGES.containsKey(talos.m_19879_())) {
                        // A new charge run starts only for an id with no entry, and if start fails
                        // it is simply retried on the next tick.
                        Run run = start(talos.m_19879_(), 1, talos.m_20182_(), Vec3.f_82478_, 45);
                        if (run != null) CHARGES.put(talos.m_19879_(), run);
                    }
                }
            }
        }
        // Entities that stopped charging lose their charge run at once. Others get until pushed to
        // clock + 5 each tick, so the run never reaches its 45-tick end while charging.
        CHARGES.entrySet().removeIf(entry -> {
            if (!charging.contains(entry.getKey())) { entry.getValue().close(); return true; }
            entry.getValue().until = clock + 5; return false;
        });
        // Closes and drops runs that are dead or have reached until, and poses each survivor once
        // per tick.
        RUNS.removeIf(r -> {
            if (r.dead || clock >= r.until) { r.close(); return true; }
            r.sample(); return false;
        });
    }

    /**
     * Amplitude falls linearly as shake counts down; with shakePower 0.75 and shake 4, amount is
     * 0.375, and the roll uses 0.55 of it.
     */
    @SubscribeEvent public static void shake(ViewportEvent.ComputeCameraAngles e) {
        if (shake <= 0) return;
        float amount = shakePower * shake / 8f;
        e.setPitch(e.getPitch() + (float)Math.sin(clock * 3.2) * amount);
        e.setRoll(e.getRoll() + (float)Math.sin(clock * 2.1) * amount * 0.55f);
    }

    /**
     * Refreshes clock with the partial tick before re-posing, so movement stays smooth between
     * client ticks.
     */
    @SubscribeEvent public static void frame(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || world == null || Minecraft.m_91087_().m_91104_()) return;
        clock = (double) world.m_46467_() + e.renderTickTime;
        for (Run r : RUNS) r.sample();
    }

    /**
     * One playing effect: an FX runtime plus the pieces placed into its emitters. level and born
     * are copied from world and clock when the run is built.
     */
    private static final class Run implements IEffect {
        final ClientLevel level = world; final int owner, kind; final Vec3 origin, end;
        final FXRuntime runtime; final List<Piece> pieces = new ArrayList<>();
        final Set<ParticleEmitter> emitted = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * until can change after construction, because charge runs are extended by tick; dead is
         * set only by close.
         */
        double born = clock, until; boolean dead;

        Run(int owner, int kind, Vec3 point, Vec3 end, double duration, FX asset) {
            this.owner = owner; this.kind = kind; this.origin = point; this.end = end;
            this.until = born + duration; runtime = asset.createRuntime(true);
            runtime.root.updatePos(origin.m_252839_());
            // Turns off emission and bursts and keeps each emitter looping for 200 ticks, so the
            // only particles are the pieces added below.
            for (IFXObject object : runtime.objects.values())
                if (object instanceof ParticleEmitter emitter) {
                    emitter.config.setParallelUpdate(false);
                    emitter.config.setParallelRendering(false);
                    emitter.config.emission.setEmissionRate(NumberFunction.constant(0));
                    emitter.config.emission.getBursts().clear();
                    emitter.config.setDuration(200); emitter.config.setLooping(true); emitter.m_107257_(200);
                }
            // Piece count per kind; kind 3 uses 384 to fill both spiral shells in Piece (320 +
            // 64), and kinds 2 and 5 fall to the default of 10.
            int count = kind == 9 ? 5 : kind == 6 ? 28 : kind == 7 ? 5 : kind == 8 ? 10
                    : kind == 0 ? 18 : kind == 1 ? 12 : kind == 3 ? 384
                    : kind == 4 ? 4 : 10;
            for (int i = 0; i < count; i++) {
                // Picks the emitter by kind and index: kind 4 uses beams for 0-2 and a ring for 3,
                // kind 6 uses rings for 0-3 and shards for 4-27, and kind 7 uses only shards.
                String name = kind == 9 ? i < 3 ? "beam" : "ring"
                        : kind == 6 && i < 4 || kind == 8 && i < 2 ? "ring"
                        : kind >= 6 ? "shard"
                        : kind == 3 ? "flame"
                        : kind == 4 ? i < 3 ? "beam" : "ring"
                        : kind == 0 && i < 2 ? "ring" : kind == 1 && i < 2 ? "ring" : "shard";
                // When the named object is missing or is not an emitter, that index is skipped,
                // but the rest keep their own i so the index-based branches in pose stay aligned.
                if (runtime.findObject(name) instanceof ParticleEmitter e) pieces.add(new Piece(e, this, i));
            }
        }

        @Override public Level getLevel() { return level; }
        void sample() { for (Piece p : pieces) p.pose(); }

        /**
         * The identity set makes each emitter receive its pieces only once, on its first tick
         * callback; after close, any object that still ticks is removed.
         */
        @Override public void updateFXObjectTick(IFXObject object) {
            if (dead) { object.remove(true); return; }
            if (object instanceof ParticleEmitter emitter && emitted.add(emitter))
                for (Piece p : pieces) if (p.getEmitter() == emitter) emitter.emitParticle(p);
        }

        /**
         * Re-poses just the pieces owned by the emitter being drawn.
         */
        @Override public void updateFXObjectFrame(IFXObject object, float partial) {
            if (dead) return;
            for (Piece p : pieces) if (p.getEmitter() == object) p.pose();
        }

        /**
         * Idempotent, so closed counts each run once; pieces are flagged removed before the
         * runtime is destroyed.
         */
        void close() {
            if (dead) return; dead = true; closed++;
            pieces.forEach(p -> p.setRemoved(true)); runtime.destroy(true);
        }
    }

    /**
     * A particle driven only by pose, never by motion; its random source is seeded from index *
     * 71, so equal indices get equal seeds.
     */
    private static final class Piece extends TileParticle {
        final Run run; final int index; final Vec3 radial;
        Piece(ParticleEmitter emitter, Run run, int index) {
            super(emitter, emitter.config, RandomSource.m_216335_(index * 71L));
            // Indices below 320 form the outer shell of 320 directions and the rest form an inner
            // shell of 64; index 330 becomes offset 10 of 64.
            this.run = run; this.index = index; int count = index < 320 ? 320 : 64,
                    offset = index < 320 ? index : index - 320;
            // golden-angle spiral over a sphere: 320 outer and 64 inner directions
            double y = 1 - 2.0 * (offset + .5) / count, azimuth = offset * 2.399963229728653;
            // Scaling x and z by sqrt(1 - y²) keeps radial at unit length; for offset 0 of 320, y
            // = 1 - 1/320 ≈ 0.997.
            double ring = Math.sqrt(1 - y * y);
            radial = new Vec3(Math.cos(azimuth) * ring, y, Math.sin(azimuth) * ring);
            // The 200-tick lifetime matches the emitter setup, and the first pose places the
            // particle correctly before it is drawn.
            setLifetime(200); pose();
        }

        /**
         * Builds a world position p, a facing d, scales and alpha for each kind, then converts
         * them to a rotation and to a position relative to the run origin. t is progress clamped
         * to 0..1 with a divisor of at least 1; alpha stays 1 until t = 0.75 and then fades, e.g.
         * 0.4 at t = 0.9.
         */
        void pose() {
            if (run.dead) { setRemoved(true); return; }
            double age = clock - run.born, t = Math.max(0, Math.min(1, age / Math.max(1, run.until - run.born)));
            double angle = index * 2.399; Vec3 p = run.origin; Vec3 d = new Vec3(0, 1, 0);
            float sx = 1, sy = 1, sz = 1, alpha = (float)Math.min(1, (1 - t) * 4);
            // Kind 9 draws three nested beam layers stretched between origin and end, plus flat
            // rings at each end.
            if (run.kind == 9) {
                d = run.end.m_82546_(run.origin); float length = (float)d.m_82553_();
                // A near-zero length falls back to +z with a tiny length, so there is no division
                // by zero.
                if (length < 1.0e-5) { d = new Vec3(0, 0, 1); length = .01f; } else d = d.m_82490_(1 / length);
                if (index < 3) {
                    p = run.origin.m_82549_(run.end).m_82490_(.5);
                    sx = sy = index == 0 ? .15f : index == 1 ? .095f : .055f; sz = length;
                    alpha *= index == 0 ? .16f : index == 1 ? .52f : 1f;
                } else {
                    p = index == 3 ? run.origin : run.end;
                    sx = sy = index == 3 ? .16f : .20f; sz = .025f;
                    alpha *= index == 3 ? .82f : .70f;
                }
            } else if (run.kind == 6) {
                // The relic radius comes from end.x and eases in, full size once t reaches about
                // 0.83; with radius 4 at t = 0.5, 4 × 0.6^0.72 ≈ 2.77.
                double radius = Math.max(0, run.end.f_82479_) * Math.pow(Math.min(1, t * 1.2), .72);
                // Four stacked rings sit at 0.075 steps; indices 4-27 are 24 shards spaced evenly
                // round the circle and slowly turning.
                if (index < 4) { p = p.m_82520_(0, index * .075, 0); sx = sy = (float)(radius * 2 * (1 - index * .008)); sz = .07f + index * .018f; alpha *= index == 0 ? .95f : .43f; }
                else { double theta = index * Math.PI * 2 / 24 + age * .007;
                    p = p.m_82520_(Math.cos(theta) * radius, .06 + Math.sin(age * .2 + index) * .12, Math.sin(theta) * radius);
                    d = new Vec3(Math.cos(theta), .15, Math.sin(theta)); sx = .045f; sy = .07f; sz = .16f; }
            } else if (run.kind == 7) {
                // Kind 7 orbits the owner's box centre and removes its piece as soon as the owner
                // is missing or m_6084_ is false.
                Entity target = world.m_6815_(run.owner);
                if (target == null || !target.m_6084_()) { setRemoved(true); return; }
                double theta = index * 2.399 + age * .04, rad = target.m_20205_() * .52;
                Vec3 center = target.m_20191_().m_82399_();
                p = center.m_82520_(Math.cos(theta) * rad, (index % 3 - 1) * target.m_20206_() * .23,
                        Math.sin(theta) * rad);
                d = new Vec3(Math.cos(theta + 1.2), .8, Math.sin(theta + 1.2));
                // Alpha pulses as sin(πt), so it peaks halfway through the run.
                sx = .018f; sy = .026f; sz = .14f; alpha *= (float)(.5 + .5 * Math.sin(Math.PI * t));
            } else if (run.kind == 8) {
                // Kind 8 has two bobbing rings, while shards spiral inward with radius 0.6(1 -
                // t³).
                if (index < 2) {
                    p = p.m_82520_(0, Math.sin(age * .13) * 0.06, 0); sx = sy = (float)(.55 + .12 * Math.sin(age * .13 + index)); sz = .04f; alpha *= .5f;
                } else {
                    double theta = index * 2.399 + age * .16, rad = .6 * (1 - Math.pow(t, 3));
                    p = p.m_82520_(Math.cos(theta) * rad, (index % 3 - 1) * .12, Math.sin(theta) * rad);
                    d = new Vec3(-Math.sin(theta), .4, Math.cos(theta)); sy = .035f; sx = .035f; sz = .12f;
                }
            } else if (run.kind == 0) {
                // Kind 0 rings grow from 0.6 to 4.6 wide; shards spread from 1 to 3.5 out and rise
                // and fall with sin(πt).
                if (index < 2) { sx = sy = (float)(.6 + 4.0 * t); sz = .15f; p = p.m_82520_(0, .03 + index * .05, 0); alpha *= index == 0 ? .80f : .45f; }
                else {
                    double spread = 1.0 + t * 2.5; p = p.m_82520_(Math.cos(angle) * spread, Math.sin(t * Math.PI) * (.2 + index % 4 * .16), Math.sin(angle) * spread);
                    d = new Vec3(Math.cos(angle), 0.4, Math.sin(angle)); sy = .06f; sx = .06f; sz = .14f;
                }
            } else if (run.kind == 3) {
                // Radius tracks age clamped to 0.35..12, with the inner shell at 0.66 of it; at
                // age 14 the outer radius is 12, the inner 7.92, and the lift is 0.18.
                boolean large = index < 320; double radius = Math.min(12, Math.max(.35, age)) * (large ? 1.0 : .66);
                p = p.m_82549_(radial.m_82490_(radius)).m_82520_(0, Math.max(0, age - 10) * .045, 0);
                d = radial; float flicker = (float)(.91 + .09 * Math.sin(age * 1.6 + index * 1.73));
                sx = sy = (float)(.46 + radius * .105) * flicker; sz = sx * (1.45f + index % 5 * .1f);
                // Fade-in reaches full at age 1.1, since 1.1/1.25 + 0.12 = 1.
                alpha *= (large ? .70f : .34f) * (float)Math.min(1, age / 1.25 + .12);
            } else if (run.kind == 4) {
                // Kind 4 draws three concentric beams centred at the midpoint, 0.24 to 0.78 wide
                // and as long as the span, with index 3 as a flat ring at the origin.
                d = run.end.m_82546_(run.origin); float length = (float)d.m_82553_(); d = d.m_82541_();
                if (index < 3) { p = run.origin.m_82549_(run.end).m_82490_(.5); sx = sy = index == 0 ? .24f : index == 1 ? .52f : .78f; sz = length; alpha *= index == 0 ? 1f : index == 1 ? .65f : .24f; }
                else { p = run.origin; d = run.end.m_82546_(run.origin).m_82541_(); sy = .6f; sx = .6f; sz = .20f; }
            } else if (run.kind == 1) {
                // Charge comes from heat in normal attacks, e.g. HeatRemaining 10 gives 0.75; for
                // EYE_BEAM and GROUP_RETRIBUTION it is the ticks since ActionStart over 20 or 40.
                Entity source = world.m_6815_(run.owner); if (!(source instanceof TalosEntity talos)) { setRemoved(true); return; }
                var v = talos.visual(); boolean revenge = v.m_128461_("Action").equals("GROUP_RETRIBUTION"), eyeBeam = v.m_128461_("Action").equals("EYE_BEAM");
                double charge = !revenge && !eyeBeam ? Math.min(1, (40 - v.m_128451_("HeatRemaining")) / 40.0)
                        : Math.min(1, (clock - v.m_128454_("ActionStart")) / (eyeBeam ? 20.0 : 40.0));
                // Normal attacks anchor at the back furnace core; the other two actions alternate
                // pieces between the two eye points.
                p = !revenge && !eyeBeam ? TalosRig.point(talos, "back_furnace_core")
                        : TalosRig.point(talos, index % 2 == 0 ? "eye_lumen_left" : "eye_lumen_right");
                if (index < 2) { double size = eyeBeam ? .07 + .11 * charge + .006 * Math.sin(age * .6) : .12 + .38 * charge + .07 * Math.sin(age * .6);
                    sx = sy = (float)size; sz = eyeBeam ? .025f : .10f; d = talos.m_20154_(); }
                else { double cycle = (age * .08 + index * .17) % 1; double radius = (1 - cycle) * (eyeBeam ? .14 + .18 * charge : .40 + .65 * charge);
                    p = p.m_82520_(Math.cos(angle + age * .13) * radius, Math.sin(angle + age * .13) * radius, (1 - cycle) * (eyeBeam ? .10 : .35));
                    d = new Vec3(-Math.cos(angle), -Math.sin(angle), 0).m_82541_(); sx = sy = eyeBeam ? .015f : .045f; sz = eyeBeam ? .055f : .14f; }
                // Replaces the t-based fade, so pushing until forward in tick never dims a charge
                // run.
                alpha = (float)(.25 + .75 * charge);
            } else {
                // Kinds 2 and 5 spiral outward as t grows and draw out along z, with kind 5
                // reaching twice as far.
                double radius = t * (run.kind == 5 ? 1.2 : 0.6);
                p = p.m_82520_(Math.cos(angle) * radius, Math.sin(angle) * radius, 0.10 * index * t); d = new Vec3(Math.cos(angle), Math.sin(angle), .20); sy = .06f; sx = .06f; sz = (float)(.30 * (1 - t));
            }
            // Falls back to straight up when d has no usable length.
            Vec3 direction = d.m_82541_(); if (direction.m_82556_() < 1e-6) direction = new Vec3(0, 1, 0);
            // Rotates the particle's +z axis onto the direction; previous values are set equal to
            // current ones, so nothing interpolates from a stale pose.
            Vector3f rotation = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), direction.m_252839_()).getEulerAnglesXYZ(new Vector3f());
            rotationX = rotationXo = rotation.x; rotationY = rotationYo = rotation.y; rotationZ = rotationZo = rotation.z;
            // Relative to the run origin, because the runtime root was placed there in the Run
            // constructor.
            Vec3 local = p.m_82546_(run.origin); setLocalPos((float)local.f_82479_, (float)local.f_82480_, (float)local.f_82481_, true);
            sizeXo = sizeX = sx; sizeYo = sizeY = sy; sizeZo = sizeZ = sz;
            // Red is 1 for every piece; green and blue depend on kind, the kind-4 core is
            // brighter, and kind 9 layers and EYE_BEAM charge runs override them below.
            boolean core = run.kind == 4 && index == 0; ro = r = 1f; go = g = run.kind == 3 ? .92f : core ? .73f : run.kind >= 6 ? index % 4 == 0 ? .51f : .12f : run.kind == 0 ? .45f : .07f;
            bo = b = run.kind == 3 ? .78f : core ? .40f : run.kind >= 6 ? .035f : .018f; ao = a = alpha;
            if (run.kind == 9) {
                g = go = index == 2 ? .98f : index == 1 ? .62f : index == 0 ? .23f : .85f;
                b = bo = index == 2 ? .80f : index == 1 ? .16f : index == 0 ? .04f : .48f;
            } else if (run.kind == 1 && world.m_6815_(run.owner) instanceof TalosEntity talos
                    && talos.visual().m_128461_("Action").equals("EYE_BEAM")) { go = .88f; g = .88f; bo = .42f; b = .42f; }
        }
    }
    /**
     * Includes runs already closed but not yet removed by tick.
     */
    public static int active() { return RUNS.size(); }
    private TalosPhoton() {}
}
