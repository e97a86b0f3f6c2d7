/*
 * Draws glowing thread and dust particles around Orion entities near the camera that have a render
 * view, using a client-side Photon effect. Each client tick, tick picks up to eight eligible
 * owners nearest the camera, creates or refreshes one Idle effect per owner and spawns dust on a
 * timer. The same pass closes effects whose owner no longer qualifies. Each render frame, frame
 * re-poses the particles of recently seen effects. The emitters never spawn anything themselves:
 * Idle queues MoonParticle instances and drains them into the emitters on the Photon tick
 * callback, and every pose recomputes position, rotation and colour from the owner's view. All
 * state is static, keyed by owner UUID, and is reset whenever the level changes.
 */
package dev.belnerix.orion;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrionMoontraces {
    private static final ResourceLocation RESOURCE = new ResourceLocation("belnerix", "fx/orion/idle_moon.fx");
    private static final int MAX_OWNERS = 8, MAX_PARTICLES = 18;
    /**
     * Live effects keyed by owner UUID; LinkedHashMap keeps creation order for iteration and
     * closing.
     */
    private static final Map<UUID, Idle> ACTIVE = new LinkedHashMap<>();
    /**
     * Cached effect definition; null until the first successful load and again after reload.
     */
    private static FX definition;
    private static Frustum frustum;
    private static ClientLevel world;
    /**
     * Game time of the current tick, plus the partial tick while in frame; every pose reads it for
     * ages and fades.
     */
    private static double clock;
    /**
     * Diagnostic counters exposed through metrics; clear and reload never reset them.
     */
    public static long created, closed, particlesCreated, tickNanos, frameNanos, tickSamples, frameSamples, nativeFrameNanos;
    public static int failures, peakOwners, peakParticles;

    private OrionMoontraces() {}

    @SubscribeEvent
    public static void visibility(RenderLevelStageEvent event) {
        // Keeps this stage's frustum for culling in tick; while it is null, tick skips the frustum
        // test.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) frustum = event.getFrustum();
    }

    /**
     * Closes every effect before emptying the map so each runtime is destroyed, then forgets the
     * level so the next tick adopts whatever level it is given.
     */
    public static void clear() {
        for (Idle idle : ACTIVE.values()) idle.close();
        ACTIVE.clear();
        world = null;
        frustum = null;
    }

    public static void reload() {
        clear();
        // Dropping the cached definition makes the next load read the resource again.
        definition = null;
    }

    public static Map<String, Object> metrics() {
        // Live particles are summed on demand, while peakParticles records the most any single
        // owner has held.
        int particles = ACTIVE.values().stream().mapToInt(i -> i.particles.size()).sum();
        return Map.ofEntries(
                Map.entry("owners", ACTIVE.size()), Map.entry("particles", particles), Map.entry("created", created),
                Map.entry("closed", closed), Map.entry("particlesCreated", particlesCreated), Map.entry("peakOwners", peakOwners),
                Map.entry("peakParticlesPerOwner", peakParticles), Map.entry("failures", failures), Map.entry("tickNanos", tickNanos),
                Map.entry("tickSamples", tickSamples), Map.entry("frameNanos", frameNanos),
                Map.entry("frameSamples", frameSamples), Map.entry("nativeFrameNanos", nativeFrameNanos));
    }

    public static List<Map<String, Object>> anchors() {
        ArrayList<Map<String,Object>> out = new ArrayList<>();
        // Only thread particles are reported, pairing each particle's world position with the
        // socket point the view gives for the same partial tick so the two can be compared.
        for (Idle idle : ACTIVE.values()) for (MoonParticle p : idle.particles) if (p.thread) {
            Vector3f at = p.getWorldPos(1f);
            Vec3 expected = idle.view.moonPoint(p.socket, (float)(clock - Math.floor(clock)));
            out.add(Map.of("owner", idle.owner.m_20148_().toString(), "socket", p.socket,
                    "expected", List.of(expected.f_82479_, expected.f_82480_, expected.f_82481_),
                    "particle", List.of(at.x, at.y, at.z)));
        }
        return out;
    }

    private static FX load() {
        if (definition != null) return definition;
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(RESOURCE)) {
            CompoundTag tag = NbtIo.m_128939_(in);
            FX fx = new FX();
            fx.setFxLocation(RESOURCE);
            fx.deserializeNBT(tag.m_128469_("fx"));
            // Exactly two top-level objects are required; Idle.add later looks them up by the
            // names thread and dust.
            if (fx.getMainFX().objects().size() != 2) throw new IllegalStateException("Expected thread and dust emitters");
            definition = fx;
            LoggerFactory.getLogger("OrionMoontraces").info("ORION_IDLE_MOON_LOADED resource={} emitters=2", RESOURCE);
            return fx;
        } catch (Exception ex) {
            ++failures;
            LoggerFactory.getLogger("OrionMoontraces").error("idle_moon.fx load failed", ex);
            return null;
        }
    }

    public static void tick(ClientLevel level) {
        long begin = System.nanoTime();
        // A new level discards every effect from the previous one before anything else reads
        // world.
        if (world != level) { clear(); world = level; }
        clock = level.m_46467_();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        ArrayList<OrionEntity> candidates = new ArrayList<>();
        // Candidates must pass the owner-state checks and have no active shift. They must also be
        // inside the 2304.0 cutoff (48 squared, matching the 48-block fade in pose), lie in the
        // frustum with their box inflated by 0.7, and have a renderer view.
        for (Entity entity : level.m_104735_()) if (entity instanceof OrionEntity orion && orion.m_6084_()
                && !orion.m_20145_() && orion.shiftStart() < 0L && orion.m_20182_().m_82557_(camera) < 2304.0
                && (frustum == null || frustum.m_113029_(orion.m_20191_().m_82400_(.7))) && OrionRenderer.VIEWS.containsKey(orion))
            candidates.add(orion);
        // Nearest first, so when more than eight qualify the closest eight are served.
        candidates.sort(Comparator.comparingDouble(o -> o.m_20182_().m_82557_(camera)));
        Set<UUID> visible = new HashSet<>();
        for (int i = 0; i < Math.min(MAX_OWNERS, candidates.size()); ++i) {
            OrionEntity orion = candidates.get(i);
            OrionRenderer.View view = OrionRenderer.VIEWS.get(orion);
            // A view that has not yet produced world and bow data is skipped for this tick.
            if (view.world == null || view.bowMatrix == null) continue;
            visible.add(orion.m_20148_());
            Idle idle = ACTIVE.get(orion.m_20148_());
            if (idle == null) {
                // The cap is checked again because effects kept from earlier ticks may still fill
                // all eight slots.
                if (ACTIVE.size() >= MAX_OWNERS) continue;
                FX fx = load();
                // Without a definition no effect can be made this tick, so the loop ends.
                if (fx == null) break;
                try {
                    idle = new Idle(orion, view, fx);
                    ACTIVE.put(orion.m_20148_(), idle);
                    ++created;
                    peakOwners = Math.max(peakOwners, ACTIVE.size());
                } catch (RuntimeException ex) {
                    ++failures;
                    LoggerFactory.getLogger("OrionMoontraces").error("Idle runtime failed", ex);
                    continue;
                }
            }
            // Refreshing lastSeen keeps the effect clear of the 20-tick expiry below and at full
            // strength in pose's 12-tick fade.
            idle.lastSeen = clock;
            idle.distance = orion.m_20182_().m_82554_(camera);
            idle.update();
        }
        // Covers every effect, including ones not refreshed this tick; an unrefreshed effect
        // survives up to 20 ticks and fades meanwhile.
        Iterator<Idle> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Idle idle = it.next();
            if (idle.owner.m_213877_() || !idle.owner.m_6084_() || idle.owner.m_20145_() || idle.owner.shiftStart() >= 0L
                    || idle.owner.m_9236_() != world || clock - idle.lastSeen >= 20.0
                    || idle.owner.m_20182_().m_82557_(camera) >= 2304.0) {
                idle.close();
                it.remove();
            }
        }
        tickNanos += System.nanoTime() - begin;
        ++tickSamples;
    }

    public static void frame(float partial) {
        if (world == null) return;
        long begin = System.nanoTime();
        clock = (double) world.m_46467_() + partial;
        // Only effects refreshed within the last two ticks are re-posed here; the rest are left to
        // the runtime's frame callback.
        for (Idle idle : ACTIVE.values()) if (clock - idle.lastSeen < 2.0) {
            idle.view.update();
            for (MoonParticle p : idle.particles) if (!p.isRemoved()) p.pose();
        }
        frameNanos += System.nanoTime() - begin;
        ++frameSamples;
    }

    private static double night() {
        // Position in the day cycle; for example t = 0.75 gives sin(0.5π) = 1, while t = 0.25
        // gives −1, which clamps to 0.
        double t = (world.m_46468_() % 24000L) / 24000.0;
        return Math.max(0.0, Math.sin((t - .5) * Math.PI * 2.0));
    }

    /**
     * One owner's Photon runtime and its particles; it serves as the runtime's IEffect so Photon
     * calls back into it each tick and frame.
     */
    private static final class Idle implements IEffect {
        final OrionEntity owner;
        final OrionRenderer.View view;
        final ClientLevel level = world;
        final FXRuntime runtime;
        final Vec3 origin;
        final RandomSource random;
        final List<MoonParticle> particles = new ArrayList<>();
        final Map<ParticleEmitter, ArrayDeque<MoonParticle>> pending = new HashMap<>();
        final double born = clock;
        double lastSeen = clock, nextDust, distance;
        boolean stopped;

        Idle(OrionEntity owner, OrionRenderer.View view, FX fx) {
            this.owner = owner;
            this.view = view;
            this.origin = owner.m_20182_();
            // Built from the low bits of the owner's UUID; MoonParticle draws its phase, lifetime,
            // scale, offset and drift from it.
            this.random = RandomSource.m_216335_(owner.m_20148_().getLeastSignificantBits());
            runtime = fx.createRuntime(true);
            // Only the root position is placed in world space; particles are posed relative to it.
            runtime.root.updatePos(origin.m_252839_());
            for (IFXObject object : runtime.objects.values()) if (object instanceof ParticleEmitter e) {
                e.config.setParallelUpdate(false);
                e.config.setParallelRendering(false);
                // With a zero rate and no bursts the emitters spawn nothing on their own, so every
                // particle arrives through add and the pending queues.
                e.config.emission.setEmissionRate(NumberFunction.constant(0));
                e.config.emission.getBursts().clear();
                e.config.setLooping(true);
                e.config.setDuration(200);
                e.m_107257_(200);
            }
            // Registers this Idle as the runtime's effect, so Photon calls updateFXObjectTick and
            // updateFXObjectFrame on it.
            runtime.emmit(this);
            OrionPhotonCompat.prepare(runtime);
            view.update();
            // One thread particle on each socket 0 to 4; threads live until the effect closes.
            for (int i = 0; i < 5; ++i) add(true, i);
        }

        @Override public Level getLevel() { return level; }

        void update() {
            particles.removeIf(TileParticle::isRemoved);
            view.update();
            if (clock >= nextDust) {
                // For example, distance 30 gives a 9-tick interval and no dust because 30 is not
                // under 36; distance 10 gives 3 ticks when night() exceeds 0.3 and 4 otherwise.
                nextDust = clock + (distance > 24.0 ? 9.0 : night() > .3 ? 3.0 : 4.0);
                if (distance < 36.0) add(false, random.m_188503_(5));
            }
        }

        void add(boolean thread, int socket) {
            // Adds are refused once closed or at 18 particles, which leaves room for 13 dust
            // beside the five threads.
            if (stopped || particles.size() >= MAX_PARTICLES) return;
            if (!(runtime.findObject(thread ? "thread" : "dust") instanceof ParticleEmitter emitter)) return;
            MoonParticle p = new MoonParticle(emitter, this, thread, socket);
            particles.add(p);
            // The particle is only queued here; it enters the emitter on the next tick callback.
            pending.computeIfAbsent(emitter, e -> new ArrayDeque<>()).add(p);
            ++particlesCreated;
            peakParticles = Math.max(peakParticles, particles.size());
        }

        @Override public void updateFXObjectTick(IFXObject object) {
            if (stopped) {
                // Once stopped, queued particles are dropped and each object the runtime still
                // ticks is removed.
                if (object instanceof ParticleEmitter e) e.waitToAdded.clear();
                object.remove(true);
                return;
            }
            if (object instanceof ParticleEmitter e) {
                ArrayDeque<MoonParticle> q = pending.get(e);
                if (q != null) while (!q.isEmpty()) e.emitParticle(q.removeFirst());
            }
        }

        @Override public void updateFXObjectFrame(IFXObject object, float partial) {
            long begin = System.nanoTime();
            // Poses only particles owned by the emitter being drawn, skipping removed ones.
            if (!stopped) for (MoonParticle p : particles) if (p.getEmitter() == object && !p.isRemoved()) p.pose();
            nativeFrameNanos += System.nanoTime() - begin;
        }

        void close() {
            // Guarded so a second close neither double-counts nor destroys the runtime again.
            if (stopped) return;
            stopped = true;
            ++closed;
            for (MoonParticle p : particles) p.setRemoved(true);
            pending.clear();
            runtime.destroy(true);
        }
    }

    /**
     * A particle whose whole state is recomputed by pose from the owner's view rather than
     * simulated; threads sit on a socket, while dust drifts from it for a short life.
     */
    private static final class MoonParticle extends TileParticle {
        final Idle idle;
        final boolean thread;
        final int socket;
        final double birth = clock;
        final double life;
        final double phase;
        final Vec3 offset, drift;
        final float scale;

        MoonParticle(ParticleEmitter e, Idle idle, boolean thread, int socket) {
            super(e, e.config, RandomSource.m_216327_());
            this.idle = idle;
            this.thread = thread;
            this.socket = socket;
            RandomSource random = idle.random;
            this.phase = random.m_188500_() * Math.PI * 2.0;
            // Threads never expire by age; dust lives 14 ticks plus a random count.
            this.life = thread ? Integer.MAX_VALUE : 14 + random.m_188503_(17);
            this.scale = thread ? 1f : (float) (2.0 + random.m_188500_() * 1.5);
            this.offset = thread ? Vec3.f_82478_ : new Vec3((random.m_188500_() - .5) * .4,
                    (random.m_188500_() - .5) * .45, (random.m_188500_() - .5) * .4);
            this.drift = new Vec3((random.m_188500_() - .5) * .006, .002 + random.m_188500_() * .002,
                    (random.m_188500_() - .5) * .006);
            setLifetime(thread ? Integer.MAX_VALUE : (int) life + 1);
            // Posed at once so position and colour are valid before the first render.
            pose();
        }

        void pose() {
            // Particles of a closed effect remove themselves on their next pose.
            if (idle.stopped) { setRemoved(true); return; }
            double age = clock - birth;
            if (!thread && age >= life) { setRemoved(true); return; }
            float partial = (float) (clock - Math.floor(clock));
            Vec3 anchor = idle.view.moonPoint(socket, partial);
            Vec3 direction = idle.view.moonDirection(socket, partial);
            double n = night();
            float alpha;
            if (thread) {
                // Breath cycles every 80 ticks, offset per socket by 0.93 radians; the factor .5 +
                // .5·breath² keeps alpha between half and all of the base.
                double breath = .5 + .5 * Math.sin((clock - idle.born) * Math.PI / 40.0 + socket * .93);
                alpha = (float) ((.92 + .04 * n) * (.5 + .5 * breath * breath));
            } else {
                double t = Math.max(0.0, age / life);
                // Dust brightens and dims as sin(πt): zero at birth, full at half life, zero at
                // death.
                alpha = (float) ((.9 + .06 * n) * Math.sin(Math.PI * t));
                float yaw = (float) -Math.toRadians(Mth.m_14189_(partial, idle.owner.f_19859_, idle.owner.m_146908_()));
                Vec3 local = offset.m_82549_(drift.m_82490_(age)).m_82520_(Math.sin(age * .12 + phase) * .012, 0,
                        Math.cos(age * .09 + phase) * .012);
                // Offset plus linear drift plus a small wobble is turned by the owner's
                // interpolated yaw, so dust keeps its place relative to the owner's facing.
                anchor = anchor.m_82549_(local.m_82524_(yaw));
                direction = new Vec3(Math.sin(phase) * .3, 1, Math.cos(phase) * .3).m_82541_();
            }
            // Three multiplicative fades follow: in over the effect's first 10 ticks, out over 12
            // ticks without a refresh, and out from distance 24 to 48; distance 36, for example,
            // halves alpha.
            alpha = (float) (alpha * Math.min(1.0, (clock - idle.born) / 10.0));
            alpha = (float) (alpha * Math.max(0.0, 1.0 - (clock - idle.lastSeen) / 12.0));
            if (idle.distance > 24.0) alpha = (float) (alpha * Math.max(0.0, (48.0 - idle.distance) / 24.0));
            // During any attack sockets 3 and 4 drop to 32 percent and the others to 75 percent.
            if (idle.owner.action() != OrionCombat.Attack.NONE.ordinal()) alpha *= socket >= 3 ? .32f : .75f;
            // Euler angles of the rotation taking +Y onto direction; current and previous fields
            // get the same values, so interpolating between them yields this pose.
            Vector3f angles = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), direction.m_252839_())
                    .getEulerAnglesXYZ(new Vector3f());
            rotationX = rotationXo = angles.x;
            rotationY = rotationYo = angles.y;
            rotationZ = rotationZo = angles.z;
            // Position relative to the runtime root, which sits at idle.origin.
            Vec3 local = anchor.m_82546_(idle.origin);
            setLocalPos((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_, true);
            sizeX = sizeXo = sizeY = sizeYo = sizeZ = sizeZo = scale;
            // The tint moves toward white at night, red from 0.84 to 0.92 and green from 0.91 to
            // 0.96.
            r = ro = (float) (.84 + .08 * n);
            g = go = (float) (.91 + .05 * n);
            b = bo = .99f;
            a = ao = alpha;
        }
    }
}
