/*
 * Drives weapon hit and blade-sweep effects through the Photon library, only when that mod is
 * loaded and the config enables it. impact() and blade() load a named FX definition and wrap it in
 * a Run; the Run queues hand-built Particle objects for its emitters, and each Particle computes
 * its own pose from the shared clock now(). The static HITS and SWINGS collections hold the live
 * runs, and tick() must be called regularly to prune them. Recent owner motion recorded by
 * motion() turns later impacts toward the swing direction.
 */
package dev.belnerix.client.vfx;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.trail.TrailEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.effects.WeaponVfxConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExPhoton {
    private static final Logger LOG = LoggerFactory.getLogger("belnerix/ExPhoton");

    /**
     * Latest significant velocity per owner; time is compared against now(), so callers should
     * pass times on that clock.
     */
    private record Motion(Vec3 direction, double time, double strength) {}
    private static final Map<Integer, Motion> MOTION = new HashMap<>();

    /**
     * Keeps the stronger of the stored and new velocity (by squared length), unless the stored one
     * is more than 1.5 old. Example: stored strength 0.04 at time 10; a weaker 0.01 sample at 11
     * is ignored, but the same sample at 11.6 replaces it. Near-zero velocities are never stored.
     */
    public static void motion(int owner, Vec3 velocity, double time) {
        double strength = velocity.m_82556_();
        var old = MOTION.get(owner);
        if (strength > 1.0e-6 && (old == null || time - old.time > 1.5 || strength > old.strength)) {
            MOTION.put(owner, new Motion(velocity, time, strength));
        }
    }

    /**
     * Starts from the seeded rift orientation and, if the owner moved within the last 3 time
     * units, turns it about its local Z axis. The motion is moved into the rift's local frame by
     * the inverse rotation. atan2(-x, y) is the angle that brings local +Y onto the motion's XY
     * projection, and a fixed 0.3474-radian offset is added. Motion almost parallel to local Z
     * leaves the orientation unchanged.
     */
    private static Quaternionf impactOrientation(Vec3 direction, int seed, int owner) {
        Quaternionf q = HitRiftShape.orientation(direction, seed);
        var m = MOTION.get(owner);
        if (m != null && now() - m.time < 3.0) {
            Vector3f local = new Quaternionf(q).conjugate().transform(m.direction.m_252839_());
            if (local.x * local.x + local.y * local.y > 1.0e-5) {
                q.rotateZ((float) Math.atan2(-local.x, local.y) + 0.3474f);
            }
        }
        return q;
    }
    /**
     * Impact runs in creation order, capped at four by impact(), so index 0 is always the oldest.
     */
    private static final List<Run> HITS = new ArrayList<>();
    private static final Map<Integer, Run> SWINGS = new HashMap<>();
    private static final Map<String, FX> DEFINITIONS = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Insertion-ordered, so the first key is the oldest inserted hit. Re-putting an existing key
     * updates its tick but keeps its position.
     */
    private static final LinkedHashMap<String, Long> SEEN = new LinkedHashMap<>();
    /**
     * Diagnostic counters. They are only incremented or raised here, and clear() does not reset
     * them.
     */
    public static int started;
    public static int failures;
    public static int peakParticles;
    public static int drawnParticles;

    private static boolean present() { return ModList.get().isLoaded("photon"); }
    public static boolean enabled() { return present() && WeaponVfxConfig.PHOTON_ENABLED.get(); }
    /**
     * Fractional time: the manager's tick clock plus the client's partial tick, so poses advance
     * smoothly between ticks.
     */
    private static double now() { return WeaponVfxManager.tickClock() + Minecraft.m_91087_().m_91296_(); }

    /**
     * Returns a cached definition or null. computeIfAbsent stores nothing when the mapping
     * function returns null, so FAILED is what stops a broken resource from being read again on
     * every call until reload().
     */
    private static FX load(String key) {
        if (FAILED.contains(key)) return null;
        return DEFINITIONS.computeIfAbsent(key, k -> {
            FX fx = null;
            try (InputStream in = Minecraft.m_91087_().m_91098_()
                    .m_215595_(new ResourceLocation("belnerix", "fx/ex_photon/" + k + ".fx"))) {
                CompoundTag nbt = NbtIo.m_128939_(in);
                // The resource must carry an int _version of 1 and the effect in its fx compound.
                // Anything else is treated like a read error.
                if (nbt.m_128451_("_version") != 1) throw new IOException("Expected FX version 1");
                fx = new FX();
                fx.setFxLocation(new ResourceLocation("belnerix", "ex_photon/" + k));
                fx.deserializeNBT(nbt.m_128469_("fx"));
            } catch (IOException | RuntimeException error) {
                fx = null;
                LOG.error("Cannot decode EX Photon resource {}", k, error);
            }
            if (fx == null) {
                FAILED.add(k);
                failures++;
                LOG.error("EX Photon FX failed to load: ex_photon/{}.fx; effect suppressed until reload", k);
            }
            return fx;
        });
    }

    /**
     * Returns true when the hit is shown or was already shown, and false when disabled, with no
     * level, or when loading or creation fails.
     */
    public static boolean impact(Vec3 origin, Vec3 direction, int owner, int swing, boolean critical) {
        if (!enabled() || Minecraft.m_91087_().f_91073_ == null) return false;
        // The key quantises the origin to 1/512 of a block, so reports that differ only by
        // rounding merge. Example: x = 10.3 gives 5273.6, which becomes 5274.
        String key = owner + ":" + swing + ":" + Math.round(origin.f_82479_ * 512)
                + ":" + Math.round(origin.f_82480_ * 512) + ":" + Math.round(origin.f_82481_ * 512);
        // The same hit reported again within two ticks is treated as already shown.
        Long previous = SEEN.put(key, WeaponVfxManager.tickClock());
        if (previous != null && WeaponVfxManager.tickClock() - previous < 2) return true;
        while (SEEN.size() > 128) SEEN.remove(SEEN.keySet().iterator().next());
        // Before adding, the oldest hits are closed until three remain, keeping at most four live
        // impact runs.
        try {
            var fx = load("impact");
            if (fx == null) return false;
            while (HITS.size() >= 4) HITS.remove(0).close();
            // The seed owner*31+swing makes each swing of each owner lay out shards the same way
            // on every report.
            var run = new Run(fx, origin, direction, critical, owner * 31 + swing, false, owner);
            HITS.add(run);
            run.emit();
            started++;
            // The system property ex.photon.qa turns on one info line per started hit.
            if (Boolean.getBoolean("ex.photon.qa")) LOG.info("EX_PHOTON_HIT owner={} swing={} origin={} particles={}",
                    owner, swing, origin, run.particles.size());
            return true;
        } catch (RuntimeException | LinkageError e) {
            failures++;
            LOG.error("EX Photon impact creation failed", e);
            return false;
        }
    }

    /**
     * Per-owner sweep. The first sample creates a looping run, and later samples only update the
     * head and, at most once per 0.85 time units, add particles. Squared movement below 1.0e-4
     * (speed under 0.01) is ignored.
     */
    public static void blade(int owner, Vec3 root, Vec3 tip, Vec3 movement, double sampleTime) {
        if (!enabled() || Minecraft.m_91087_().f_91073_ == null || movement.m_82556_() < 1.0e-4) return;
        Run run = SWINGS.get(owner);
        try {
            if (run == null) {
                var fx = load("sweep");
                if (fx == null) return;
                // When eight sweeps are already active, new owners get no effect and no error.
                if (SWINGS.size() >= 8) return;
                // Sweep runs use a zero direction, and their particle positions are stored
                // relative to the root at creation.
                run = new Run(fx, root, Vec3.f_82478_, false, owner, false, owner);
                run.sweep = true;
                run.headPosition = tip;
                for (IFXObject object : run.runtime.objects.values()) if (object instanceof ParticleEmitter e) {
                    e.config.setDuration(200);
                    e.config.setLooping(true);
                }
                run.runtime.emmit(run);
                SWINGS.put(owner, run);
                started++;
            }
            run.lastSample = sampleTime;
            run.headPosition = tip;
            // lastEmit starts at -100, so the first sample always emits.
            if (sampleTime - run.lastEmit < 0.85) return;
            run.lastEmit = sampleTime;
            // Speed is normalised against 0.45 and capped at 1. Example: movement length 0.225
            // gives strength 0.5 and a particle speed of 0.045 + 0.075*0.5 = 0.0825.
            float strength = (float) Math.min(1.0, movement.m_82553_() / 0.45);
            Vec3 velocity = movement.m_82541_().m_82490_(0.045 + 0.075 * strength);
            int count = WeaponVfxManager.quality() < 0.5 ? 2 : 4;
            for (int i = 0; i < count; i++) {
                // Flow particles sit on the outer half of the blade. With four of them they go at
                // fractions 0.548, 0.668, 0.788 and 0.908 from root to tip.
                Vec3 at = root.m_165921_(tip, 0.50 + 0.48 * (i + 0.4) / count);
                run.add("flow", i, at.m_82546_(run.origin), velocity, 5.5f, 0.016f + 0.012f * strength);
            }
            // A flake is added on samples whose truncated time is even, and a peel, below, only on
            // fast swings when the truncated time is a multiple of 6.
            if (((long) sampleTime & 1L) == 0) {
                run.add("flake", (int) sampleTime, tip.m_82546_(run.origin),
                        velocity.m_82490_(0.65).m_82520_(0, 0.015, 0), 7.0f, 0.070f);
            }
            if (strength > 0.50f && (long) sampleTime % 6 == 0) {
                run.add("peel", (int) sampleTime, root.m_165921_(tip, 0.87).m_82546_(run.origin),
                        velocity.m_82490_(0.35), 4.0f, 0.10f);
            }
        } catch (RuntimeException | LinkageError e) {
            // Any failure ends this owner's sweep, so the next sample starts a fresh run.
            failures++;
            LOG.error("EX Photon blade creation failed", e);
            if (run != null) run.close();
            SWINGS.remove(owner);
        }
    }

    public static void stopBlade(int owner) {
        MOTION.remove(owner);
        Run run = SWINGS.remove(owner);
        if (run != null) run.close();
    }

    /**
     * Hit runs end when the level changes, after 16 time units, or when closed. Sweeps also end
     * when the owner entity is gone or dead, after 8 time units without a sample, or when effects
     * are disabled.
     */
    public static void tick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        double time = now();
        HITS.removeIf(r -> {
            if (r.level != level || time - r.birth > 16.0 || r.closed) { r.close(); return true; }
            return false;
        });
        SWINGS.values().removeIf(r -> {
            Entity e = level == null ? null : level.m_6815_(r.owner);
            if (r.level != level || e == null || !e.m_6084_()
                    || time - r.lastSample > 8.0 || !enabled()) { r.close(); return true; }
            return false;
        });
        // Keeps the highest particle total seen in any tick.
        peakParticles = Math.max(peakParticles, particles());
    }

    public static int active() { return HITS.size() + SWINGS.size(); }
    public static int particles() {
        int n = 0;
        for (var r : HITS) n += r.count();
        for (var r : SWINGS.values()) n += r.count();
        return n;
    }
    /**
     * Closes every run and forgets dedupe and motion state but keeps loaded definitions. reload()
     * also forgets those and failed keys, so resources are read again.
     */
    public static void clear() {
        for (var r : HITS) r.close();
        for (var r : SWINGS.values()) r.close();
        HITS.clear(); SWINGS.clear(); SEEN.clear(); MOTION.clear();
    }
    public static void reload() { clear(); DEFINITIONS.clear(); FAILED.clear(); }
    /**
     * Limits x to the range 0 to 1.
     */
    private static float clamp(double x) { return (float) Math.max(0.0, Math.min(1.0, x)); }
    private static double random(int seed, int i) { return HitRiftShape.unit(seed, i); }

    /**
     * One FX runtime plus its manually posed particles. The runtime calls back into
     * updateFXObjectFrame and updateFXObjectTick for each object, and those callbacks flush queued
     * particles and retire objects once closed.
     */
    private static final class Run implements IEffect {
        /**
         * The level at creation. tick() compares it with the current level to drop runs that
         * outlive a world change.
         */
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        final FXRuntime runtime; final Vec3 origin; final Quaternionf orientation; final int seed; final int owner;
        final boolean critical; final double birth = now(); double lastSample = birth; double lastEmit = -100;
        volatile boolean closed; volatile boolean sweep; volatile Vec3 headPosition;
        /**
         * Copy-on-write, so the frame loop iterates a snapshot while add() and removeIf change the
         * list.
         */
        final List<Particle> particles = new CopyOnWriteArrayList<>();
        /**
         * Particles wait here until the emitter's next tick callback, which is the only place they
         * are handed to emitParticle.
         */
        final Map<ParticleEmitter, ConcurrentLinkedQueue<Particle>> pending = new ConcurrentHashMap<>();

        Run(FX fx, Vec3 at, Vec3 direction, boolean critical, int seed, boolean sweep, int owner) {
            this.origin = at; this.critical = critical; this.seed = seed; this.sweep = sweep;
            this.owner = owner;
            this.orientation = impactOrientation(direction, seed, owner);
            this.runtime = fx.createRuntime(true);
            runtime.root.updatePos(new Vector3f((float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_));
            // Particles are spawned manually, so the emitters' own emission is switched off.
            for (IFXObject object : runtime.objects.values()) if (object instanceof ParticleEmitter e) {
                e.config.emission.setEmissionRate(NumberFunction.constant(0));
                e.config.emission.getBursts().clear();
            }
        }

        @Override public Level getLevel() { return level; }
        /**
         * Starts the runtime, then queues a fixed number of particles per emitter name (shards
         * drop from 10 to 5 at low quality, and any unlisted emitter gets one). All get life 16
         * and zero position; their shape comes entirely from pose().
         */
        void emit() {
            runtime.emmit(this);
            for (IFXObject object : runtime.objects.values()) if (object instanceof ParticleEmitter e) {
                int count = switch (e.getName()) {
                    case "streak" -> 8;
                    case "flash" -> 2;
                    case "shard" -> WeaponVfxManager.quality() < 0.5 ? 5 : 10;
                    case "edge" -> 3;
                    case "ring" -> 2;
                    default -> 1;
                };
                for (int i = 0; i < count; i++) add(e.getName(), i, Vec3.f_82478_, Vec3.f_82478_, 16f, 1f);
            }
        }

        /**
         * Ignored once closed or when the name is not a particle emitter. A new particle is also
         * refused when the emitter already owns its configured maximum of live particles.
         */
        void add(String name, int index, Vec3 position, Vec3 velocity, float life, float size) {
            if (closed || !(runtime.findObject(name) instanceof ParticleEmitter e)) return;
            long owned = particles.stream().filter(p -> p.getEmitter() == e && !p.isRemoved()).count();
            if (owned >= e.config.getMaxParticles()) return;
            Particle p = new Particle(e, this, name, index, position, velocity, life, size);
            particles.add(p);
            pending.computeIfAbsent(e, k -> new ConcurrentLinkedQueue<>()).add(p);
        }

        /**
         * Runs every frame. It moves trails to the blade tip and re-poses live particles of this
         * emitter so motion is smooth between ticks.
         */
        @Override public void updateFXObjectFrame(IFXObject object, float partial) {
            if (closed) { retire(object); return; }
            if (object instanceof TrailEmitter && headPosition != null) object.updatePos(headPosition.m_252839_());
            for (Particle p : particles) if (p.getEmitter() == object && !p.isRemoved()) p.pose();
        }

        /**
         * On tick, drains this emitter's queue into Photon and drops particles that pose() has
         * marked removed.
         */
        @Override public void updateFXObjectTick(IFXObject object) {
            if (closed) { retire(object); return; }
            if (object instanceof ParticleEmitter e) {
                var queue = pending.get(e);
                if (queue != null) for (Particle p; (p = queue.poll()) != null;) e.emitParticle(p);
            } else if (object instanceof TrailEmitter && headPosition != null) object.updatePos(headPosition.m_252839_());
            particles.removeIf(p -> p.getEmitter() == object && p.isRemoved());
        }

        /**
         * Discards queued and not-yet-added particles, then removes the object from the runtime.
         */
        private void retire(IFXObject object) {
            if (object instanceof ParticleEmitter e) {
                var q = pending.remove(e);
                if (q != null) q.clear();
                e.waitToAdded.clear();
            }
            object.remove(true);
        }
        /**
         * A closed run counts zero. Sweeps count one extra on top of their live particles.
         */
        int count() { return closed ? 0 : (int) particles.stream().filter(p -> !p.isRemoved()).count() + (sweep ? 1 : 0); }
        /**
         * Only marks and empties the run. Each FX object is actually removed on its next callback
         * through retire().
         */
        void close() { closed = true; particles.clear(); pending.clear(); }
    }

    private static final class Particle extends TileParticle {
        final Run run; final String part; final int index; final Vec3 start, velocity;
        final double born; final float life; final float baseSize;

        Particle(ParticleEmitter e, Run run, String part, int index, Vec3 start, Vec3 velocity, float life, float size) {
            // Seeding the random source from the run seed and index makes each particle's base
            // random state repeatable for the same hit.
            super(e, e.config, RandomSource.m_216335_(run.seed * 31L + index));
            this.run = run; this.part = part; this.index = index; this.start = start;
            this.velocity = velocity; this.life = life; this.baseSize = size; this.born = now();
            // The base lifetime is two more than life (5.5 gives 7), while pose() removes the
            // particle as soon as its clock age reaches life.
            setLifetime((int) life + 2); pose();
        }

        @Override public void renderInternal(VertexConsumer buffer, Camera camera, float partial) {
            if (!part.equals("wound") && !part.equals("edge")) {
                super.renderInternal(buffer, camera, partial); return;
            }
            // Wound and edge parts are drawn as a subdivided, folded sheet.
            Vector3f at = getLocalPos(partial).mulPosition(getSpaceTransform());
            Vec3 cam = camera.m_90583_(); Vector4f color = getRealColor(partial);
            Vector3f size = getRealSize(partial), rotation = getRealRotation(partial);
            Quaternionf q = new Quaternionf().rotateXYZ(rotation.x, rotation.y, rotation.z);
            Vector3f scale = getSpaceScale(); int light = getRealLight(partial);
            float age = (float) (now() - born);
            // 8 by 12 cells make 96 quads, 384 vertices per particle.
            int nx = 8, ny = 12;
            for (int y = 0; y < ny; y++) for (int x = 0; x < nx; x++) {
                float u0 = x / (float) nx, u1 = (x + 1) / (float) nx, v0 = y / (float) ny, v1 = (y + 1) / (float) ny;
                for (int i = 0; i < 4; i++) {
                    // Corner order per cell is (u0,v1), (u0,v0), (u1,v0), (u1,v1). px and py map
                    // the sheet onto -1 to 1 with +y upward.
                    float u = i == 0 || i == 1 ? u0 : u1, v = i == 0 || i == 3 ? v1 : v0;
                    float px = (u - .5f) * 2, py = (.5f - v) * 2;
                    // The fold is a parabolic bow across the width plus a diagonal wave. Edge
                    // layers add a ripple that grows with index and drifts with age.
                    float fold = .10f * px * px + .055f * (float) Math.sin(py * 4 + px * 3);
                    if (part.equals("edge")) fold += index * .035f * (float) Math.sin(py * 6 - age * .35);
                    Vector3f point = q.transform(new Vector3f(px * size.x, py * size.y,
                            fold * clamp((11 - age) / 4))).mul(scale);
                    // The fold depth stays full until age 7 and flattens to zero by age 11.
                    // Vertices are written relative to the camera with UV, color and light.
                    buffer.m_5483_(point.x + at.x - cam.f_82479_, point.y + at.y - cam.f_82480_,
                            point.z + at.z - cam.f_82481_).m_7421_(u, v)
                            .m_85950_(color.x, color.y, color.z, color.w).m_85969_(light).m_5752_();
                }
            }
        }

        /**
         * Computes position, size, rotation and alpha purely from age since birth, so repeated
         * calls in the same frame give the same result.
         */
        void pose() {
            float t = (float) (now() - born);
            if (t >= life) { setRemoved(true); return; }
            Vec3 pos = Vec3.f_82478_; float sx = 1, sy = 1, sz = 1, alpha = 1, rz = 0, rx = 0, ry = 0;
            float power = run.critical ? 1.10f : 1.0f;
            Quaternionf q = new Quaternionf(run.orientation);
            // Sweep particles drift in a straight line from their start at their velocity, with no
            // orientation, and fade quadratically. Flow is stretched 3.5 times in height, and
            // other parts tumble.
            if (run.sweep) {
                pos = start.m_82549_(velocity.m_82490_(t)); q.identity();
                float fade = clamp(1f - t / life); alpha = .65f * fade * fade;
                sx = baseSize; sy = part.equals("flow") ? baseSize * 3.5f : baseSize; sz = baseSize;
                if (!part.equals("flow")) { rx = t * .3f; ry = t * .2f; rz = index; }
            } else {
                // The opening eases out cubically from 0.12 to 1 over 1.7. Example: t = 0.85 gives
                // 0.12 + 0.88*(1 - 0.5^3) = 0.89.
                float open = .12f + .88f * (1f - (float) Math.pow(1 - clamp(t / 1.7), 3));
                float closing = clamp((t - 3f) / 8f);
                // Collapse is 1 minus a smoothstep of closing, which runs from t = 3 to t = 11. At
                // t = 7, closing is 0.5 and collapse is 0.5.
                float collapse = 1f - closing * closing * (3f - 2f * closing);
                switch (part) {
                    case "wound" -> {
                        // At full collapse the wound keeps 8% of its width and 32% of its height,
                        // and it fades in over 0.45 and out between t = 8 and t = 11.
                        sx = .61f * power * open * (.08f + .92f * collapse);
                        sy = .69f * power * open * (.32f + .68f * collapse); sz = 1f;
                        alpha = clamp(t / .45) * clamp((11f - t) / 3f);
                    }
                    case "edge" -> {
                        sx = .61f * power * open * (.08f + .92f * collapse) * (1f + index * .035f);
                        sy = .69f * power * open * (.32f + .68f * collapse); sz = 1f;
                        alpha = (index == 0 ? .62f : .20f) * clamp(t / .5) * collapse;
                        // Edge layers step outward in z by 0.065 per index and fan slightly about
                        // index 1. Layer 0 is the strongest.
                        pos = new Vec3((index - 1) * .015, 0, .025 + index * .065);
                        ry = (index - 1) * .13f; rz = (index - 1) * .025f;
                    }
                    case "flash" -> {
                        // The flash doubles from 0.4 to 0.8 in its first time unit and is gone by
                        // t = 2.6.
                        float fade = clamp(1 - t / 2.6); sx = power * (.4f + .4f * clamp(t)); sy = sx; sz = 1f; alpha = .48f * fade * fade;
                        pos = new Vec3(0, 0, .32); rz = index * 1.57f; ry = index * .50f;
                    }
                    case "ring" -> {
                        // Each ring starts 0.7 + 0.65*index after birth and stays invisible until
                        // then. It then grows from 0.12 to 1.30 with an ease-out over 5 time units
                        // while fading.
                        float a = t - .7f - index * .65f, p = clamp(a / 5f);
                        sx = sy = power * (.12f + 1.18f * (1f - (1f - p) * (1f - p)));
                        sz = 1f; alpha = a < 0 ? 0 : .24f * (1f - p) * (1f - p);
                        rx = .3f + index * .9f; ry = -.3f - index * .55f;
                        pos = new Vec3(0, 0, .28 + index * .05);
                    }
                    case "shard", "streak" -> {
                        float age = Math.max(0, t - .7f), fade = clamp((11f - t) / 4f);
                        // Index times 2.399 radians spreads fragments around an ellipse, turned by
                        // a per-hit random angle. They stay hidden for 0.7, then move outward with
                        // a small downward pull of 0.0015*age².
                        double angle = index * 2.399 + random(run.seed, 2) * 6.28;
                        double oy = Math.sin(angle) * .45;
                        double ox = Math.cos(angle) * .13 + oy * .36;
                        double speed = .035 + random(run.seed, index + 8) * .045;
                        pos = new Vec3(ox + Math.cos(angle) * age * speed * 1.35,
                                oy + Math.sin(angle) * age * speed * .80 - age * age * .0015,
                                .18 + age * (.018 + random(run.seed, index + 30) * .035));
                        float f = power * (float) (.07 + random(run.seed, index + 50) * .075);
                        sx = sy = sz = f; alpha = t < 0.7 ? 0 : .85f * fade;
                        rx = (float) angle + age * .24f; ry = index + age * .31f; rz = (float) angle + age * .19f;
                        if (part.equals("streak")) { sx = .012f; sy = .10f; sz = 1f; alpha *= .75f; }
                    }
                }
                // Impact offsets are built in the rift's local frame and rotated into world
                // orientation here.
                Vector3f offset = q.transform(new Vector3f((float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_));
                pos = new Vec3(offset.x, offset.y, offset.z);
            }
            // The local spin is applied after the base orientation and converted to Euler angles.
            // Previous and current values are set equal, so Photon does no interpolation of its
            // own.
            q.rotateXYZ(rx, ry, rz); Vector3f angles = q.getEulerAnglesXYZ(new Vector3f());
            setLocalPos((float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_, true);
            sizeXo = sizeX = sx; sizeYo = sizeY = sy; sizeZo = sizeZ = sz;
            rotationXo = rotationX = angles.x; rotationYo = rotationY = angles.y; rotationZo = rotationZ = angles.z;
            // Color stays white, so tint comes from the emitter config or texture and only alpha
            // varies.
            bo = b = 1f; go = g = 1f; ro = r = 1f; ao = alpha; a = alpha;
            // Counts every pose call of a visible particle, so the total grows once per frame per
            // particle.
            if (alpha > .01) drawnParticles++;
        }
    }
}
