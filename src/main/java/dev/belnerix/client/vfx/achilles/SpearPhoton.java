/*
 * Plays the spear's impact and motion effects through Photon FX definitions whose emitters never
 * emit on their own; instead impact() and motion() hand-build particles and queue them on a pooled
 * Run. A Run is found or made per FX key by create(), which loads and caches the definition and
 * starts the runtime with the Run as its IEffect. Photon then calls back into the Run each tick to
 * release queued particles and each frame to re-pose them from elapsed time. tick() must be called
 * regularly to close idle or stale runs, and reload() drops cached definitions so they are read
 * again.
 */
package dev.belnerix.client.vfx.achilles;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.effects.SpearSync;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Photon payloads: emitters whose particles are fed and posed by hand every frame.
 */
public final class SpearPhoton {
    /**
     * Parsed FX definitions by key; keys that failed to load go into failed instead, because
     * computeIfAbsent stores nothing when the loader returns null, so without that set every call
     * would retry the read.
     */
    private static final Map<String, FX> definitions = new HashMap<>();
    private static final Set<String> failed = new HashSet<>();
    private static final List<Run> runs = new ArrayList<>();
    private static final Map<String, Run> pools = new HashMap<>();
    /**
     * Running totals of started runs, failed loads and the highest particle count seen by tick().
     */
    public static int started;
    public static int failures;
    public static int peak;

    private SpearPhoton() {
    }

    private static double now() {
        // Time in ticks with the partial tick added, so ages and lifetimes computed from it
        // advance smoothly between ticks.
        return WeaponVfxManager.tickClock() + Minecraft.m_91087_().m_91296_();
    }

    private static boolean enabled() {
        return WeaponVfxConfig.PHOTON_ENABLED.get();
    }

    private static FX load(String key) {
        if (failed.contains(key)) return null;
        return definitions.computeIfAbsent(key, k -> {
            try (InputStream in = Minecraft.m_91087_().m_91098_()
                    .m_215595_(new ResourceLocation("belnerix", "fx/achilles/" + k + ".fx"))) {
                var tag = NbtIo.m_128939_(in);
                // Only format version 1 is accepted; any other value, like a missing resource or
                // parse error, lands in the catch and marks the key failed.
                if (tag.m_128451_("_version") != 1) throw new IOException("FX version");
                FX fx = new FX();
                fx.setFxLocation(new ResourceLocation("belnerix", "achilles/" + k));
                fx.deserializeNBT(tag.m_128469_("fx"));
                return fx;
            } catch (Exception ex) {
                failures++;
                failed.add(k);
                LoggerFactory.getLogger("AchillesPhoton").error("Cannot load Achilles FX {}", k, ex);
                return null;
            }
        });
    }

    private static Run create(String key, Vec3 at) {
        // Nothing is created while disabled, with no level, when the point is more than 32 blocks
        // (squared distance 1024) from the camera, or once all runs together hold 120 particles.
        if (!enabled() || Minecraft.m_91087_().f_91073_ == null
                || at.m_82557_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) > 1024
                || particles() >= 120) return null;
        Run run = pools.get(key);
        // A pooled run is reused unless it belongs to another level, was closed, or its origin
        // lies over 64 blocks (squared 4096) from the new point; particle positions are stored
        // relative to that origin.
        if (run != null && (run.level != Minecraft.m_91087_().f_91073_
                || run.origin.m_82557_(at) > 4096 || run.closed)) {
            run.close();
            runs.remove(run);
            pools.remove(key);
            run = null;
        }
        if (run == null) {
            FX fx = load(key);
            if (fx == null) return null;
            run = new Run(fx, at);
            runs.add(run);
            pools.put(key, run);
            // Starting the runtime with this Run as the effect routes Photon's tick and frame
            // callbacks to it.
            run.runtime.emmit(run);
            started++;
        }
        // Refreshing lastUsed is what keeps the run alive through tick().
        run.lastUsed = now();
        return run;
    }

    private static Quaternionf orientation(Vec3 direction) {
        // Turns +Z onto the direction; a near-zero direction falls back to +Z itself, giving the
        // identity rotation.
        return new Quaternionf().rotationTo(new Vector3f(0, 0, 1), direction.m_82556_() < 1.0E-6
                ? new Vector3f(0, 0, 1) : direction.m_82541_().m_252839_());
    }

    private static Vec3 rotate(Quaternionf q, Vec3 v) {
        Vector3f p = q.transform(v.m_252839_());
        return new Vec3(p.x, p.y, p.z);
    }

    public static void impact(SpearSync.Visual v) {
        Run r = create(v.sweep() ? "impact" : "thrust_impact", v.point());
        if (r == null) return;
        Quaternionf q = orientation(v.direction());
        float quality = WeaponVfxManager.quality();
        // Thrusts get one ring, or two at tier 2 when quality is above 0.5; sweeps get none.
        if (!v.sweep()) for (int i = 0; i < (v.tier() == 2 && quality > .5 ? 2 : 1); i++)
            r.add("ring", i, v.point(), Vec3.f_82478_, 4.5f, .35f, q, v.tier(), v.absolute());
        if (!v.sweep()) {
            r.add("flash", 0, v.point(), Vec3.f_82478_, 2.4f, .32f + .08f * v.tier(), q, v.tier(), v.absolute());
        }
        // Below 0.5 quality only 2 debris particles; otherwise a tier 1 thrust gets 4 + 1 = 5, the
        // first 3 as shards and the rest as flows, living 5, 6, 7, 5, 6 ticks.
        int count = quality < .5 ? 2 : (v.sweep() ? 3 : 4) + v.tier();
        for (int i = 0; i < count; i++) {
            double angle = i * 2.399;
            // Each particle steps 2.399 rad around the local Z axis so the spray does not line up,
            // drifts backwards along -Z, and the whole vector is scaled by tier before being
            // turned into world space.
            Vec3 local = new Vec3(Math.cos(angle), Math.sin(angle), v.sweep() ? -.3 : -.65)
                    .m_82490_((v.sweep() ? .06 : .09) + .015 * v.tier());
            r.add(i < (v.sweep() ? 2 : 3) ? "shard" : "flow", i, v.point(), rotate(q, local),
                    5 + i % 3, v.sweep() ? .04f : .065f, q, v.tier(), v.absolute());
        }
        if (v.absolute())
            r.add("flow", 9, v.point(), rotate(q, new Vec3(0, 0, .15)), 3, .12f, q, v.tier(), true);
    }

    public static void motion(Vec3 root, Vec3 tip, Vec3 velocity, int tier, boolean sweep) {
        if (WeaponVfxManager.quality() < .4) return;
        Vec3 direction = tip.m_82546_(root).m_82541_();
        // A sweep is anchored at the tip, a thrust 60% of the way from root to tip.
        Vec3 at = sweep ? tip : root.m_165921_(tip, .6);
        Run r = create("motion", at);
        if (r == null) return;
        Quaternionf q = orientation(direction);
        Vec3 tangent = velocity.m_82541_().m_82490_(.04);
        if (sweep) {
            r.add("flow", 0, at, tangent, 3, .022f, q, tier, false);
        } else for (int i = 0; i < (tier == 0 ? 2 : 3); i++)
            r.add("flow", i, root.m_165921_(tip, .3 + i * .2), direction.m_82490_(.19 + i * .025),
                    3, .036f, q, tier, false);
        if (tier > 0) r.add("shard", 1, at, tangent.m_82490_(.6), 3, .027f, q, tier, false);
    }

    public static void tick() {
        double n = now();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        runs.removeIf(r -> {
            // A run is dropped when the level changed, after 9 idle ticks, after 1 idle tick once
            // it has no particles, or when the feature is disabled; the pool entry is removed by
            // identity since its key is not stored on the run.
            if (r.level != level || n - r.lastUsed > 9.0
                    || (r.particles.isEmpty() && n - r.lastUsed > 1) || !enabled()) {
                r.close();
                pools.values().removeIf(value -> value == r);
                return true;
            }
            return false;
        });
        peak = Math.max(peak, particles());
    }

    public static int particles() {
        int n = 0;
        for (Run r : runs) n += r.particles.size();
        return n;
    }

    public static int active() {
        return runs.size();
    }

    public static void clear() {
        for (Run r : runs) r.close();
        runs.clear();
        pools.clear();
    }

    public static void reload() {
        clear();
        definitions.clear();
        failed.clear();
    }

    private static final class Run implements IEffect {
        /**
         * Captured at construction and compared by reference, so a level change makes the run
         * stale.
         */
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        final FXRuntime runtime;
        final Vec3 origin;
        double lastUsed = SpearPhoton.now();
        volatile boolean closed;
        /**
         * Concurrent collections let the Photon callbacks iterate and drain while add() appends.
         */
        final java.util.List<Particle> particles = new CopyOnWriteArrayList<>();
        final Map<ParticleEmitter, ConcurrentLinkedQueue<Particle>> pending =
                new ConcurrentHashMap<>();

        Run(FX fx, Vec3 point) {
            origin = point;
            runtime = fx.createRuntime(true);
            runtime.root.updatePos(point.m_252839_());
            // Emitters only carry particles fed through add(); their own emission is switched off.
            for (IFXObject o : runtime.objects.values()) if (o instanceof ParticleEmitter e) {
                e.config.setDuration(200);
                e.config.setLooping(true);
                e.config.setMaxParticles(64);
                e.config.emission.setEmissionRate(NumberFunction.constant(0));
                e.config.emission.getBursts().clear();
            }
        }

        @Override
        public Level getLevel() {
            return level;
        }

        void add(String part, int index, Vec3 position, Vec3 velocity, float life, float size,
                 Quaternionf orientation, int tier, boolean absolute) {
            // Each run holds at most 96 live particles; a part name that is missing or is not a
            // particle emitter is silently skipped.
            if (closed || particles.size() >= 96) return;
            if (runtime.findObject(part) instanceof ParticleEmitter e) {
                Particle p = new Particle(e, this, part, index, position.m_82546_(origin),
                        velocity, life, size, orientation, tier, absolute);
                particles.add(p);
                // Particles are queued rather than emitted here; the emitter picks them up on its
                // next tick callback.
                pending.computeIfAbsent(e, k -> new ConcurrentLinkedQueue<>()).add(p);
            }
        }

        @Override
        public void updateFXObjectTick(IFXObject o) {
            if (closed) {
                // Closing only sets a flag, so each emitter is removed lazily here on its next
                // callback.
                retire(o);
                return;
            }
            if (o instanceof ParticleEmitter e) {
                ConcurrentLinkedQueue<Particle> q = pending.get(e);
                if (q != null) {
                    for (Particle p; (p = q.poll()) != null; ) e.emitParticle(p);
                }
            }
            // Pruning dead particles on tick is what eventually lets tick() see the run as empty.
            particles.removeIf(p -> p.getEmitter() == o && p.isRemoved());
        }

        @Override
        public void updateFXObjectFrame(IFXObject o, float partial) {
            if (closed) {
                retire(o);
                return;
            }
            // Re-posing every frame, not every tick, keeps motion smooth because pose() reads the
            // partial-tick clock.
            for (Particle p : particles) if (p.getEmitter() == o && !p.isRemoved()) p.pose();
        }

        void retire(IFXObject o) {
            if (o instanceof ParticleEmitter e) {
                ConcurrentLinkedQueue<Particle> q = pending.remove(e);
                if (q != null) q.clear();
                e.waitToAdded.clear();
            }
            o.remove(true);
        }

        void close() {
            closed = true;
            pending.clear();
            particles.clear();
        }
    }

    private static final class Particle extends TileParticle {
        final Run run;
        final String part;
        final int index;
        final Vec3 start;
        final Vec3 velocity;
        final float life;
        final float base;
        final double born = SpearPhoton.now();
        final Quaternionf orientation;
        final int tier;
        final boolean absolute;

        Particle(ParticleEmitter e, Run r, String part, int index, Vec3 start, Vec3 velocity,
                 float life, float size, Quaternionf orientation, int tier, boolean absolute) {
            // Seeding from index and tier makes the base particle's randomness repeat for the same
            // slot.
            super(e, e.config, RandomSource.m_216335_(index * 31L + tier));
            run = r;
            this.part = part;
            this.index = index;
            this.start = start;
            this.velocity = velocity;
            this.life = life;
            base = size;
            this.orientation = new Quaternionf(orientation);
            this.tier = tier;
            this.absolute = absolute;
            // The engine lifetime runs 2 ticks past the fade window so that pose() normally
            // removes the particle itself.
            setLifetime((int) life + 2);
            pose();
        }

        void pose() {
            float elapsed = (float) (SpearPhoton.now() - born);
            // Fade falls linearly from 1 at birth to 0 after life ticks, when the particle removes
            // itself.
            float fade = Math.max(0, 1 - elapsed / life);
            if (fade <= 0) {
                setRemoved(true);
                return;
            }
            float sx = base, sy = base, sz = base;
            float alpha = fade * fade * (.6f + .16f * tier);
            Vec3 local = start.m_82549_(velocity.m_82490_(elapsed));
            Quaternionf q = new Quaternionf(orientation);
            if (part.equals("ring")) {
                // Each further ring starts later and grows towards its full radius.
                float delay = index * .45f, age = Math.max(0, elapsed - delay);
                // Ring radius eases towards its full size: at tier 0, index 0 and age 1 it is 0.14
                // + 0.7 × (1 − e^−1.2) ≈ 0.63; the second ring is 20% larger and fainter.
                sx = sy = (.14f + (.7f + .12f * tier)
                        * (1 - (float) Math.exp(-age * 1.2))) * (index == 0 ? 1 : 1.2f);
                sz = 1;
                alpha = elapsed < delay ? 0
                        : (float) Math.pow(fade, 1.15) * (index == 0 ? .95f : .45f)
                        * (absolute ? 1.15f : 1);
                // Rings ignore velocity and sit just behind the impact point, each further ring
                // slightly further back.
                local = start.m_82549_(rotate(orientation, new Vec3(0, 0, -.025 - index * .025)));
            } else if (part.equals("flash")) {
                // The flash widens from 0.7 to 1.3 times its base size as it fades.
                sx = sy = base * (.7f + .6f * (1 - fade));
                sz = 1;
                alpha = fade * fade * (absolute ? 1 : .82f);
            } else if (part.equals("flow")) {
                sx = base * .3f;
                sy = base * (index == 9 ? 7 : 3);
                sz = 1;
                q.rotateZ(index * 2.399f);
            } else {
                // Anything else, such as a shard, tumbles about all three axes over time.
                q.rotateXYZ(index + elapsed * .25f, index * .7f + elapsed * .35f, elapsed * .2f);
            }
            Vector3f pos = local.m_252839_();
            setLocalPos(pos.x, pos.y, pos.z, true);
            Vector3f angles = q.getEulerAnglesXYZ(new Vector3f());
            // Current and previous values are set together so interpolation never blends with
            // stale values from the last tick.
            sizeXo = sizeX = sx;
            sizeYo = sizeY = sy;
            sizeZo = sizeZ = sz;
            rotationX = rotationXo = angles.x;
            rotationY = rotationYo = angles.y;
            rotationZ = rotationZo = angles.z;
            bo = b = 1;
            go = g = 1;
            ro = r = 1;
            ao = a = alpha;
        }
    }
}
