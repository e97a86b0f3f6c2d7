/*
 * Drives Orion's client-side energy visuals: network events in receive and per-tick scans of
 * nearby OrionEntity instances in tick start Run objects. Each Run wraps a Photon FX runtime built
 * from one of two NBT effect files. Each Run's EnergyParticle children are re-posed procedurally
 * from a shared double clock on every tick and render frame. All state is static. context() wipes
 * it whenever the client level instance changes, and the reload listener wipes it and drops both
 * cached definitions. Run.mode selects the layout: 0 flight, 1 bow charge, 2 impact flash, 3
 * launch flash, 4 phase transition, 5 shift out, 6 shift in.
 */
package dev.belnerix.orion;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Subscribed on the client-side Forge bus, so tick and frame run only on the physical client.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrionPhoton {
    /**
     * Lazily filled by load(). Null means not loaded yet or failed, so after a failure every start
     * call retries the read and adds to failures again.
     */
    private static FX definition;
    private static FX shiftDefinition;
    /**
     * The level instance last seen by context(); any different instance, including null, triggers
     * clear() before it is stored.
     */
    private static ClientLevel level;
    /**
     * Time in ticks for every born, until and birth value. context() sets it to level.m_46467_(),
     * and frame adds renderTickTime, so between ticks it carries a fraction.
     */
    private static double clock;
    /**
     * Flight runs keyed by projectile id from the events; insertion order fixes the order of the
     * tick loop and of flightPositions rows.
     */
    private static final Map<Long, Run> FLIGHTS = new LinkedHashMap<>();
    /**
     * Every run of every mode; start refuses new runs at 96. Closed runs stay here until the
     * removeIf at the end of tick.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * At most one tracked run per owner, so the scans in tick create an effect only when none is
     * stored for that UUID.
     */
    private static final Map<UUID, Run> CHARGES = new HashMap<>();
    private static final Map<UUID, Run> PHASES = new HashMap<>();
    /**
     * Highest event id accepted per owner for kinds 4 and 5 respectively, used to drop repeated or
     * older shift events.
     */
    private static final Map<UUID, Long> SHIFT_OUT = new HashMap<>();
    private static final Map<UUID, Long> SHIFT_IN = new HashMap<>();
    /**
     * Projectile id mapped to the tick after which its tombstone is discarded in tick.
     */
    private static final Map<Long, Long> ENDED = new HashMap<>();
    /**
     * Counters bumped by start, Run.close, pose and receive; peak is the largest RUNS size reached
     * after a successful start.
     */
    public static long created, closed, rendered, received;
    public static int failures, peak;

    public static int active() { return RUNS.size(); }
    public static int flights() { return FLIGHTS.size(); }
    /**
     * One 10-value row per flight run that holds a core arrow particle (part "arrow", index 0):
     * id, sampled point xyz, the particle's getWorldPos(1) xyz, then velocity xyz.
     */
    public static List<double[]> flightPositions() {
        var out = new ArrayList<double[]>();
        for (var r : FLIGHTS.values())
            for (var p : r.particles)
                if (p.part.equals("arrow") && p.index == 0) {
                    var w = p.getWorldPos(1);
                    out.add(new double[]{r.id, r.point.f_82479_, r.point.f_82480_, r.point.f_82481_, w.x, w.y, w.z, r.velocity.f_82479_, r.velocity.f_82480_, r.velocity.f_82481_});
                }
        return out;
    }
    /**
     * Opens the energy.fx resource, reads it with NbtIo.m_128939_ and deserialises its "fx"
     * compound into a new FX. Any exception is logged and counted and returns null, which makes
     * start create nothing.
     */
    private static FX load() {
        if (definition != null) return definition;
        try (var in = Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("belnerix", "fx/orion/energy.fx"))) {
            var t = NbtIo.m_128939_(in);
            definition = new FX(); definition.setFxLocation(new ResourceLocation("belnerix", "orion/energy"));
            definition.deserializeNBT(t.m_128469_("fx"));
            LoggerFactory.getLogger("OrionPhoton").info("ORION_PHOTON_LOADED native_objects={}", definition.getMainFX().objects().size());
            return definition;
        } catch (Exception ex) { failures++; definition = null; LoggerFactory.getLogger("OrionPhoton").error("Orion energy.fx failed", ex); return null; }
    }
    /**
     * Same flow as load() for the shadow_shift.fx resource used by modes 5 and 6, without the
     * success log line.
     */
    private static FX loadShift() {
        if (shiftDefinition != null) return shiftDefinition;
        try (var in = Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("belnerix", "fx/orion/shadow_shift.fx"))) {
            var t = NbtIo.m_128939_(in);
            shiftDefinition = new FX();
            shiftDefinition.setFxLocation(new ResourceLocation("belnerix", "orion/shadow_shift"));
            shiftDefinition.deserializeNBT(t.m_128469_("fx"));
            return shiftDefinition;
        } catch (Exception ex) { failures++; shiftDefinition = null; LoggerFactory.getLogger("OrionPhoton").error("Orion shadow_shift.fx failed", ex); return null; }
    }
    /**
     * Every run held in the maps was added to RUNS by start, so this single close loop destroys
     * all their Photon runtimes before the collections are emptied.
     */
    public static void clear() {
        OrionMoontraces.clear();
        for (var r : RUNS) r.close();
        RUNS.clear(); FLIGHTS.clear(); CHARGES.clear(); PHASES.clear(); SHIFT_OUT.clear(); SHIFT_IN.clear(); ENDED.clear();
    }
    /**
     * Linear scan of level.m_104735_() for an OrionEntity with this UUID. It is called per run and
     * per tracking entry each tick, so cost grows with entity count.
     */
    private static OrionEntity owner(UUID id) {
        if (level == null) return null;
        for (var e : level.m_104735_()) if (e instanceof OrionEntity o && o.m_20148_().equals(id)) return o;
        return null;
    }
    /**
     * A non-negative shot id requires the owner to be a present OrionEntity. A negative id instead
     * looks for a player in level.m_6907_() with that UUID whose m_6084_() is true.
     */
    private static boolean flightOwner(UUID id, long shot) {
        if (shot >= 0) return owner(id) != null;
        if (level == null) return false;
        for (var p : level.m_6907_()) if (p.m_20148_().equals(id) && p.m_6084_()) return true;
        return false;
    }
    /**
     * The comparison is by reference. With no level loaded, state is cleared and level stays null,
     * so every caller returns early.
     */
    private static void context() {
        var l = Minecraft.m_91087_().f_91073_;
        if (l != level) { clear(); level = l; }
        if (level != null) clock = level.m_46467_();
    }
    /**
     * Events from another dimension are ignored before counting. Kinds 4 and 5 are shift effects,
     * 0 starts a flight, 3 resyncs a flight, and any other kind ends one.
     */
    public static void receive(OrionNetwork.Event e) {
        context(); if (level == null || !e.dimension().equals(level.m_46472_().m_135782_())) return; received++;
        if (e.kind() == 4 || e.kind() == 5) {
            var seen = e.kind() == 4 ? SHIFT_OUT : SHIFT_IN;
            // With id 7 stored, ids 7 and below are dropped and 8 is accepted. The id is recorded
            // before the owner and age checks, so a rejected event is never replayed.
            if (seen.getOrDefault(e.owner(), -1L) >= e.id()) return;
            seen.put(e.owner(), e.id());
            var o = owner(e.owner());
            // Events whose tick lags clock by more than 10 are discarded after being recorded.
            if (o == null || !o.m_6084_() || clock - e.tick() > 10) return;
            // For shift-in, skill carries a float's raw bits. The decoded value is passed as the
            // yaw argument to m_6453_ and m_146922_ and copied into the five fields that follow,
            // after the owner is placed at the event position.
            if (e.kind() == 5) {
                float yaw = Float.intBitsToFloat(e.skill());
                o.m_146884_(e.position());
                o.m_20256_(Vec3.f_82478_);
                o.m_6453_(e.position().f_82479_, e.position().f_82480_, e.position().f_82481_, yaw, o.m_146909_(), 1, true);
                o.m_146922_(yaw); o.f_19859_ = yaw; o.f_20884_ = yaw; o.f_20883_ = yaw; o.f_20886_ = yaw; o.f_20885_ = yaw;
                o.m_146867_();
            }
            // The velocity slot holds the other endpoint: kind 4 points from position to it, kind
            // 5 the reverse, with y zeroed before normalising. Position (0,64,0) and velocity
            // (3,65,4) for kind 4 give (3,1,4), then (3,0,4), then (0.6,0,0.8).
            var direction = (e.kind() == 4 ? e.velocity().m_82546_(e.position()) : e.position().m_82546_(e.velocity()))
                .m_82542_(1, 0, 1).m_82541_();
            var r = start(e.owner(), e.position(), direction, 0, e.kind() == 4 ? 5 : 6);
            if (r != null) {
                // Shift runs last 8 ticks with 25 particles, under the per-run cap of 40. gather
                // holds the outline yaw in degrees: from the event bits for kind 4, from the
                // owner's m_146908_() for kind 5.
                r.born = clock; r.until = r.born + 8;
                for (int i = 0; i < 18; i++) r.add("shard", i, 1f, 1f);
                for (int i = 0; i < 5; i++) r.add("ring", i, 1f, 0.95f);
                r.gather = e.kind() == 4 ? Float.intBitsToFloat(e.skill()) : o.m_146908_();
                r.add("outline", 0, 1f, 0.9f); r.add("outline", 1, 1f, 0.65f);
            }
            return;
        }
        if (e.kind() == 0) {
            // Repeated starts and starts for tombstoned ids are ignored.
            if (FLIGHTS.containsKey(e.id()) || ENDED.containsKey(e.id())) return;
            if (!flightOwner(e.owner(), e.id())) return;
            var r = start(e.owner(), e.position(), e.velocity(), e.skill(), 0);
            if (r == null) return;
            // Back-date the start by the event's delay (at most 5 ticks) and keep only the remaining lifetime.
            r.born = clock - Math.max(0, Math.min(5, level.m_46467_() - e.tick()));
            // Base lifetime is 100 ticks for skill 2 and 80 otherwise, minus the projectile's
            // reported age. Skill 0 with age 30 keeps 50 ticks, and an age past the base still
            // leaves 1.
            r.until = r.born + Math.max(1, (e.skill() == 2 ? 100 : 80) - e.age());
            r.id = e.id();
            // Skill 1 adds a second, wider and fainter arrow, index 1, which pose scales up.
            FLIGHTS.put(e.id(), r); r.add("arrow", 0, 1f, 1f); if (e.skill() == 1) r.add("arrow", 1, 1f, 0.35f);
            // A short launch flash (mode 3) at the firing position.
            flash(e.owner(), e.position(), e.velocity(), e.skill(), false);
        } else if (e.kind() == 3) {
            // Resync: sample() extrapolates from this new origin and velocity, and for skill 2
            // measures elapsed time from sampleTime.
            var r = FLIGHTS.get(e.id());
            if (r != null) { r.flightOrigin = e.position(); r.velocity = e.velocity(); r.direction = e.velocity().m_82541_(); r.sampleTime = clock; }
        } else {
            // The tombstone prevents a late start event from resurrecting an already ended projectile.
            ENDED.put(e.id(), level.m_46467_() + 100);
            var r = FLIGHTS.remove(e.id()); if (r != null) r.close();
            // Impact flashes appear only for kind 1, or kind 2 with skill 2. For skill 1 with a
            // tracked run the direction is that run's last velocity; otherwise it is the event
            // velocity, or straight up when that has zero length.
            if (e.kind() == 1 || (e.kind() == 2 && e.skill() == 2))
                flash(e.owner(), e.position(), e.skill() == 1 && r != null ? r.velocity : e.velocity().m_82556_() > 0 ? e.velocity() : new Vec3(0, 1, 0), e.skill(), true);
        }
    }
    /**
     * Mode 5 and above use the shift definition. Null is returned at 96 live runs, with no
     * definition, or when construction, emmit or OrionPhotonCompat.prepare throws a
     * RuntimeException.
     */
    private static Run start(UUID owner, Vec3 p, Vec3 v, int skill, int mode) {
        var fx = mode >= 5 ? loadShift() : load();
        if (RUNS.size() >= 96 || fx == null) return null;
        try { var r = new Run(owner, p, v, skill, mode, fx); RUNS.add(r); r.runtime.emmit(r); OrionPhotonCompat.prepare(r.runtime); created++; peak = Math.max(peak, RUNS.size()); return r; }
        catch (RuntimeException ex) { failures++; LoggerFactory.getLogger("OrionPhoton").error("Energy FX runtime failed", ex); return null; }
    }
    /**
     * Flash lifetimes: skill 1 lasts 8 ticks on impact and 6 on launch, other skills 7 and 3.
     * Skill 1 also gets 10 larger shards instead of 5, plus a ring and an arrow.
     */
    private static void flash(UUID owner, Vec3 p, Vec3 direction, int skill, boolean impact) {
        var r = start(owner, p, direction.m_82541_(), skill, impact ? 2 : 3); if (r == null) return;
        r.until = clock + (skill == 1 ? impact ? 8 : 6 : impact ? 7 : 3);
        for (int i = 0; i < (skill == 1 ? 10 : 5); i++) r.add("shard", i, skill == 1 ? 1.3f : 1f, 0.85f);
        if (skill == 1) { r.add("ring", 0, 1f, 0.7f); r.add("arrow", 0, 1f, 0.85f); }
    }
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase runs, and nothing advances while Minecraft.m_91087_().m_91104_() is
        // true.
        if (e.phase != TickEvent.Phase.END) return; context(); if (level == null || Minecraft.m_91087_().m_91104_()) return;
        OrionMoontraces.tick(level);
        // A flight ends when its owner check fails or its lifetime passes. Otherwise it is
        // resampled and a trail particle is dropped at the current point each tick; skill 1 also
        // sheds a small shard on even ticks.
        for (var it = FLIGHTS.entrySet().iterator(); it.hasNext();) {
            var r = it.next().getValue();
            if (!flightOwner(r.owner, r.id) || clock >= r.until) { r.close(); it.remove(); continue; }
            r.sample(); r.add("trail", (int) clock, 1f, r.skill == 1 ? 0.4f : 0.22f); if (r.skill == 1 && (long) clock % 2 == 0) r.add("shard", (int) clock, 0.4f, 0.45f);
        }
        // Owners found inside a valid draw window this tick; CHARGES entries missing from the set
        // are closed after both scans.
        var charging = new HashSet<UUID>();
        for (var entity : level.m_104735_()) {
            // Skips dead or shifting entities, actions other than DRAW or RELEASE, and entities at
            // or past 6400 by m_82557_ from the camera position.
            if (!(entity instanceof OrionEntity o) || !o.m_6084_() || o.shiftStart() >= 0 || o.action() != OrionCombat.Attack.DRAW.ordinal() && o.action() != OrionCombat.Attack.RELEASE.ordinal() || o.m_20182_().m_82557_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) >= 6400) continue;
            var view = OrionRenderer.VIEWS.get(o); if (view == null || view.world == null) continue; view.update();
            boolean longDraw = view.instance.animations().currentClip().map(c -> c.name().equals("Draw_and_Shoot_from_Back_1") || c.name().equals("Orion_Piercing_Draw")).orElse(false);
            var t = view.instance.animations().time();
            boolean releasing = o.action() == OrionCombat.Attack.RELEASE.ordinal();
            // The window opens at animation time 0.025 and closes at 5.866666667 for the two long
            // draw clips, at 0.116666667 while releasing, and at 1 otherwise.
            if (t < 0.025 || t >= (longDraw ? 5.866666667 : releasing ? 0.116666667 : 1d)) continue;
            charging.add(o.m_20148_());
            if (CHARGES.containsKey(o.m_20148_())) continue;
            // A charge may live 160 ticks but is closed as soon as its owner leaves the window.
            var r = start(o.m_20148_(), o.m_20182_(), new Vec3(0, 0, 1), o.skillIndex(), 1); if (r == null) continue;
            CHARGES.put(o.m_20148_(), r); r.until = clock + 160; r.add("arrow", 0, 1f, 0.95f);
            for (int i = 0; i < (r.skill == 1 ? 10 : 6); i++) r.add("shard", i, 0.7f, r.skill == 1 ? 0.9f : 0.7f);
            if (r.skill == 1) { r.add("ring", 0, 1f, 0.6f); r.add("ring", 1, 1f, 0.4f); r.add("arrow", 1, 1f, 0.35f); }
        }
        var phasing = new HashSet<UUID>();
        // The phase effect needs phase 2, action 0, the COMBAT intro state, a level time within 40
        // ticks after actionStart, and the camera test used for charges.
        for (var entity : level.m_104735_()) {
            if (!(entity instanceof OrionEntity o) || !o.m_6084_() || o.phase() != 2 || o.action() != 0
                || o.intro() != OrionCombat.State.COMBAT.ordinal()
                || level.m_46467_() < o.actionStart() || level.m_46467_() - o.actionStart() >= 40
                || o.m_20182_().m_82557_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) >= 6400) continue;
            var view = OrionRenderer.VIEWS.get(o); if (view == null || view.world == null) continue; view.update();
            boolean playing = view.instance.animations().currentClip().map(c -> c.name().equals("Orion_Phase_Transition")).orElse(false);
            if (!playing || view.instance.animations().time() >= 2) continue;
            phasing.add(o.m_20148_());
            if (PHASES.containsKey(o.m_20148_())) continue;
            var r = start(o.m_20148_(), o.m_20182_(), new Vec3(0, 1, 0), 0, 4); if (r == null) continue;
            // born is set to actionStart, so gather = (clock - born) / 40 matches the elapsed
            // transition even when the entity is first seen late.
            r.born = o.actionStart(); r.until = r.born + 40; PHASES.put(o.m_20148_(), r);
            for (int i = 0; i < 4; i++) r.add("ring", i, 1, 0.9f);
            for (int i = 0; i < 12; i++) r.add("shard", i, 1, 0.9f);
        }
        // Phase and charge runs whose owner dropped out of this tick's set are closed and
        // untracked.
        PHASES.entrySet().removeIf(x -> { if (phasing.contains(x.getKey())) return false; x.getValue().close(); return true; });
        CHARGES.entrySet().removeIf(x -> { if (charging.contains(x.getKey())) return false; x.getValue().close(); return true; });
        // General expiry: until has passed, or a shift run's owner is missing or fails m_6084_().
        for (var r : RUNS) if (clock >= r.until || r.mode >= 5 && (owner(r.owner) == null || !owner(r.owner).m_6084_())) r.close();
        // Shift ids are forgotten once the entity is gone from the level.
        SHIFT_OUT.keySet().removeIf(id -> owner(id) == null); SHIFT_IN.keySet().removeIf(id -> owner(id) == null);
        // Closed runs leave RUNS here, and tombstones are dropped once clock passes their expiry.
        RUNS.removeIf(r -> r.closed); ENDED.entrySet().removeIf(x -> x.getValue() < clock);
    }
    /**
     * At render-tick start the clock gains the partial tick, and every run is resampled so poses
     * follow interpolated time.
     */
    @SubscribeEvent public static void frame(TickEvent.RenderTickEvent e) { if (e.phase != TickEvent.Phase.START || level == null || Minecraft.m_91087_().m_91104_()) return; clock = (double) level.m_46467_() + e.renderTickTime; OrionMoontraces.frame(e.renderTickTime); for (var r : RUNS) r.sample(); }
    private OrionPhoton() {}
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Registers extra models for each effect part name.
         */
        @SubscribeEvent public static void models(ModelEvent.RegisterAdditional e) {
            for (var name : new String[]{"arrow", "trail", "shard", "ring", "shift_outline", "moon_thread", "moon_dust"})
                e.register(new ResourceLocation("belnerix", "effect/orion/" + name));
        }
        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e) {
            // Clearing on resource reload destroys runtimes built from old data, and nulling the
            // definitions makes the next start read the files again.
            e.registerReloadListener((ResourceManagerReloadListener) r -> { clear(); definition = null; shiftDefinition = null; OrionMoontraces.reload(); });
        }
    }
    /**
     * The IEffect passed to runtime.emmit: Photon calls its callbacks for each object, which is
     * how queued particles reach their emitters.
     */
    private static final class Run implements IEffect {
        /**
         * flightOrigin, velocity and sampleTime drive mode 0. handPoint feeds mode 1. gather is
         * progress from 0 to 1 in modes 1 and 4 and a yaw in degrees in modes 5 and 6.
         */
        final UUID owner; final ClientLevel world = level; final Vec3 origin; Vec3 flightOrigin, velocity; double sampleTime = clock; Vec3 handPoint; double gather; final int skill, mode; final FXRuntime runtime;
        final List<EnergyParticle> particles = new CopyOnWriteArrayList<>();
        /**
         * Concurrent collections and volatile fields are used because add, sample, close and the
         * emitter callbacks all reach this state.
         */
        final Map<ParticleEmitter, ConcurrentLinkedQueue<EnergyParticle>> pending = new ConcurrentHashMap<>(); volatile boolean closed; volatile Vec3 point; volatile Vec3 direction; double born = clock, until = clock + 80; long id;
        /**
         * The runtime root is placed at p, and every ParticleEmitter gets rate-0 emission, no
         * bursts and a looping 200-tick duration, so the only particles are those queued by add.
         */
        Run(UUID owner, Vec3 p, Vec3 v, int skill, int mode, FX fx) { this.owner = owner; origin = p; flightOrigin = p; velocity = v; this.skill = skill; this.mode = mode; point = p; direction = v.m_82541_(); runtime = fx.createRuntime(true); runtime.root.updatePos(p.m_252839_());
            for (var object : runtime.objects.values()) if (object instanceof ParticleEmitter emitter) { emitter.config.setParallelUpdate(false); emitter.config.setParallelRendering(false); emitter.config.emission.setEmissionRate(NumberFunction.constant(0)); emitter.config.emission.getBursts().clear(); emitter.config.setDuration(200); emitter.config.setLooping(true); emitter.m_107257_(200); }
        }
        public Level getLevel() { return world; }
        /**
         * Updates point and direction per mode and then re-poses live particles. Mode 4 follows
         * the owner's interpolated position and ramps gather over 40 ticks. Mode 1 derives the bow
         * tip, hand position, progress and aim from the renderer's bowMatrix, right-hand matrix
         * and owner yaw.
         */
        void sample() {
            if (closed) return;
            // Linear extrapolation: origin (0,0,0), velocity (0,0,2), born 100 and clock 103.5
            // give a point of (0,0,7). Skill 2 extrapolates at most 1 tick past the last resync.
            if (mode == 0) { point = flightOrigin.m_82549_(velocity.m_82490_(Math.max(0, skill == 2 ? Math.min(1,clock - sampleTime) : clock - born))); direction = velocity.m_82541_(); }
            else if (mode == 4) { var o = owner(owner); if (o != null) { point = o.m_20318_((float)(clock - Math.floor(clock))); direction = new Vec3(0, 1, 0); gather = Math.max(0, Math.min(1, (clock - born) / 40d)); } }
            else if (mode == 1) { var o = owner(owner); if (o != null) { var v = OrionRenderer.VIEWS.get(o); if (v != null && v.bowMatrix != null) { float partial = (float)(clock - Math.floor(clock)); var p = v.bowMatrix.transformPosition(new Vector3f(-0.15f, 0f, 0f)).mul(2.6f); var d = v.bowMatrix.transformDirection(new Vector3f(-1f, 0f, 0f)).normalize(); float yaw = (float)-Math.toRadians(Mth.m_14189_(partial, o.f_19859_, o.m_146908_())); point = o.m_20318_(partial).m_82549_(new Vec3(p.x, p.y, p.z).m_82524_(yaw)); var rh = new Matrix4f().set(v.world, v.rightHand * 16).getTranslation(new Vector3f()).mul(2.6f); handPoint = o.m_20318_(partial).m_82549_(new Vec3(rh.x, rh.y, rh.z).m_82524_(yaw)); boolean longDraw = v.instance.animations().currentClip().map(c -> c.name().equals("Draw_and_Shoot_from_Back_1") || c.name().equals("Orion_Piercing_Draw")).orElse(false); gather = o.action() == OrionCombat.Attack.RELEASE.ordinal() ? 1f : Math.max(0, Math.min(1, v.instance.animations().time() / (longDraw ? 5.7d : 1d))); direction = new Vec3(d.x, d.y, d.z).m_82524_(yaw); } } }
            // Particles are re-posed here because their placement depends on the point that just
            // changed.
            for (var p : particles) if (!p.isRemoved()) p.pose();
        }
        /**
         * Ignored once closed, at 40 particles, or when the FX has no ParticleEmitter with that
         * name. Otherwise the particle is queued for that emitter's next tick callback.
         */
        void add(String part, int index, float scale, float alpha) { if (!closed && particles.size() < 40 && runtime.findObject(part) instanceof ParticleEmitter emitter) { var p = new EnergyParticle(emitter, this, part, index, scale, alpha); particles.add(p); pending.computeIfAbsent(emitter, k -> new ConcurrentLinkedQueue<>()).add(p); } }
        /**
         * When closed, each object clears its queue and is removed. Otherwise the emitter's queue
         * is drained into it and removed particles are pruned.
         */
        @Override public void updateFXObjectTick(IFXObject object) { if (closed) { if (object instanceof ParticleEmitter emitter) { emitter.waitToAdded.clear(); pending.remove(emitter); } object.remove(true); return; } if (object instanceof ParticleEmitter emitter) { var q = pending.get(emitter); EnergyParticle p; while (q != null && (p = q.poll()) != null) emitter.emitParticle(p); } particles.removeIf(EnergyParticle::isRemoved); }
        /**
         * Re-poses only the particles belonging to the emitter being rendered.
         */
        @Override public void updateFXObjectFrame(IFXObject object, float partial) { if (!closed) for (var p : particles) if (p.getEmitter() == object && !p.isRemoved()) p.pose(); }
        /**
         * Idempotent: marks particles removed and destroys the runtime only on the first call.
         */
        void close() { if (closed) return; closed = true; OrionPhoton.closed++; for (var p : particles) p.setRemoved(true); pending.clear(); runtime.destroy(true); }
    }
    /**
     * Its transform, size and colour are overwritten entirely by pose whenever it runs.
     */
    private static final class EnergyParticle extends TileParticle {
        /**
         * start and trailDirection snapshot the run at creation, so trails and flight shards stay
         * where they were emitted.
         */
        final Run run; final String part; final int index; final float scale, alpha; final double birth = clock; final Vec3 start, trailDirection;
        /**
         * Lifetimes are 3 for trails, 4 for flight shards, 160 in mode 1 and 110 otherwise; pose
         * may remove a particle earlier.
         */
        EnergyParticle(ParticleEmitter e, Run run, String part, int index, float scale, float alpha) { super(e, e.config, RandomSource.m_216327_()); this.run = run; this.part = part; this.index = index; this.scale = scale; this.alpha = alpha; start = run.point; trailDirection = run.direction; setLifetime(part.equals("trail") ? 3 : (run.mode == 0 && part.equals("shard") ? 4 : run.mode == 1 ? 160 : 110)); pose(); }
        /**
         * Chooses position, direction, per-axis size and alpha by part and mode, then writes them
         * as Euler rotation, position relative to the run origin, and colour.
         */
        void pose() {
            if (run.closed) { setRemoved(true); return; }
            double age = clock - birth; var p = run.point; var d = run.direction; float sx=scale, sy=scale, sz=scale, a=alpha; boolean charged = run.skill == 1;
            // Trails fade quadratically over 2 ticks (age 1 gives alpha × 0.25) and stretch
            // lengthwise by the run's speed.
            if (part.equals("trail")) { if (age >= 2) { setRemoved(true); return; } p = start; d = trailDirection; a *= Math.pow(1 - age / 2, 2); sx *= charged ? 1.2d : 0.75d; sy *= charged ? 1.2d : 0.75d; sz *= (float) run.velocity.m_82553_(); }
            else if (run.mode == 5 || run.mode == 6) {
                // t is the fraction of the run's life. Alpha stays full until t = 0.35 and then
                // falls linearly to 0 at t = 1.
                double t = Math.max(0, Math.min(1, (clock - run.born) / (run.until - run.born))); boolean out = run.mode == 5; a *= (float)Math.min(1, (1 - t) / 0.65d);
                // The two outlines face gather and gather + 90 degrees and are fully faded by t =
                // 0.625.
                if (part.equals("outline")) { d = new Vec3(0, 0, 1).m_82524_((float)-Math.toRadians(run.gather + index * 90)); sx = sy = sz = 1.03f; a *= Math.max(0, 1 - t * 1.6d); }
                else if (part.equals("ring")) { if (index < 3) { p = p.m_82520_(0, 0.18 + index * 1.45, 0); d = new Vec3(0,1,0); sx=sy=(float)(out?1.8-1.1*t:0.8+1.8*t); sz=0.8f; } else { p = p.m_82520_(0,2.1,0); d = new Vec3(index==3?1:0,0,index==3?0:1); sx=1.35f; sy=(float)(out?3.2-1.2*t:2.1+1.1*t); sz=0.65f; a*=0.8; } }
                else { double angle = index * 2.399; double radius = out ? 1.15 * (1 - t) : 0.25 + t * 1.3; double h = 0.25 + (index % 7) * 0.62; p = p.m_82520_(Math.cos(angle)*radius,h,Math.sin(angle)*radius).m_82549_(run.direction.m_82490_((out?1:-1)*t*0.7)); d = run.direction.m_82520_(Math.cos(angle)*0.35,(index%3-1)*0.3,Math.sin(angle)*0.35).m_82541_(); sx=sy=0.27f; sz=(float)(1.05+(out?1.0:0.8)*t); }
            }
            else if (run.mode == 4) {
                // Fade ramps in over the first 12% and out over the last 18%. pulse rises from 0
                // at t = 0.42 to 1 at 0.82, so t = 0.62 gives 0.5.
                double t = run.gather, fade = Math.min(1, t / 0.12) * Math.min(1, (1 - t) / 0.18), pulse = Math.max(0, Math.min(1, (t - 0.42) / 0.4)); a *= fade;
                if (part.equals("ring")) {
                    // Rings 0 and 1 spin at 0.06 rad per tick, ring 2 bobs with sin(t·π), and ring
                    // 3 widens with pulse.
                    if (index < 2) { p = p.m_82520_(0, 2.2, 0); double angle = clock * 0.06 + index * Math.PI / 2; d = new Vec3(Math.cos(angle),0.18,Math.sin(angle)).m_82541_(); sx=sy=2f; sz=0.24f; a *= 0.65; }
                    else if (index == 2) { p = p.m_82520_(0, 1.6 + Math.sin(t * Math.PI) * 0.8, 0); d = new Vec3(0,1,0); sx=sy=1.2f; sz=0.32f; }
                    else { p = p.m_82520_(0, 0.15, 0); d = new Vec3(0,1,0); sx=sy=(float)(1.1+2.1*pulse); sz=0.28f; a *= Math.sin(Math.PI * pulse); }
                } else {
                    // Twelve shards spaced π/6 apart rise in repeating cycles. Index 6 at t = 0.5
                    // gives cycle (0.8 + 0.5) % 1 = 0.3 and height 0.25 + 0.3 × 4.6 = 1.63.
                    double angle = index * Math.PI / 6 + clock * 0.075, cycle = (t * 1.6 + index / 12d) % 1, radius = 1.25 + 0.3 * Math.sin(t * Math.PI);
                    p = p.m_82520_(Math.cos(angle)*radius, 0.25 + cycle * 4.6, Math.sin(angle)*radius); d = new Vec3(-Math.sin(angle)*0.3,1,Math.cos(angle)*0.3).m_82541_(); sx=sy=0.32f; sz=1.05f; a *= Math.sin(Math.PI * cycle);
                }
            }
            else if (run.mode == 1) {
                // Until the first bowMatrix sample sets handPoint, the bow point stands in for the
                // hand.
                double progress = run.gather; var hand = run.handPoint == null ? p : run.handPoint;
                // Charged rings travel from hand to bow as progress grows. Shards spiral toward
                // the hand and, past progress 0.45, on toward the bow. Arrows slide along the same
                // line and grow with progress.
                if (charged && part.equals("ring")) { double cycle = (age * 0.055 + index * 0.5) % 1; p = hand.m_165921_(run.point, Math.min(1, progress * 1.5)).m_82549_(d.m_82490_(0.2 + index * 0.35)); sx=sy=(float)((1.1-0.8*cycle)*(1-0.45*progress)); sz=0.35f; a *= Math.sin(Math.PI*cycle)*(0.35+0.65*progress); }
                else if (part.equals("shard")) { double angle = index * 2.399 + age * 0.13, cycle = (age * (charged?0.065+0.075*progress:0.095) + index / (charged?10d:6d)) % 1; var from = hand.m_82520_(Math.cos(angle)*(charged?1.15-progress*0.75:0.65-progress*0.35),0.25+Math.sin(angle)*0.35,Math.sin(angle)*0.5); var to = progress < 0.45 ? hand : hand.m_165921_(run.point, (progress - 0.45) / 0.55); p = from.m_165921_(to,cycle); d=to.m_82546_(from).m_82541_(); sx=sy=(float)(0.4+0.3*progress); sz=charged?0.95f:0.55f; a*=charged?0.45+0.55*progress:0.2+0.6*progress; }
                else { p=hand.m_165921_(run.point,Math.min(1,progress*1.8)); sx=sy=(float)(0.2+progress*0.8)*(charged?(index==0?1.1f:1.65f):1f); sz=(float)(0.25+progress*0.75)*(charged?(index==0?1.65f:1.45f):1f); a*=Math.max(0,(progress-0.1)/0.9); }
            }
            else if (charged && run.mode == 0 && part.equals("shard")) { if (age >= 3) { setRemoved(true); return; } p = start.m_82546_(trailDirection.m_82490_(age * 0.3)); d = trailDirection; sx=sy=0.18f; sz=0.7f; a *= 1 - age / 3; }
            else if (charged && run.mode >= 2) {
                // Charged flashes fade with 1 - t as their parts move outward from the origin.
                float t = (float)Math.max(0, Math.min(1, (clock - run.born) / (run.until - run.born))); a *= 1 - t;
                // The ring drifts 0.6 along the direction over the life while widening from 0.35
                // to 1.3.
                if (part.equals("ring")) { p = run.origin.m_82549_(d.m_82490_(t * 0.6)); sx = sy = 0.35f + t * 0.95f; sz = 0.2f; a *= 0.65f; }
                else if (part.equals("arrow")) { p = run.origin.m_82549_(d.m_82490_(t * 1.5)); sx = sy = 0.7f * (1 - t); sz = 1.9f * (1 - t * 0.6f); }
                else { var right = d.m_82537_(Math.abs(d.f_82480_) > 0.9 ? new Vec3(1,0,0) : new Vec3(0,1,0)).m_82541_(); var up = right.m_82537_(d).m_82541_(); double angle = index * 2.399; var ray = d.m_82490_(1.4).m_82549_(right.m_82490_(Math.cos(angle)*0.45)).m_82549_(up.m_82490_(Math.sin(angle)*0.45)).m_82541_(); p = run.origin.m_82549_(ray.m_82490_(t * 1.8)); d = ray; sx = sy = 0.4f * (1 - t); sz = 1.8f * (1 - t * 0.6f); }
            }
            else if (run.mode >= 2) { double life = run.until - run.born; float t = (float)Math.max(0, Math.min(1, (clock - run.born) / life)); var right = d.m_82537_(Math.abs(d.f_82480_) > 0.9 ? new Vec3(1,0,0) : new Vec3(0,1,0)).m_82541_(); var up = right.m_82537_(d).m_82541_(); double angle = index * 2.399; var ray = d.m_82490_(run.mode == 2 ? -0.35 : 0.8).m_82549_(right.m_82490_(Math.cos(angle)*0.5)).m_82549_(up.m_82490_(Math.sin(angle)*0.5)).m_82541_(); p = run.origin.m_82549_(ray.m_82490_(t * (charged ? 1.2d : 0.75d))); d = ray; sx = sy = 0.7f * (1 - t); sz = (charged?1.9f:1.3f) * (1 - t * 0.6f); a *= 1 - t; }
            else if (part.equals("arrow")) { sx = (float)(sx * (charged ? (index == 0 ? 1.05 : 1.65) : 1)); sy = (float)(sy * (charged ? (index == 0 ? 1.05 : 1.65) : 1)); sz = (float)(sz * (charged ? (index == 0 ? 1.7 : 1.5) : run.skill == 2 ? 0.92 : 1)); }
            // Rotates +Z onto the direction. Current and previous rotation are set equal, so no
            // interpolation happens between poses.
            var q = new Quaternionf().rotationTo(new Vector3f(0,0,1), d.m_252839_()); var euler = q.getEulerAnglesXYZ(new Vector3f());
            this.rotationX = this.rotationXo = euler.x; this.rotationY = this.rotationYo = euler.y; this.rotationZ = this.rotationZo = euler.z;
            // Relative to origin because the runtime root was placed there in the constructor and
            // never moved.
            var local = p.m_82546_(run.origin); setLocalPos((float)local.f_82479_,(float)local.f_82480_,(float)local.f_82481_,true);
            this.sizeXo = this.sizeX = sx; this.sizeYo = this.sizeY = sy; this.sizeZo = this.sizeZ = sz;
            // The core arrow and trails get their own red and green values; blue is always 1 at
            // this step.
            boolean core = part.equals("arrow") && index == 0; this.r = this.ro = core ? 0.88f : (part.equals("trail") ? 0.52f : 0.7f); this.g = this.go = core ? 0.95f : (part.equals("trail") ? 0.72f : 0.85f); this.bo = 1; this.b = 1;
            // Charged non-core parts use lower red, with rings at 0.55 and others at 0.4.
            if (charged && !core) { this.r = this.ro = part.equals("ring") ? 0.55f : 0.4f; this.go = 0.75f; this.g = 0.75f; }
            // In mode 4, rings 2 and 3 use (1, 0.82, 0.35) and everything else uses (0.55, 0.86,
            // 1).
            if (run.mode == 4) { boolean gold = part.equals("ring") && (index == 2 || index == 3); this.r = this.ro = gold ? 1f : 0.55f; this.g = this.go = gold ? 0.82f : 0.86f; this.b = this.bo = gold ? 0.35f : 1f; }
            // In shift modes, outlines and shards use (0.94, 0.98, 1) and rings use (0.55, 0.86,
            // 1).
            if (run.mode >= 5) { boolean silver = part.equals("outline") || part.equals("shard"); this.r = this.ro = silver ? 0.94f : 0.55f; this.g = this.go = silver ? 0.98f : 0.86f; this.b = this.bo = 1f; }
            // rendered counts pose calls, which include the call made in the constructor.
            this.ao = a; this.a = a; rendered++;
        }
    }
}
