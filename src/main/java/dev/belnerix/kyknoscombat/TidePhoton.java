/*
 * Drives client-side water effects for nearby KyknosFighter entities by using Photon FX
 * definitions loaded from resources. Each tick, tick() keeps one Owner for each of the six nearest
 * fighters within 48 blocks. Each Owner starts, feeds and closes Run effects as the fighter's
 * movement phase, attack, low value and rage state change. The network callbacks impact() and
 * slash() start short one-off runs. Every Run silences its particle emitters, so only
 * WaterParticles queued through add() appear; they are handed to the emitter on its tick and posed
 * from the latest Sample. frame() has no effect until tick() has stored the current level, and
 * clear() resets all shared state when that level changes.
 */
package dev.belnerix.kyknoscombat;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.trail.TrailEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class TidePhoton {
    private static final Logger LOG = LoggerFactory.getLogger("belnerix/KyknosPhoton");
    /**
     * The caps chain together: 6 owners, 6 * 8 = 48 concurrent runs, and 48 * 15 = 720 live
     * particles across all runs.
     */
    public static final int MAX_BOSSES = 6;
    public static final int MAX_RUNS = MAX_BOSSES * 8;
    public static final int MAX_PARTICLES = MAX_RUNS * 15;
    /**
     * Parsed FX definitions are cached per key. A key that fails once stays in FAILED and is not
     * retried until reload() clears both sets.
     */
    private static final Map<String, FX> DEFINITIONS = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * OWNERS is keyed by fighter UUID and keeps insertion order.
     */
    private static final Map<UUID, Owner> OWNERS = new LinkedHashMap<>();
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * Serials of hits already handled by impact(). Insertion order lets the oldest entries be
     * evicted once there are more than 256.
     */
    private static final LinkedHashMap<Long, Boolean> SEEN = new LinkedHashMap<>();
    /**
     * Open projectile runs from slash(), keyed by "uuid:serial", so the end stage can close the
     * right one.
     */
    private static final Map<String, Run> SLASHES = new HashMap<>();
    /**
     * The level that every owner and run belongs to. tick() clears everything when the client's
     * level differs from this one.
     */
    private static ClientLevel level;
    /**
     * The shared time base in ticks. tick() sets it to whole game time, and frame() adds the
     * partial tick. Run deadlines (until) and particle ages (born) are measured against it.
     */
    private static volatile double clock;
    /**
     * Diagnostic counters. emitted counts add() calls that succeed, created counts runs that
     * start, closed counts close() calls, drawn counts poses with visible alpha, and submitted and
     * warningSubmitted count custom rage quads.
     */
    public static long emitted;
    public static long created;
    public static long closed;
    public static long drawn;
    public static long submitted;
    public static long nativeQueued;
    public static long warningSubmitted;
    public static int failures;
    public static int peakParticles;
    public static int peakRuns;
    /**
     * Reset to 96 at each tick and decremented by every add(). Effects started from impact() or
     * slash() between ticks draw on whatever budget is left.
     */
    private static int spawnBudget;

    public static int active() { return RUNS.size(); }
    public static int owners() { return OWNERS.size(); }
    /**
     * Closed runs report zero, so they stop counting toward MAX_PARTICLES as soon as they close,
     * even before tick() removes them. Every add() calls this, so it loops over all runs each
     * time.
     */
    public static int particles() {
        int n = 0;
        for (Run r : RUNS) n += r.count();
        return n;
    }

    /**
     * Closing the runs first means no effect keeps using a definition that has just been dropped.
     * After the caches are cleared, the next start() reads the resource again and also retries
     * keys that failed before.
     */
    public static void reload() {
        clear("reload");
        DEFINITIONS.clear();
        FAILED.clear();
        LOG.info("KYKNOS_PHOTON_RELOAD cleared=true");
    }

    /**
     * Every run an Owner holds was added to RUNS by start(), so closing RUNS here also covers the
     * runs of the owners dropped below without calling Owner.stop().
     */
    public static void clear(String reason) {
        for (Run r : RUNS) r.close(reason);
        RUNS.clear();
        OWNERS.clear();
        SEEN.clear();
        SLASHES.clear();
    }

    /**
     * Returns the cached FX or null. On a miss, the key maps to a resource path, for example
     * "aura" becomes belnerix:fx/kyknos_tide/kyknos_tide_aura.fx. The file is read as NBT, and its
     * "fx" compound is deserialized into a new FX. Any exception or linkage error caches the key
     * as failed and returns null.
     */
    private static FX load(String key) {
        if (FAILED.contains(key)) return null;
        FX f = DEFINITIONS.get(key);
        if (f != null) return f;
        ResourceLocation path = new ResourceLocation("belnerix",
                "fx/kyknos_tide/kyknos_tide_" + key + ".fx");
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(path)) {
            CompoundTag n = NbtIo.m_128939_(in);
            // Files whose _version field is not 1 are rejected and follow the same failure path as
            // unreadable files.
            if (n.m_128451_("_version") != 1) throw new IllegalArgumentException("FX version must be 1");
            f = new FX();
            f.setFxLocation(new ResourceLocation("belnerix",
                    "kyknos_tide/kyknos_tide_" + key));
            f.deserializeNBT(n.m_128469_("fx"));
            DEFINITIONS.put(key, f);
            LOG.info("KYKNOS_PHOTON_LOAD resource={} objects={}", path,
                    f.getMainFX().objects().size());
            return f;
        } catch (Exception | LinkageError ex) {
            FAILED.add(key);
            failures++;
            LOG.error("Kyknos Photon resource failed: " + path, ex);
            return null;
        }
    }

    /**
     * Returns null when 48 runs are already active, when the definition is unavailable, or when
     * the runtime throws, so every caller checks for null. A duration of 0 makes the run
     * open-ended until it is closed or leaves range.
     */
    private static Run start(String key, KyknosFighter boss, Vec3 at, String mode, int duration) {
        if (RUNS.size() >= MAX_RUNS) return null;
        FX f = load(key);
        if (f == null) return null;
        try {
            Run r = new Run(f, key, boss, at, mode, duration);
            RUNS.add(r);
            r.runtime.emmit(r);
            TidePhotonCompat.prepare(r.runtime);
            created++;
            peakRuns = Math.max(peakRuns, RUNS.size());
            audit("CREATE", r, mode);
            return r;
        } catch (RuntimeException | LinkageError ex) {
            failures++;
            LOG.error("Kyknos Photon runtime failed: " + key, ex);
            return null;
        }
    }

    /**
     * Logging happens only when the system property kyknos.photon.debug is true, so per-run logs
     * are off by default.
     */
    private static void audit(String action, Run r, String reason) {
        if (Boolean.getBoolean("kyknos.photon.debug"))
            LOG.info("KYKNOS_PHOTON_{} run={} owner={} fx={} reason={} particles={}",
                    action, r.id, r.owner, r.key, reason, r.count());
    }

    /**
     * Builds a snapshot of the fighter. heel and tip start one block above the position and one
     * block forward along z. They are replaced by the blade from WeaponSocket when the renderer
     * has a view with a lastWorld for this fighter. Sample.phase takes state.mobility(), and
     * Sample.age is the time since mobilityStart.
     */
    private static Sample sample(KyknosFighter b, float partial) {
        CombatPose.State state = b.poseState();
        Vec3 p = b.m_20318_(partial);
        Vec3 heel = p.m_82520_(0.0, 1.0, 0.0), tip = heel.m_82520_(0.0, 0.0, 1.0);
        CombatClient.Renderer.View v = CombatClient.Renderer.views.get(b);
        if (v != null && v.lastWorld != null) {
            WeaponSocket.Blade blade = WeaponSocket.worldBlade(v.lastWorld, p,
                    Mth.m_14189_(partial, b.f_19859_, b.m_146908_()), b.weaponProfile());
            heel = blade.heel();
            tip = blade.tip();
        }
        return new Sample(p, b.m_20182_().m_82492_(b.f_19854_, b.f_19855_, b.f_19856_), heel, tip, b.m_146908_(),
                state.verticalSpeed(), state.mobility(), clock - state.mobilityStart());
    }

    /**
     * Runs between ticks. It samples each live run again and poses its particles again, so
     * positions follow the fighter within a tick and not only at tick boundaries.
     */
    public static void frame(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != level || level == null || mc.m_91104_()) return;
        clock = (double) level.m_46467_() + partial;
        for (Run r : RUNS) if (!r.closed && r.boss != null && !r.boss.m_213877_()) {
            r.sample = sample(r.boss, partial);
            for (WaterParticle p : r.particles) if (!p.isRemoved()) p.pose();
        }
    }

    /**
     * The order matters: clear on level change, reset the budget, update owners, drop owners that
     * went out of reach, then expire runs.
     */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != level) {
            clear("world_changed");
            level = mc.f_91073_;
        }
        if (level == null || mc.f_91074_ == null || mc.m_91104_()) return;
        clock = level.m_46467_();
        spawnBudget = 96;
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        long tick = level.m_46467_();
        // Candidates must be alive and not removed, within a 48-block box around the camera, and
        // among the six nearest by squared distance.
        List<KyknosFighter> candidates = level.m_6443_(KyknosFighter.class,
                new AABB(camera, camera).m_82400_(48.0),
                b -> b.m_6084_() && !b.m_213877_()).stream()
                .sorted(Comparator.comparingDouble(b -> b.m_20182_().m_82557_(camera)))
                .limit(MAX_BOSSES).toList();
        Set<UUID> seen = new HashSet<>();
        for (KyknosFighter b : candidates) {
            seen.add(b.m_20148_());
            // New fighters get a fresh Owner on the fly. update() then runs once per candidate per
            // tick.
            Owner o = OWNERS.computeIfAbsent(b.m_20148_(), u -> new Owner(b));
            update(o, tick, camera);
        }
        // Owners missing from this tick's nearest six are stopped. If a seventh fighter comes
        // closer, the farthest one loses all its effects.
        OWNERS.entrySet().removeIf(e -> {
            if (!seen.contains(e.getKey())) {
                e.getValue().stop();
                return true;
            }
            return false;
        });
        // A run ends when it is closed, belongs to another level, or its fighter is dead, removed
        // or beyond 48 blocks (squared distance 2304). It also ends when the clock passes until,
        // which never happens for open-ended runs because until is positive infinity.
        RUNS.removeIf(r -> {
            if (r.closed) return true;
            if (r.level != level || r.boss == null || !r.boss.m_6084_() || r.boss.m_213877_()
                    || r.boss.m_20182_().m_82557_(camera) > 48.0 * 48.0) {
                r.close("entity_or_distance");
                return true;
            }
            if (clock >= r.until) {
                r.close("completed");
                return true;
            }
            return false;
        });
        // Closed projectile entries are dropped, so a new slash with the same id could start
        // again.
        SLASHES.entrySet().removeIf(e -> e.getValue().closed);
        peakParticles = Math.max(peakParticles, particles());
    }

    /**
     * Per-owner state machine, called once per tick. Rage effects are handled first. The rest
     * compares the current Sample.phase, attack, low and event state against what the Owner
     * recorded on the previous tick.
     */
    private static void update(Owner o, long tick, Vec3 camera) {
        rage(o, tick, camera);
        KyknosFighter b = o.boss;
        Sample s = sample(b, 1.0f);
        int phase = s.phase;
        // low is true when b.m_21223_() is below 0.2 times b.m_21233_(). It is compared with o.low
        // to detect entering and leaving that state.
        boolean low = b.m_21223_() < b.m_21233_() * 0.2;
        // Distant fighters emit less often. Beyond 32 blocks the step is 4; beyond 20 blocks it is
        // 2; otherwise it is 1. For example, at 25 blocks away the squared distance is 625, which
        // is above 400, so the step is 2 and the aura cadence becomes 100 ticks.
        int distanceStep = b.m_20182_().m_82557_(camera) > 32.0 * 32.0 ? 4
                : b.m_20182_().m_82557_(camera) > 20.0 * 20.0 ? 2 : 1;
        // The aura is open-ended and is restarted whenever it is missing or has been closed, for
        // example by the distance check.
        if (o.aura == null || o.aura.closed) o.aura = start("aura", b, s.feet, "aura", 0);
        if (o.aura != null) {
            o.aura.sample = s;
            // Adding b.m_19879_() shifts each fighter's cadence, so several fighters with
            // different values do not emit on the same tick.
            if (phase == 0 && (tick + b.m_19879_()) % (50 * distanceStep) == 0L) {
                o.aura.add("curl", 0, s.feet, Vec3.f_82478_, 24.0f, 0.70f, "aura");
                o.aura.spray(s.feet, 2, 0.030, 12.0f);
            }
        }
        // The branches below run only on the tick the phase changes. Continuous emission happens
        // further down.
        if (phase != o.phase) {
            // Phases 1 and 3 start a fresh move run, "lift" for 3 and "leap" for 1, closing any
            // earlier one, and add three surge pieces using the "charge" shape.
            if (phase == 1 || phase == 3) {
                if (o.move != null) o.move.close("new_charge");
                o.move = start(phase == 3 ? "lift" : "leap", b, s.feet, "charge", 0);
                if (o.move != null) for (int i = 0; i < 3; i++)
                    o.move.add("surge", i, s.feet, Vec3.f_82478_, 12.0f, 0.70f, "charge");
            } else if (phase == 2 || phase == 4) {
                // Phases 2 and 4 reuse the move run from the charge phase when it is still open,
                // so the same runtime carries on. Only its mode is changed.
                if (o.move == null || o.move.closed) o.move = start(
                        phase == 4 ? "lift" : "leap", b, s.feet, "air", 0);
                if (o.move != null) {
                    o.move.mode = phase == 4 ? "lift" : "air";
                    // The one-shot launch burst or crest fires only if the change is seen within 4
                    // ticks of the mobility start.
                    if (s.age < 4.0) {
                        if (phase == 2) o.move.burst(b.tideVisualAnchor(), "launch", 1.0f);
                        else o.move.add("crest", 0, s.feet, Vec3.f_82478_, 14.0f, 0.80f, "pool");
                    }
                }
            } else if (phase == 5) {
                if (o.move != null) {
                    o.move.mode = "landing";
                    o.move.until = clock + 22.0;
                    o.move.burst(b.tideVisualAnchor(), "land", 1.0f);
                }
            } else if (phase == 0 && o.move != null && o.move.until == Double.POSITIVE_INFINITY) {
                o.move.until = clock + 14.0;
                o.move.mode = "cancel";
            }
            o.phase = phase;
        }
        if (o.move != null && !o.move.closed) {
            o.move.sample = s;
            // Phase 4 emits three surges and a spray every 7 * distanceStep ticks, for example
            // every 14 ticks at step 2.
            if (phase == 4 && tick % (7 * distanceStep) == 0L) {
                for (int i = 0; i < 3; i++) o.move.add("surge", i, s.feet, Vec3.f_82478_, 16.0f,
                        0.92f, "lift");
                o.move.spray(s.feet, 3, 0.045, 16.0f);
            }
            if ((phase == 1 || phase == 3) && tick % 2L == 0L) o.move.spray(s.feet, 2, 0.025, 10.0f);
            // The foam count is ceil(clamp(vy / 0.8) * 2). With vy 0.3 that gives ceil(0.75) = 1,
            // and with vy 0.5 it gives ceil(1.25) = 2, so there are never more than two. Index 0
            // is offset -0.18 in x and the others +0.18.
            if (phase == 2 && s.vy > 0.04 && tick % distanceStep == 0L)
                for (int i = 0; i < (int) Math.ceil(clamp(s.vy / 0.80) * 2.0f); i++)
                    o.move.add("foam", i, s.feet.m_82520_(i == 0 ? -0.18 : 0.18, 0.12, 0.0),
                            s.velocity.m_82490_(-0.16).m_82520_(0.0, -0.02, 0.0), 9.0f, 0.80f, "spray");
        }
        CombatPose.State state = b.poseState();
        ActionCatalog.Definition def = ActionCatalog.get(state.action());
        // A swing counts only outside stage20, in phase 0, for an attack definition whose active
        // window covers the current action age.
        boolean attack = !state.stage20() && phase == 0 && def != null && def.attack()
                && def.active(state.age(clock));
        if (attack) {
            // A new blade run starts for the first swing, or after a closed run or a run in
            // blade_tail mode. An unfinished tail is closed as "next_swing".
            if (o.blade == null || o.blade.closed || !o.blade.mode.equals("blade")) {
                if (o.blade != null) o.blade.close("next_swing");
                o.blade = start("blade", b, s.heel, "blade", 0);
                if (o.blade != null) o.blade.heavy = state.action() == ActionCatalog.Action.HEAVY;
                if (o.blade != null && state.action() == ActionCatalog.Action.THRUST)
                    o.blade.add("lance", 0, s.tip, s.tip.m_82546_(s.heel).m_82541_(), 7.0f, 0.85f, "thrust");
            }
            if (o.blade != null) {
                o.blade.sample = s;
                if (tick % distanceStep == 0L) {
                    // The shard velocity is the movement of the tip since the last emission,
                    // scaled by 0.16. The first emission has no previousTip, so its velocity is
                    // zero.
                    Vec3 velocity = s.tip.m_82546_(o.blade.previousTip == null ? s.tip : o.blade.previousTip).m_82490_(0.16);
                    // The two shards sit at 60% and 90% of the way from heel to tip.
                    for (int i = 0; i < 2; i++) o.blade.add("shard", i, s.heel.m_165921_(s.tip, 0.6 + i * 0.3),
                            velocity, 7.0f, 0.80f, "spray");
                    o.blade.previousTip = s.tip;
                }
            }
        } else if (o.blade != null && o.blade.mode.equals("blade")) {
            o.blade.mode = "blade_tail";
            o.blade.until = clock + 12.0;
            if (o.blade.heavy) o.blade.add("crest", 0, s.feet, Vec3.f_82478_, 11.0f, 0.65f, "land");
        }
        // Feedback fires once per new action serial, for non-attack actions and for HEAVY. It is a
        // separate 9-tick run, not the blade run.
        if (def != null && (!def.attack() || def.action() == ActionCatalog.Action.HEAVY)
                && phase == 0 && o.serial != state.serial()) {
            Run r = start("blade", b, s.heel, "feedback", 9);
            if (r != null && def.action() == ActionCatalog.Action.HEAVY)
                r.add("crest", 0, s.feet, Vec3.f_82478_, 9.0f, 0.65f, "gather");
            // The shards sit at 0, 0.4 and 0.8 of the way along heel to tip, and drift against the
            // fighter's velocity.
            if (r != null) for (int i = 0; i < 3; i++) r.add("shard", i, s.heel.m_165921_(s.tip, i * 0.4),
                    s.velocity.m_82490_(-0.20), 7.0f, 0.55f, "spray");
        }
        // The serial is stored every tick, so the feedback above fires only on the first tick that
        // shows a new serial.
        o.serial = state.serial();
        // The plant effect fires 16 ticks into stage20, and only once for each distinct
        // stage20Start value.
        if (state.stage20() && tick - state.stage20Start() >= 16L
                && o.plantStart != state.stage20Start()) {
            o.plantStart = state.stage20Start();
            o.plant = start("desperation", b, s.feet, "phase20", 24);
            if (o.plant != null) {
                o.plant.sample = s;
                o.plant.burst(s.feet, "awaken", 1.15f);
                o.plant.spray(s.feet, 12, 0.080, 22.0f);
                audit("PHASE20_PLANT", o.plant, "synced_sword_impact");
            }
        }
        // This runs on the tick low first becomes true. The awaken burst is skipped during
        // stage20, but the run still starts.
        if (low && !o.low) {
            o.desperation = start("desperation", b, s.feet, "low", 0);
            if (o.desperation != null) {
                if (!state.stage20()) o.desperation.burst(s.feet, "awaken", 0.85f);
                audit("LOW_ENTER", o.desperation, "below_20_percent");
            }
        }
        // Health going back above the threshold closes the low run, and a later drop starts a new
        // one.
        if (!low && o.low && o.desperation != null) {
            o.desperation.close("health_recovered");
            o.desperation = null;
        }
        if (low && o.desperation != null && !o.desperation.closed) {
            o.desperation.sample = s;
            if (tick % (5 * distanceStep) == 0L) for (int i = 0; i < 2; i++)
                o.desperation.add("weapon", i, s.heel.m_165921_(s.tip, 0.55 + i * 0.35),
                        s.velocity.m_82490_(0.20), 8.0f, 0.70f, "spray");
            if ((tick + b.m_19879_()) % (22 * distanceStep) == 0L) {
                // The index cycles through 0, 1 and 2 with tick % 3, which changes the animation
                // frame offset in getRealUVs.
                o.desperation.add("curl", (int) (tick % 3L), s.feet, Vec3.f_82478_, 25.0f, 0.78f, "low");
                o.desperation.spray(s.feet, 3, 0.040, 18.0f);
            }
        }
        // The event is consumed and reset to 0 on each tick, so it is handled once. Only value 74
        // does something, and only while a low run exists. Other values are simply cleared.
        if (b.tideVisualEvent != 0) {
            if (b.tideVisualEvent == 74 && o.desperation != null) {
                o.desperation.add("crest", 0, s.feet, Vec3.f_82478_, 12.0f, 1.0f, "gather");
                o.desperation.spray(s.feet, 6, 0.040, 10.0f);
            }
            b.tideVisualEvent = 0;
        }
        // Recorded so the next tick can detect the edges of the low state.
        o.low = low;
    }

    /**
     * Rage phase is forced to 0 during stage20. age counts ticks since rageStart and is used to
     * place a release that is first seen late at the right point in its animation.
     */
    private static void rage(Owner o, long tick, Vec3 camera) {
        KyknosFighter b = o.boss;
        CombatPose.State st = b.poseState();
        int phase = st.stage20() ? 0 : st.rage();
        double age = tick - st.rageStart();
        Sample s = sample(b, 1.0f);
        // Acts on a change of phase or of rage serial, so a repeated rage with the same phase
        // still restarts. A release (phase 2) that ends after 12 or more ticks is not closed. It
        // stays in RUNS until its own deadline, and only the reference is dropped.
        if (phase != o.ragePhase || st.rageSerial() != o.rageSerial) {
            if (o.rage != null && !(o.ragePhase == 2 && phase == 0 && age >= 12.0))
                o.rage.close("rage_phase_changed");
            o.rage = null;
            if (phase == 1) o.rage = start("rage", b, b.m_20182_(), "rage_charge", 0);
            // A release is started only if it is seen within 12 ticks. initialAge shifts both the
            // deadline and particle birth. For example, at age 5, until becomes clock + 23 and
            // particles are born at clock - 5, so they begin 5 ticks into their animation.
            if (phase == 2 && age < 12.0) {
                o.rage = start("rage", b, b.rageCenter(), "rage_release", 28);
                if (o.rage != null) {
                    o.rage.initialAge = Math.max(0.0, age);
                    o.rage.until -= o.rage.initialAge;
                    // The 36 front pieces and 3 energy pieces use their index to choose angle and
                    // layer in pose(). Together with the 24 foam pieces, this one tick asks for 63
                    // adds from the 96 budget, and each is still subject to its emitter's maximum.
                    for (int i = 0; i < 36; i++)
                        o.rage.add("front", i, b.rageCenter(), Vec3.f_82478_, 24.0f, 1.0f, "rage_wave");
                    for (int i = 0; i < 3; i++)
                        o.rage.add("energy", i, b.rageCenter(), Vec3.f_82478_, 16.0f, 1.0f, "rage_energy");
                    for (int i = 0; i < 24; i++) {
                        double a = i * Math.PI * 2.0 / 24.0;
                        // The foam starts on a ring of radius 2, 0.8 above the center, moving
                        // outward at 0.45. Its vertical speed cycles through 0.18, 0.24 and 0.30
                        // by index.
                        o.rage.add("foam", i, b.rageCenter().m_82520_(Math.cos(a) * 2.0, 0.80, Math.sin(a) * 2.0),
                                new Vec3(Math.cos(a) * 0.45, 0.18 + (i % 3) * 0.06, Math.sin(a) * 0.45),
                                24.0f, 1.30f, "spray");
                    }
                }
            }
            o.ragePhase = phase;
            o.rageSerial = st.rageSerial();
        }
        Run r = o.rage;
        if (r == null || r.closed) return;
        r.sample = s;
        // For the first 18 ticks, every second tick places 8 foam pieces on a ring that uses the
        // same radius formula as the rage_wave shape, so they ride its edge. The ring rotates by
        // age * 0.10 slots, and each point is snapped to the ground and raised by 1.6.
        if (phase == 2 && age < 18.0 && tick % 2L == 0L) {
            float radius = (float) (0.70 + 10.49402985074627 * Math.min(1.0, age / 14.0));
            for (int i = 0; i < 8; i++) {
                double a = (i + age * 0.10) * Math.PI * 2.0 / 8.0;
                r.add("foam", i, surface(b.rageCenter().m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius)).m_82520_(0.0, 1.60, 0.0),
                        new Vec3(Math.cos(a) * 0.14, 0.12, Math.sin(a) * 0.14), 10.0f, 2.0f, "spray");
            }
        }
        if (phase == 1) {
            // q is charge progress from 0 to 1 over rageDuration - 5 ticks. Math.max(1, ...) keeps
            // the divisor positive for short durations. For example, with a duration of 45, q at
            // age 20 is 0.5.
            float q = clamp(age / Math.max(1, st.rageDuration() - 5));
            int step = b.m_20182_().m_82557_(camera) > 32.0 * 32.0 ? 2 : 1;
            if (tick % (2 * step) == 0L) {
                // Between 2 and 6 stream pieces per emission as q grows. The index tick * 7 + i
                // differs on every emission, so each new piece gets its own spiral angle.
                int n = 2 + (int) (q * 4.0f);
                for (int i = 0; i < n; i++)
                    r.add("stream", (int) (tick * 7L + i), s.tip, Vec3.f_82478_,
                            14.0f - 6.0f * q, 0.42f + 0.24f * q, "rage_spiral");
            }
            if (tick % 5L == 0L)
                for (int i = 0; i < 2; i++) r.add("core", i, s.tip, Vec3.f_82478_, 9.0f, 0.65f + 0.75f * q, "rage_core");
            if (tick % 7L == 0L) {
                // The warning radius grows from 20% to 100% of the constant over rageDuration - 15
                // ticks. It is passed in the x of the velocity argument, which the rage_warning
                // shape reads as its radius.
                double radius = 11.194029850746269 * (0.20 + 0.80 * clamp(age / Math.max(1, st.rageDuration() - 15)));
                for (int i = 0; i < 24; i++) r.add("front", i, b.m_20182_(),
                        new Vec3(radius, 0.0, 0.0), 9.0f, 1.0f, "rage_warning");
            }
        }
    }

    // Snaps a point to the nearest walkable block top in its column, if the chunk is loaded.
    private static Vec3 surface(Vec3 p) {
        // If there is no level or the column is not loaded, the point is returned unchanged,
        // without the 0.045 lift.
        if (level == null || !level.m_46805_(BlockPos.m_274446_(p))) return p;
        // Scans 14 blocks, from 7 below to 6 above, for a block with a non-empty collision shape
        // and an empty one above it. It keeps the top closest to the original height, and ties
        // keep the lower one. If none is found, the original y is kept. For example, p.y 64.3 over
        // a full block at y 63 gives 64.045.
        double best = Double.POSITIVE_INFINITY, y = p.f_82480_;
        int x = (int) Math.floor(p.f_82479_), z = (int) Math.floor(p.f_82481_);
        for (int dy = -7; dy <= 6; dy++) {
            BlockPos bp = new BlockPos(x, (int) Math.floor(p.f_82480_) + dy, z);
            VoxelShape shape = level.m_8055_(bp).m_60812_(level, bp);
            if (!shape.m_83281_() && level.m_8055_(bp.m_7494_()).m_60812_(level, bp.m_7494_()).m_83281_()) {
                double top = bp.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                double d = Math.abs(top - p.f_82480_);
                if (d < best) {
                    best = d;
                    y = top;
                }
            }
        }
        return new Vec3(p.f_82479_, y + 0.045, p.f_82481_);
    }

    /**
     * Server-confirmed hits are ignored when there is no level or player, when the point is not
     * finite, or when it is more than 48 blocks from the camera.
     */
    public static void impact(TideNetwork.Hit h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !Double.isFinite(h.point().m_82556_())
                || h.point().m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 48.0 * 48.0) return;
        // put returns the previous value for a serial already seen, so a repeated hit ends here.
        // Deduplication happens before the entity lookup, so a serial is recorded even if its
        // entity is not found.
        if (SEEN.put(h.serial(), true) != null) return;
        while (SEEN.size() > 256) SEEN.remove(SEEN.keySet().iterator().next());
        // The entity must resolve to a KyknosFighter whose UUID matches the packet. Otherwise no
        // effect is shown.
        if (!(mc.f_91073_.m_6815_(h.entity()) instanceof KyknosFighter b)
                || !b.m_20148_().equals(h.uuid())) return;
        Run r = start("impact", b, h.point(), "impact", 15);
        if (r != null) {
            r.burst(h.point(), "impact", 0.38f);
            r.add("flash", 0, h.point(), Vec3.f_82478_, 3.0f, 1.0f, "flash");
            audit("HIT", r, "server_confirmed");
        }
    }

    /**
     * Slash stages: 0 starts a 10-tick gather, 1 starts the projectile once per id, 2 closes the
     * projectile and adds an impact, and higher stages only close it.
     */
    public static void slash(TideNetwork.Slash h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !Double.isFinite(h.point().m_82556_())
                || h.point().m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 48.0 * 48.0)
            return;
        if (!(mc.f_91073_.m_6815_(h.entity()) instanceof KyknosFighter b)
                || !b.m_20148_().equals(h.uuid())) return;
        String id = h.uuid() + ":" + h.serial();
        if (h.stage() >= 2) {
            Run old = SLASHES.remove(id);
            if (old != null) old.close("slash_end");
            if (h.stage() == 2) {
                Run r = start("impact", b, h.point(), "impact", 12);
                if (r != null) r.burst(h.point(), "impact", 0.35f);
            }
            return;
        }
        if (h.stage() == 0) {
            Run r = start("slash", b, h.point(), "gather", 10);
            if (r != null) {
                r.add("crest", 0, h.point(), Vec3.f_82478_, 10.0f, 0.45f, "gather");
                r.spray(h.point(), 4, 0.025, 8.0f);
            }
            return;
        }
        // A repeated stage-1 packet for an open projectile is ignored. The entry is removed when
        // stage 2 arrives or when tick() finds the run closed.
        if (SLASHES.containsKey(id)) return;
        Run r = start("slash", b, h.point(), "projectile", 17);
        if (r != null) {
            r.add("arc", 0, h.point(), h.direction(), 16.0f, 0.85f, "projectile");
            SLASHES.put(id, r);
        }
    }

    /**
     * Clamps to the range 0 to 1 and narrows to float. It is used for progress values and fades.
     */
    private static float clamp(double n) { return (float) Math.max(0.0, Math.min(1.0, n)); }

    private TidePhoton() {}

    /**
     * Per-fighter bookkeeping between ticks. phase starts at -1 so the first update sees a change.
     * plantStart starts at Long.MIN_VALUE so the first stage20Start triggers the plant.
     */
    private static final class Owner {
        final KyknosFighter boss;
        int phase = -1;
        int serial = -1;
        boolean low;
        Run aura;
        Run move;
        Run blade;
        Run desperation;
        Run rage;
        int ragePhase;
        int rageSerial = -1;
        long plantStart = Long.MIN_VALUE;
        Run plant;

        Owner(KyknosFighter boss) {
            this.boss = boss;
        }

        /**
         * Only closes the runs. tick() removes them from RUNS on its next expiry pass.
         */
        void stop() {
            for (Run r : new Run[] { aura, move, blade, desperation, rage, plant })
                if (r != null) r.close("owner_removed");
        }
    }

    /**
     * phase carries the mobility value and age the ticks since mobility started, as filled in by
     * sample().
     */
    private record Sample(Vec3 feet, Vec3 velocity, Vec3 heel, Vec3 tip, float yaw, float vy,
            int phase, double age) {}

    /**
     * Photon calls back into the Run for each object of its runtime, every frame and every tick.
     * Those callbacks position the trails and hand queued particles to their emitters.
     */
    private static final class Run implements IEffect {
        /**
         * Captured at construction, so tick() can drop runs that belong to a previous level.
         */
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        final FXRuntime runtime;
        final String key;
        final UUID owner;
        final KyknosFighter boss;
        final Vec3 origin;
        /**
         * created is incremented in start() only after construction, so ids follow the created
         * count. The id also seeds each particle's random source.
         */
        final long id = created + 1L;
        boolean heavy;
        volatile Sample sample;
        volatile boolean closed;
        volatile String mode;
        /**
         * An absolute clock deadline. Positive infinity means the run never expires on time alone.
         */
        double until;
        /**
         * Ticks to back-date particle birth, which also shortens until for a release that is first
         * seen late.
         */
        double initialAge;
        Vec3 previousTip;
        /**
         * Copy-on-write, so the loops in frame() and the callbacks run over a snapshot while add()
         * appends.
         */
        final List<WaterParticle> particles = new CopyOnWriteArrayList<>();
        final Map<ParticleEmitter, ConcurrentLinkedQueue<WaterParticle>> pending = new ConcurrentHashMap<>();

        Run(FX fx, String key, KyknosFighter b, Vec3 p, String mode, int duration) {
            this.key = key;
            boss = b;
            owner = b.m_20148_();
            origin = p;
            this.mode = mode;
            // The deadline is fixed once, for example clock + 15 for impact(). Callers may change
            // it later, as landing and the tails do.
            until = duration == 0 ? Double.POSITIVE_INFINITY : clock + duration;
            // Sampled at once, so trail() has data before the first frame() call.
            sample = TidePhoton.sample(b, 1.0f);
            runtime = fx.createRuntime(true);
            // The root sits at the origin. pose() positions particles relative to this same
            // origin.
            runtime.root.updatePos(p.m_252839_());
            // Emitters only spawn the particles pushed in through add().
            for (IFXObject object : runtime.objects.values()) {
                if (object instanceof ParticleEmitter e) {
                    // A zero rate and no bursts stop the emitter from spawning anything itself.
                    // Looping with a duration of 200 keeps it running for as long as the run
                    // needs.
                    e.config.emission.setEmissionRate(NumberFunction.constant(0));
                    e.config.emission.getBursts().clear();
                    e.config.setDuration(200);
                    e.config.setLooping(true);
                    e.m_107257_(200);
                }
            }
        }

        public Level getLevel() { return level; }
        /**
         * A closed run reports zero even before its list is cleared or it leaves RUNS.
         */
        int count() { return closed ? 0 : particles.size(); }

        /**
         * Any failed check silently drops the particle. The checks are a closed run, an exhausted
         * tick budget, the global 720 cap, a part name that does not resolve to a ParticleEmitter,
         * and the emitter's own maximum of live particles. So when spray asks for 3 with a budget
         * of 1, only the first piece is added.
         */
        void add(String part, int i, Vec3 at, Vec3 v, float life, float scale, String shape) {
            if (closed || spawnBudget <= 0 || TidePhoton.particles() >= MAX_PARTICLES
                    || !(runtime.findObject(part) instanceof ParticleEmitter e)) return;
            if (particles.stream().filter(p -> p.getEmitter() == e && !p.isRemoved()).count()
                    >= e.config.getMaxParticles()) return;
            // The constructor poses the particle at once, so it has a valid position before the
            // emitter takes it.
            WaterParticle p = new WaterParticle(e, this, part, shape, i, at, v, life, scale);
            particles.add(p);
            // Handed to the emitter on its next tick.
            pending.computeIfAbsent(e, k -> new ConcurrentLinkedQueue<>()).add(p);
            spawnBudget--;
            emitted++;
        }

        /**
         * Angles advance by 2.399 radians per piece, and the start shifts with the clock, so
         * successive sprays do not repeat. Blade runs spray shards, and every other run sprays
         * foam. Vertical speed is 0.025 + 0.8 * speed, for example 0.049 at speed 0.03.
         */
        void spray(Vec3 at, int count, double speed, float life) {
            String part = key.equals("blade") ? "shard" : "foam";
            for (int i = 0; i < count; i++) {
                double angle = (i + 0.37 * clock) * 2.399;
                Vec3 v = new Vec3(Math.cos(angle) * speed, 0.025 + speed * 0.80,
                        Math.sin(angle) * speed);
                add(part, i, at.m_82520_(Math.cos(angle) * 0.25, 0.07, Math.sin(angle) * 0.25),
                        v, life, 1.0f, "spray");
            }
        }

        /**
         * The three crests use index 0 to 2, which the launch, land and awaken shapes stagger by
         * 0.8 ticks each. An impact burst uses shorter lives and a smaller, slower spray of 9
         * pieces at 0.07, against 16 at 0.11 otherwise.
         */
        void burst(Vec3 at, String shape, float scale) {
            for (int i = 0; i < 3; i++) add("crest", i, at, Vec3.f_82478_,
                    shape.equals("impact") ? 9.0f : 17.0f, scale, shape);
            if (shape.equals("launch")) for (int i = 0; i < 2; i++)
                add("surge", i, at, Vec3.f_82478_, 8.0f, 0.85f, "launch_surge");
            spray(at, shape.equals("impact") ? 9 : 16, shape.equals("impact") ? 0.07 : 0.11,
                    shape.equals("impact") ? 9.0f : 14.0f);
        }

        @Override
        public void updateFXObjectFrame(IFXObject object, float partial) {
            if (closed) return;
            trail(object);
            for (WaterParticle p : particles)
                if (p.getEmitter() == object && !p.isRemoved()) p.pose();
        }

        @Override
        public void updateFXObjectTick(IFXObject object) {
            if (closed) {
                retire(object);
                return;
            }
            trail(object);
            if (object instanceof ParticleEmitter e) {
                ConcurrentLinkedQueue<WaterParticle> q = pending.get(e);
                if (q != null) {
                    WaterParticle p;
                    while ((p = q.poll()) != null) {
                        e.emitParticle(p);
                        nativeQueued++;
                    }
                }
            }
            particles.removeIf(p -> p.getEmitter() == object && p.isRemoved());
        }

        /**
         * The sample is read once into a local, so all values come from the same snapshot. Foot
         * trails sit 0.24 to either side, rotated by yaw, and show only in phases 2 and 4 while
         * not falling faster than 0.08. Other trails follow the blade: "edge" at the tip, the rest
         * at 45% of heel to tip, shown in blade and blade_tail modes.
         */
        private void trail(IFXObject o) {
            if (!(o instanceof TrailEmitter)) return;
            Sample s = sample;
            Vec3 at;
            if (o.getName().startsWith("foot_")) {
                at = s.feet.m_82549_(new Vec3(o.getName().endsWith("left") ? 0.24 : -0.24, 0.12, -0.10)
                        .m_82524_((float) -Math.toRadians(s.yaw)));
                o.setVisible((s.phase == 2 || s.phase == 4) && s.vy > -0.08);
            } else {
                at = o.getName().equals("edge") ? s.tip : s.heel.m_165921_(s.tip, 0.45);
                o.setVisible(mode.startsWith("blade"));
            }
            o.updatePos(at.m_252839_());
        }

        /**
         * Drops both this run's queue and the emitter's own waiting list before removing the
         * object, so nothing queued appears afterwards.
         */
        private void retire(IFXObject o) {
            if (o instanceof ParticleEmitter e) {
                ConcurrentLinkedQueue<WaterParticle> q = pending.remove(e);
                if (q != null) q.clear();
                e.waitToAdded.clear();
            }
            o.remove(true);
        }

        /**
         * Repeated calls do nothing. Clearing particles makes count() and particles() drop at
         * once, and pose() removes each particle of a closed run. The run leaves RUNS on the next
         * tick(), and its objects retire through updateFXObjectTick.
         */
        void close(String reason) {
            if (closed) return;
            closed = true;
            TidePhoton.closed++;
            TidePhoton.audit("DESTROY", this, reason);
            particles.clear();
            pending.clear();
        }
    }

    /**
     * A tile particle whose position, size, rotation and color are computed each time by pose()
     * from its age and shape, not from emitter physics.
     */
    private static final class WaterParticle extends TileParticle {
        final Run run;
        final String part;
        final String shape;
        final int index;
        final Vec3 at;
        final Vec3 velocity;
        final double born;
        final float life;
        final float scale;

        WaterParticle(ParticleEmitter e, Run run, String part, String shape, int i, Vec3 at,
                Vec3 v, float life, float scale) {
            // Seeded from the run id and index, so the same piece of the same run gets the same
            // random sequence.
            super(e, e.config, RandomSource.m_216335_(run.id * 7919L + i));
            this.run = run;
            this.part = part;
            this.shape = shape;
            index = i;
            this.at = at;
            velocity = v;
            this.life = life;
            this.scale = scale;
            // Back-dated by initialAge, so pieces of a release that is first seen late start
            // part-way through their animation.
            born = clock - run.initialAge;
            // pose() removes the particle once t reaches life. This lifetime is a backstop, 4
            // times longer for rage runs: a rage piece with life 24 gets 99 ticks.
            setLifetime((int) Math.ceil(life) * (run.key.equals("rage") ? 4 : 1) + 3);
            pose();
        }

        @Override
        public Vector4f getRealUVs(float partial) {
            if (part.equals("foam") || part.equals("shard") || part.equals("flash") || part.equals("weapon"))
                return super.getRealUVs(partial);
            // Steps through eight horizontal frames of the sprite.
            float u = (int) Math.floor((clock - born) * 1.15 + index * 2) & 7;
            u /= 8.0f;
            return new Vector4f(u, 0.0f, u + 0.125f, 1.0f);
        }

        @Override
        public void putBulkData(Matrix4f matrix, VertexConsumer out, BakedQuad quad, float shade,
                Vector4f uv, float red, float green, float blue, float alpha, int light) {
            // Only the rage front pieces, rage_wave and rage_warning, are drawn here, with each
            // vertex's UVs remapped. Everything else uses the default drawing.
            if (!run.key.equals("rage") || !part.equals("front")) {
                super.putBulkData(matrix, out, quad, shade, uv, red, green, blue, alpha, light);
                return;
            }
            submitted++;
            if (shape.equals("rage_warning")) warningSubmitted++;
            // Remaps the quad's atlas UVs into this particle's own UV rectangle.
            int[] data = quad.m_111303_();
            TextureAtlasSprite sprite = quad.m_173410_();
            // du and dv are the sprite's span in the atlas. They turn each vertex's atlas UV into
            // a 0 to 1 position inside the sprite.
            float du = sprite.m_118410_() - sprite.m_118409_(), dv = sprite.m_118412_() - sprite.m_118411_();
            // Each vertex takes 8 ints. Position is at offsets 0 to 2 and UV at offsets 4 and 5,
            // read back as float bits.
            for (int i = 0; i < data.length; i += 8) {
                float x = Float.intBitsToFloat(data[i]), y = Float.intBitsToFloat(data[i + 1]);
                float z = Float.intBitsToFloat(data[i + 2]);
                float u = (Float.intBitsToFloat(data[i + 4]) - sprite.m_118409_()) / du;
                float v = (Float.intBitsToFloat(data[i + 5]) - sprite.m_118411_()) / dv;
                Vector4f p = matrix.transform(new Vector4f(x, y, z, 1.0f));
                // Color is multiplied by shade while alpha is not, so shading darkens the piece
                // without making it more transparent.
                out.m_5483_(p.x, p.y, p.z)
                        .m_7421_(uv.x + (uv.z - uv.x) * u, uv.y + (uv.w - uv.y) * v)
                        .m_85950_(red * shade, green * shade, blue * shade, alpha)
                        .m_85969_(light).m_5752_();
            }
        }

        /**
         * t is age in ticks and p is progress from 0 to 1 over life. Each shape fills in position,
         * scale, rotation and alpha; positions that follow the fighter are read from the run's
         * latest sample.
         */
        void pose() {
            double t = clock - born;
            float p = clamp(t / life);
            // Removal here is what ends a particle in practice, both when its life runs out and
            // when its run closes.
            if (t >= life || run.closed) {
                setRemoved(true);
                return;
            }
            Vec3 pos = at;
            float sx = scale, sy = scale, sz = scale, alpha = 1.0f;
            float rx = 0.0f, ry = index * 2.1f, rz = 0.0f;
            Sample s = run.sample;
            switch (shape) {
                // Uses the same radius formula as the ring in rage(), growing from 0.70 to 0.70
                // plus the constant over 14 ticks, so it stays level with that foam. It fades in
                // over 1.5 ticks and out over the last 7.
                case "rage_wave" -> {
                    double a = index * Math.PI * 2.0 / 36.0;
                    float radius = (float) (0.70 + 10.49402985074627 * Math.min(1.0, t / 14.0));
                    pos = surface(at.m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius));
                    sx = sz = radius;
                    sy = 3.10f * (1.0f - 0.55f * p);
                    ry = (float) -a;
                    alpha = 0.90f * clamp(t / 1.5) * clamp((life - t) / 7.0);
                }
                case "rage_warning" -> {
                    double a = index * Math.PI * 2.0 / 24.0;
                    // The radius comes from velocity.x, so each warning keeps the size it had when
                    // added while later warnings grow.
                    pos = surface(at.m_82520_(Math.cos(a) * velocity.f_82479_, 0.0, Math.sin(a) * velocity.f_82479_))
                            .m_82520_(0.0, 0.12, 0.0);
                    sx = sz = (float) velocity.f_82479_;
                    sy = 0.60f + 0.08f * (float) Math.sin(index + t * 0.6);
                    ry = (float) -a;
                    alpha = 0.68f * clamp(t / 1.5) * clamp((life - t) / 2.0);
                }
                case "rage_core" -> {
                    pos = s.tip;
                    float q = 0.70f + 0.15f * (float) Math.sin(t * 0.8);
                    sx = sz = scale * q;
                    sy = scale * 1.20f;
                    ry = (float) t * 0.35f + index;
                    rx = 0.40f + index * 1.2f;
                    alpha = 0.75f * (float) Math.sin(Math.PI * p);
                }
                case "rage_spiral" -> {
                    double a = index * 2.399 + t * (0.12 + 0.28 * p);
                    // Each index starts on one of three radii (5.5, 4.9, 4.3), which shrink with
                    // (1 - p)², while the height rises from -2 to 0. So the pieces spiral in
                    // toward the tip.
                    double radius = (5.5 - (index % 3) * 0.6) * (1.0f - p) * (1.0f - p);
                    pos = s.tip.m_82520_(Math.cos(a) * radius, -2.0f * (1.0f - p)
                            + Math.sin(a * 2.0) * 0.3, Math.sin(a) * radius);
                    sx = sz = scale * (0.65f + 0.40f * p);
                    sy = scale * (1.30f + 2.0f * p);
                    ry = (float) -a;
                    rx = 0.35f;
                    alpha = 0.85f * (float) Math.sin(Math.PI * p);
                }
                case "rage_energy" -> {
                    sx = sz = 0.60f + 10.0f * p;
                    sy = (2.80f - index * 0.55f) * (1.0f - p);
                    pos = at.m_82520_(0.0, 0.12 + index * 0.4, 0.0);
                    ry = (float) t * 0.08f;
                    alpha = 0.48f * (1.0f - p);
                }
                case "charge" -> {
                    sx = sz = scale * (1.30f - 0.60f * p);
                    sy = scale * 0.50f;
                    alpha = (0.15f + 0.45f * p) * clamp((life - t) / 2.0);
                    ry += t * (0.10f + 0.20f * p);
                    pos = s.feet.m_82520_(0.0, 0.025, 0.0);
                }
                // Each index starts 0.8 ticks after the previous one. For example, index 2 with
                // life 17 begins at t = 1.6, and its fade reaches 0 at the end of life.
                case "launch", "land", "awaken" -> {
                    float age = clamp((t - index * 0.8) / (life - index * 0.8));
                    sx = sz = scale * (0.70f + 2.05f * age) * (1.0f - index * 0.12f);
                    sy = scale * (1.0f - age) * (1.45f + index * 0.45f);
                    alpha = (0.88f - index * 0.09f) * clamp((t - index * 0.8) / 0.7) * (1.0f - age);
                    pos = at.m_82520_(0.0, 0.035 + index * 0.055, 0.0);
                    rx = (index - 1) * 0.09f;
                    ry += t * 0.025;
                }
                case "launch_surge" -> {
                    sx = sz = scale * (1.0f + 0.25f * p);
                    sy = scale * (1.0f - p) * 0.85f;
                    pos = at.m_82520_(0.0, -0.10, 0.0);
                    alpha = 0.65f * (1.0f - p);
                    ry += t * 0.15;
                }
                case "lift" -> {
                    pos = s.feet.m_82520_(0.0, -0.18 + p * 0.28, 0.0);
                    sx = sz = scale * (0.85f + 0.12f * p);
                    sy = scale * (0.85f + 0.30f * p);
                    ry += t * 0.22;
                    alpha = 0.70f * (float) Math.sin(p * Math.PI);
                }
                case "pool" -> {
                    sx = sz = scale * (0.70f + 0.30f * p);
                    sy = scale * 0.30f;
                    alpha = 0.42f * (1.0f - p);
                    ry += t * 0.12;
                }
                case "aura" -> {
                    sx = sz = scale * (0.80f + 0.25f * p);
                    sy = 0.12f;
                    alpha = 0.17f * (float) Math.sin(p * Math.PI);
                    ry += t * 0.018;
                }
                case "low" -> {
                    pos = s.feet.m_82520_(0.0, p * 0.48, 0.0);
                    sx = sz = scale;
                    sy = scale * 0.85f;
                    ry += t * 0.12;
                    alpha = 0.28f * (float) Math.sin(p * Math.PI);
                }
                case "gather" -> {
                    sx = sz = scale * (1.15f - 0.85f * p);
                    sy = 0.45f;
                    alpha = 0.70f * (float) Math.sin(p * Math.PI);
                    ry -= t * 0.08;
                }
                // Turns the piece so its z axis points along the thrust direction. It slides
                // forward 0.08 per tick and stretches along that axis as it fades.
                case "thrust" -> {
                    Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0, 0, 1),
                            velocity.m_252839_());
                    Vector3f angles = q.getEulerAnglesXYZ(new Vector3f());
                    rx = angles.x;
                    ry = angles.y;
                    rz = angles.z;
                    pos = at.m_82549_(velocity.m_82490_(t * 0.08));
                    sx = sy = scale * (1.0f - p);
                    sz = scale * (0.60f + 0.80f * p);
                    alpha = 0.60f * (1.0f - p);
                }
                case "projectile" -> {
                    Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0, 0, 1),
                            velocity.m_252839_());
                    Vector3f angles = q.getEulerAnglesXYZ(new Vector3f());
                    rx = angles.x;
                    ry = angles.y;
                    rz = angles.z;
                    // Travels 0.75 per tick along the slash direction, capped at 12 units from the
                    // start.
                    pos = at.m_82549_(velocity.m_82490_(Math.min(12.0, t * 0.75)));
                    sx = sy = scale * (0.85f + 0.15f * clamp(t / 2.0));
                    sz = scale;
                    alpha = 0.80f * clamp((life - t) / 2.0);
                }
                case "flash" -> {
                    float f = scale * (0.60f + 0.20f * p);
                    sx = sy = sz = f;
                    alpha = 0.65f * (1.0f - p) * (1.0f - p);
                }
                case "impact" -> {
                    sx = sz = scale * (0.40f + 1.60f * p);
                    sy = scale * (1.0f - p);
                    alpha = 0.70f * (1.0f - p);
                    rx = index * 0.65f;
                    rz = index * 0.40f;
                }
                default -> {
                    // Ballistic drift by default: the position moves with velocity times t and
                    // sinks by t² * 0.0012, so at t = 10 it has dropped 0.12.
                    pos = at.m_82549_(velocity.m_82490_(t)).m_82520_(0.0, -t * t * 0.0012, 0.0);
                    alpha = 0.70f * (1.0f - p) * (1.0f - p);
                    rx = (float) t * 0.15f;
                    rz = index + (float) t * 0.12f;
                    sy = scale * (1.30f + 0.40f * p);
                }
            }
            // Positions are relative to the run origin, because the runtime root was placed there.
            Vec3 local = pos.m_82546_(run.origin);
            setLocalPos((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_, true);
            // Old and current values are set equal, so any blend between them gives exactly this
            // pose.
            sizeX = sizeXo = initialSize.x * sx;
            sizeY = sizeYo = initialSize.y * sy;
            sizeZ = sizeZo = initialSize.z * sz;
            rotationXo = rotationX = rx;
            rotationYo = rotationY = ry;
            rotationZo = rotationZ = rz;
            ro = r = initialColor.x;
            go = g = initialColor.y;
            bo = b = initialColor.z;
            this.a = ao = initialColor.w * alpha;
            // Fixed colors replace the emitter color for these shapes, while alpha still comes
            // from the emitter color times the computed fade.
            if (shape.equals("rage_energy")) {
                ro = r = 0.035f;
                go = g = 0.25f;
                bo = b = 0.65f;
            }
            if (shape.equals("rage_core") || shape.equals("rage_spiral")) {
                ro = r = 0.40f;
                go = g = 0.88f;
                bo = b = 1.0f;
            }
            // Counts only poses that are visible, alpha above 0.01, including repeated poses of
            // the same particle across frames and ticks.
            if (alpha > 0.01) drawn++;
        }
    }
}
