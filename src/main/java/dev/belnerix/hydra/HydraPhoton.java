/*
 * Plays client-side hydra effects from two sources: network cues and the visual NBT state of
 * nearby hydra entities. One FX definition is loaded lazily from an NBT resource, and each effect
 * becomes a keyed Run with its own runtime. accept starts, refreshes or closes runs according to
 * the cue kind. tick adds charge and tail runs and culls runs that are expired, distant, orphaned
 * or no longer refreshed. frame repositions every run before rendering, and each Run drives a
 * fixed set of Piece particles whose shape, motion and colour depend on the run's mode. clear
 * drops all of this state when the level changes or resources reload.
 */
package dev.belnerix.hydra;

import com.lowdragmc.lowdraglib.client.renderer.impl.IModelRenderer;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Authored FX.Editor assets for hydra venom, clouds, and ability rituals.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class HydraPhoton {
    /**
     * Live runs keyed by a string whose prefix names the source, such as "shot:", "cloud:",
     * "charge:" or "tail:". A key is unique per effect, and start closes any run it replaces under
     * the same key.
     */
    private static final Map<String, Run> RUNS = new LinkedHashMap<>();
    /**
     * Shot ids that have ended, mapped to now()+100. Until that time, kind 0 cues for the id are
     * ignored, so a late position cue cannot restart a finished shot.
     */
    private static final Map<Long, Double> ENDED = new HashMap<>();
    private static IModelRenderer liquidModel;
    private static FX definition;
    /**
     * Set when loading fails, so later calls return null at once instead of retrying; only clear
     * resets it.
     */
    private static boolean failed;
    private static ClientLevel world;
    /**
     * Cache key for POSE. poseAt starts as NaN, and NaN never equals any time, so the first
     * samplePose call always updates.
     */
    private static HydraEntity poseOwner;
    private static double poseAt = Double.NaN;
    /**
     * Counters: created and closed count runs opened and closed, peak is the largest RUNS size
     * seen, and failures counts load and runtime exceptions.
     */
    public static long created, closed;
    public static int peak, failures;

    /**
     * Recomputes POSE only when the entity or the time differs from the last call. Several runs of
     * one hydra posed in the same frame therefore share a single update.
     */
    private static void samplePose(HydraEntity h, double time) {
        if (h != poseOwner || time != poseAt) {
            POSE.update(h, time);
            poseOwner = h;
            poseAt = time;
        }
    }

    /**
     * Shared mutable pose. Its mouth and tail readings hold only for the last samplePose
     * arguments, so each reader calls samplePose just before reading.
     */
    private static final HydraPose POSE = new HydraPose();

    public static int active() {
        return RUNS.size();
    }

    /**
     * Returns the level's long reading plus a fractional client value, or 0 with no level. Every
     * age, lifetime and ENDED deadline in this class uses this scale.
     */
    private static double now() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0 : (double) mc.f_91073_.m_46467_() + mc.m_91296_();
    }

    /**
     * When the client's level reference changes, closes all runs of the old level first, then
     * adopts the new one. A null level is adopted too, which blocks start.
     */
    private static void context() {
        if (world != Minecraft.m_91087_().f_91073_) {
            clear();
            world = Minecraft.m_91087_().f_91073_;
        }
    }

    /**
     * Returns the cached definition, or null if an earlier attempt failed. Otherwise it reads the
     * resource as NBT, deserializes its "fx" compound and caches the result.
     */
    private static FX load() {
        if (definition != null) return definition;
        if (failed) return null;
        try (InputStream in = Minecraft.m_91087_().m_91098_()
                .m_215595_(new ResourceLocation("belnerix", "fx/hydra/venom.fx"))) {
            definition = new FX();
            definition.setFxLocation(new ResourceLocation("belnerix", "hydra/venom"));
            definition.deserializeNBT(NbtIo.m_128939_(in).m_128469_("fx"));
            return definition;
        } catch (Exception e) {
            // Any read or parse error leaves the definition null and marks the load failed until
            // the next clear.
            definition = null;
            failed = true;
            failures++;
            LoggerFactory.getLogger("HydraPhoton").error("Hydra FX unavailable", e);
            return null;
        }
    }

    /**
     * Returns null and starts nothing when there is no level, when 24 runs already exist, when the
     * point is beyond 4096 from the camera position, or when the FX is unavailable. Every caller
     * must tolerate null.
     */
    private static Run start(String key, int owner, int mode, int chain, Vec3 point, Vec3 velocity, int life) {
        if (world == null || RUNS.size() >= 24
                || point.m_82557_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) > 4096.0) return null;
        if (load() == null) return null;
        try {
            Run r = new Run(owner, mode, chain, point, velocity, life);
            // The new run is stored before the old one under this key is closed, so the key never
            // maps to a closed run.
            Run previous = RUNS.put(key, r);
            if (previous != null) previous.close();
            HydraPhotonCompat.position(r.runtime, r.level);
            r.runtime.emmit(r);
            HydraPhotonCompat.prepare(r.runtime);
            created++;
            peak = Math.max(peak, RUNS.size());
            return r;
        } catch (Exception e) {
            failures++;
            LoggerFactory.getLogger("HydraPhoton").error("Hydra FX runtime", e);
            return null;
        }
    }

    /**
     * Handles cues by kind. Kind 6 opens a cloud once per id and kind 7 closes it. Kind 0 creates
     * or refreshes a shot. Kinds 1 and 2 end a shot. Kind 8 starts a ground ritual and kind 5 a
     * ritual. Any other kind, including 1 but not 2, also starts a short burst.
     */
    public static void accept(HydraNetwork.Cue cue) {
        context();
        // Cues for a dimension other than the current level's are ignored.
        if (world == null || !world.m_46472_().m_135782_().equals(cue.dimension())) return;
        String key = "shot:" + cue.id();
        if (cue.kind() == 6) {
            String cloud = "cloud:" + cue.id();
            if (!RUNS.containsKey(cloud))
                start(cloud, cue.owner(), 6, -1, cue.point(), Vec3.f_82478_, Math.max(1, Math.min(120, (int)cue.velocity().f_82481_)));
            return;
        }
        if (cue.kind() == 7) {
            Run old = RUNS.remove("cloud:" + cue.id());
            if (old != null) old.close();
            return;
        }
        // A shot run is created on the first cue and refreshed on later ones. Origin, velocity and
        // sampleAt are reset so Run.pose extrapolates from this cue's tick.
        if (cue.kind() == 0) {
            if (ENDED.containsKey(cue.id())) return;
            Run r = RUNS.get(key);
            if (r == null) r = start(key, cue.owner(), 0, -1, cue.point(), cue.velocity(), 64);
            if (r != null) {
                r.origin = cue.point();
                r.velocity = cue.velocity();
                r.sampleAt = cue.tick();
            }
            return;
        }
        // No return here: kind 1 falls through to the burst at the end (mode 2, life 12), while
        // kind 2 only ends the shot.
        if (cue.kind() == 1 || cue.kind() == 2) {
            ENDED.put(cue.id(), now() + 100);
            Run r = RUNS.remove(key);
            if (r != null) r.close();
        }
        if (cue.kind() == 8) {
            // Ritual keys include the tick, so repeated cues in one tick reuse one key, and start
            // replaces the earlier run.
            start("ritual-ground:" + cue.owner() + ":" + cue.tick(), cue.owner(), 7, -1, cue.point(), Vec3.f_82478_, 32);
            return;
        }
        if (cue.kind() == 5) {
            start("ritual:" + cue.owner() + ":" + cue.tick() + ":" + cue.id(), cue.owner(), 5, -1, cue.point(), cue.velocity(), 28);
            return;
        }
        // Kinds other than 1 and 2 that reach this point get mode 3 with life 6.
        if (cue.kind() != 2) start("burst:" + cue.owner() + ":" + cue.tick() + ":" + cue.kind(),
                cue.owner(), cue.kind() == 1 ? 2 : 3, -1, cue.point(), cue.velocity(), cue.kind() == 1 ? 12 : 6);
    }

    /**
     * Each client tick, at END, it rebuilds effects driven by entity state and then culls runs.
     * Only living hydras within 48*48 of the camera position are examined.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        context();
        if (world == null || Minecraft.m_91087_().m_91104_()) return;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Keys of charge-type runs whose source state still holds this tick. A mode 1 run whose
        // key is missing is closed in the cull below.
        var charges = new java.util.HashSet<String>();
        for (Entity entity : world.m_104735_())
            if (entity instanceof HydraEntity h && h.m_6084_() && h.m_20238_(camera) < 48 * 48) {
                // While phaseRemaining exceeds 32, seven ritual charges are kept, one per chain
                // 0..6. Each lives 48 units, is culled on expiry, and is restarted on the next
                // tick while the condition still holds.
                if (h.visual().m_128451_("phaseRemaining") > 32) {
                    samplePose(h, now());
                    for (int chain = 0; chain < 7; chain++) {
                        String key = "ritual-charge:" + h.m_19879_() + ":" + chain;
                        charges.add(key);
                        if (!RUNS.containsKey(key))
                            start(key, h.m_19879_(), 1, chain, POSE.mouth(chain, h.m_20182_(), h.m_146908_()), Vec3.f_82478_, 48);
                    }
                }
                // Type 10 selects compound entries. A head of kind 2 whose age from "start" lies
                // in [0, 24) keeps a charge run keyed by its serial.
                ListTag heads = h.visual().m_128437_("heads", 10);
                for (int i = 0; i < heads.size(); i++) {
                    CompoundTag head = heads.m_128728_(i);
                    double age = now() - head.m_128454_("start");
                    if (head.m_128451_("kind") == 2 && !(age < 0 || age >= 24)) {
                        int chain = head.m_128451_("chain");
                        String key = "charge:" + h.m_19879_() + ":" + head.m_128451_("serial");
                        charges.add(key);
                        if (!RUNS.containsKey(key)) {
                            samplePose(h, now());
                            start(key, h.m_19879_(), 1, chain,
                                    POSE.mouth(chain, h.m_20182_(), h.m_146908_()), Vec3.f_82478_, 24);
                        }
                    }
                }
                double tailAge = now() - h.visual().m_128454_("tailStart");
                boolean repel = h.visual().m_128471_("repel");
                // Tail window by age since tailStart: 6..12 when repel is set, otherwise 13..19.
                // Keying on tailStart gives one run per tail start, for example "tail:5:1200".
                if (h.visual().m_128454_("tailStart") > 0 && tailAge >= (repel ? 6 : 13) && tailAge <= (repel ? 12 : 19)) {
                    String key = "tail:" + h.m_19879_() + ":" + h.visual().m_128454_("tailStart");
                    charges.add(key);
                    if (!RUNS.containsKey(key)) start(key, h.m_19879_(), 4, -1, h.m_20182_(), Vec3.f_82478_, 14);
                }
            }
        // A run is removed when its level is stale, its life has ended, or it is beyond 72*72 of
        // the camera position. Modes 0 and 1 are also removed once their owner is no longer a
        // living hydra, and mode 1 when its key was not refreshed this tick.
        RUNS.entrySet().removeIf(en -> {
            Run r = en.getValue();
            boolean remove = r.level != world || now() >= r.until || r.point.m_82557_(camera) > 72 * 72
                    || (r.mode <= 1 && !(world.m_6815_(r.owner) instanceof HydraEntity hydra && hydra.m_6084_())) ||
                    (r.mode == 1 && !charges.contains(en.getKey()));
            if (remove) r.close();
            return remove;
        });
        // Drops ended-shot entries once their deadline has passed, which lets those ids start
        // shots again.
        ENDED.entrySet().removeIf(en -> now() > en.getValue());
    }

    /**
     * At the start of each render tick, unless m_91104_ is true, every run is repositioned, so
     * particles follow moving shots and heads between game ticks.
     */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START && !Minecraft.m_91087_().m_91104_())
            for (Run r : RUNS.values()) r.pose();
    }

    /**
     * Closes and forgets every run, ended id and cached quad vertex set, and forces the FX and
     * liquid model to be reloaded. A failed load may be retried afterwards. world is not reset
     * here; context sets it.
     */
    public static void clear() {
        RUNS.values().forEach(Run::close);
        RUNS.clear();
        ENDED.clear();
        Piece.SURFACES.clear();
        definition = null;
        liquidModel = null;
        failed = false;
        poseOwner = null;
        poseAt = Double.NaN;
    }

    /**
     * One playing effect: an FX runtime, the particles it emits, and the anchor point they are
     * laid out around. As the runtime's IEffect, it receives per-object tick and frame callbacks.
     */
    private static final class Run implements IEffect {
        /**
         * The level captured at creation. tick culls the run once the current level differs.
         */
        final ClientLevel level = world;
        final int owner, mode, chain;
        final double born = now(), until;
        final FXRuntime runtime;
        final List<Piece> pieces = new ArrayList<>();
        Vec3 origin, velocity, point;
        double sampleAt = now();
        boolean dead;

        /**
         * Configures every emitter to emit nothing by itself (rate 0, no bursts, no looping,
         * duration life+8), so only the Pieces built here appear. The cap of 24 covers the largest
         * piece count, 22.
         */
        Run(int owner, int mode, int chain, Vec3 p, Vec3 v, int life) {
            this.owner = owner;
            this.mode = mode;
            this.chain = chain;
            point = origin = p;
            velocity = v;
            until = born + life;
            runtime = definition.createRuntime(true);
            runtime.root.updatePos(p.m_252839_());
            for (IFXObject o : runtime.objects.values()) {
                if (o instanceof ParticleEmitter e) {
                    e.config.setParallelUpdate(false);
                    e.config.setParallelRendering(false);
                    e.config.setMaxParticles(24);
                    e.config.emission.setEmissionRate(NumberFunction.constant(0));
                    e.config.emission.getBursts().clear();
                    e.config.setDuration(life + 8);
                    e.config.setLooping(false);
                    e.m_107257_(life + 8);
                }
            }
            // Liquid modes are 0, 1, 2, 5, 6 and 7; only modes 3 and 4 keep the definition's own
            // renderer model.
            if (mode == 0 || mode == 1 || mode == 2 || mode == 5 || mode == 6 || mode == 7) {
                if (liquidModel == null)
                    liquidModel = new IModelRenderer(new ResourceLocation("belnerix", "effect/hydra/liquid"));
                for (IFXObject object : runtime.objects.values())
                    if (object instanceof ParticleEmitter emitter) emitter.config.renderer.setModel(liquidModel);
            }
            // Pieces per mode: 7→22, 6→22, 5→21, 0→16, 1→8, 2→13, and 5 for any other mode. Index
            // 0 uses the "core" emitter and the rest use "droplet"; pieces whose emitter is absent
            // are skipped.
            int count = mode == 7 ? 22 : mode == 6 ? 22 : mode == 5 ? 21 : (mode == 0 ? 16 : mode == 1 ? 8 : mode == 2 ? 13 : 5);
            for (int i = 0; i < count; i++) {
                String name = i == 0 ? "core" : "droplet";
                if (runtime.findObject(name) instanceof ParticleEmitter emitter)
                    pieces.add(new Piece(emitter, this, i, name));
            }
        }

        @Override
        public Level getLevel() {
            return level;
        }

        /**
         * Moves the anchor. Mode 0 extrapolates origin + velocity × elapsed, with elapsed clamped
         * to 0..5: velocity (0,0,2) at 1.5 after sampleAt gives origin+(0,0,3). Modes 1 and 4
         * track the owner's mouth or tail; if the owner is missing, the last point is kept.
         */
        void pose() {
            if (dead) return;
            if (mode == 0) point = origin.m_82549_(velocity
                        .m_82490_(Math.max(0, Math.min(5, now() - sampleAt))));
            else if (mode == 1 || mode == 4) {
                if (level.m_6815_(owner) instanceof HydraEntity h) {
                    samplePose(h, now());
                    point = mode == 1 ? POSE.mouth(chain, h.m_20318_(Minecraft.m_91087_().m_91296_()), h.m_146908_())
                            : POSE.tail(4, h.m_20318_(Minecraft.m_91087_().m_91296_()), h.m_146908_());
                }
            }
            runtime.root.updatePos(point.m_252839_());
            HydraPhotonCompat.position(runtime, level);
            for (Piece p : pieces) p.pose();
        }

        /**
         * Emits each piece exactly once, on its emitter's first tick after creation, using the
         * added flag. After close, every object the runtime ticks is removed.
         */
        @Override
        public void updateFXObjectTick(IFXObject o) {
            if (dead) {
                o.remove(true);
                return;
            }
            if (o instanceof ParticleEmitter emitter)
                for (Piece p : pieces)
                    if (p.getEmitter() == emitter && !p.added) {
                        p.added = true;
                        emitter.emitParticle(p);
                    }
        }

        @Override
        public void updateFXObjectFrame(IFXObject o, float partial) {
            for (Piece p : pieces) if (p.getEmitter() == o) p.pose();
        }

        /**
         * Idempotent, so the closed counter rises once per run however often close is called.
         */
        void close() {
            if (dead) return;
            dead = true;
            closed++;
            pieces.forEach(p -> p.setRemoved(true));
            runtime.destroy(true);
        }
    }

    /**
     * Smoothstep easing on 0..1: t=0.25 gives 0.15625, and t=0.5 gives 0.5.
     */
    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * A particle whose local offset, size, rotation and colour are all set by pose from the run's
     * mode, its own index and the run's age.
     */
    private static final class Piece extends TileParticle {
        final Run run;
        final int index;
        final String part;
        boolean added;
        /**
         * Scratch state written by renderInternal for putBulkData to read during the same render.
         */
        final org.joml.Matrix3f wetRotation = new org.joml.Matrix3f();
        final org.joml.Vector3f wetHalf = new org.joml.Vector3f(), wetView = new org.joml.Vector3f();

        /**
         * Seeds the random source from index*31. Lifetime is the run's life plus 8, matching the
         * emitter duration set in Run.
         */
        Piece(ParticleEmitter emitter, Run run, int index, String part) {
            super(emitter, emitter.config, net.minecraft.util.RandomSource.m_216335_(index * 31));
            this.run = run;
            this.index = index;
            this.part = part;
            setLifetime((int)(run.until - run.born) + 8);
            pose();
        }

        /**
         * Before delegating, it builds the particle's rotation matrix, the unit vector from the
         * particle's world position to the eye, and the half vector between that view and the
         * fixed light direction (-0.35, 0.85, -0.4) that putBulkData also uses for diffuse.
         */
        @Override
        public void renderInternal(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partial) {
            var r = getRealRotation(partial);
            wetRotation.rotationXYZ(r.x, r.y, r.z);
            var p = getLocalPos(partial).mulPosition(getSpaceTransform());
            var eye = camera.m_90583_();
            wetView.set((float)eye.f_82479_ - p.x, (float)eye.f_82480_ - p.y, (float)eye.f_82481_ - p.z).normalize();
            wetHalf.set(wetView).add(-0.35f, 0.85f, -0.4f).normalize();
            super.renderInternal(buffer, camera, partial);
        }

        /**
         * Quad vertex positions cached by quad identity: twelve floats, the xyz of four vertices.
         * They are read from the first three ints of each 8-int vertex record.
         */
        private static final Map<BakedQuad, float[]> SURFACES = new IdentityHashMap<>();

        /**
         * Non-liquid modes render unchanged. Liquid modes shade each vertex with a normal taken
         * from its position around (0.5, 0.5, 0.4), combining diffuse, a vertical tint gradient,
         * specular with exponent 24 and a rim term, and clamp each channel to 1.
         */
        @Override
        public void putBulkData(org.joml.Matrix4f matrix, com.mojang.blaze3d.vertex.VertexConsumer buffer,
                                   BakedQuad quad, float shade, org.joml.Vector4f uv, float red, float green, float blue,
                                   float alpha, int light) {
            boolean liquid = run.mode == 0 || run.mode == 1 || run.mode == 2 || run.mode == 5
                    || run.mode == 6 || run.mode == 7;
            if (!liquid) {
                super.putBulkData(matrix, buffer, quad, shade, uv, red, green, blue, alpha, light);
                return;
            }
            float[] vertices = SURFACES.computeIfAbsent(quad, q -> {
                int[] raw = q.m_111303_();
                float[] out = new float[12];
                for (int vi = 0; vi < 4; vi++) for (int k = 0; k < 3; k++)
                    out[vi * 3 + k] = Float.intBitsToFloat(raw[vi * 8 + k]);
                return out;
            });
            for (int v = 0; v < 4; v++) {
                float x = vertices[v * 3], y = vertices[v * 3 + 1], z = vertices[v * 3 + 2];
                // Anisotropic scaling makes a bulging pseudo-normal: vertex (0.5, 0.9, 0.4) gives
                // (0, 1, 0), so with no rotation diffuse = 0.18+0.62×0.85 ≈ 0.707 and gradient =
                // 1.
                float nx = (x - 0.5f) * 2.5f, ny = (y - 0.5f) * 2.5f, nz = (z - 0.4f) * 1.35f;
                // The 1e-5 floor avoids division by zero for a vertex exactly at the centre.
                float inverse = 1 / (float)Math.sqrt(Math.max(1.0e-5f, nx * nx + ny * ny + nz * nz));
                nx *= inverse;
                ny *= inverse;
                nz *= inverse;
                float wx = wetRotation.m00() * nx + wetRotation.m10() * ny + wetRotation.m20() * nz;
                float wy = wetRotation.m01() * nx + wetRotation.m11() * ny + wetRotation.m21() * nz;
                float wz = wetRotation.m02() * nx + wetRotation.m12() * ny + wetRotation.m22() * nz;
                float diffuse = 0.18f + 0.62f * Math.max(0, wx * -0.35f + wy * 0.85f + wz * -0.4f);
                float gradient = 0.35f + 0.65f * Math.max(0, ny);
                float tintRed = red * (0.65f + 0.35f * gradient);
                float tintGreen = green * (0.5f + 0.5f * gradient);
                float tintBlue = blue * 0.5f;
                float dot = Math.max(0, wx * wetHalf.x + wy * wetHalf.y + wz * wetHalf.z);
                float specular = 1.15f * (float)Math.pow(dot, 24.0);
                float rim = (float)Math.pow(1 - Math.abs(wx * wetView.x + wy * wetView.y + wz * wetView.z), 3) * 0.11f;
                float rr = Math.min(1, tintRed * diffuse + specular * 0.83f + rim * 0.32f);
                float gg = Math.min(1, tintGreen * diffuse + specular * 0.95f + rim * 0.58f);
                float bb = Math.min(1, tintBlue * diffuse + specular * 0.46f + rim * 0.08f);
                // Transforms the cached vertex by the supplied matrix, including its translation
                // column.
                float px = matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30();
                float py = matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31();
                float pz = matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32();
                buffer.m_5483_(px, py, pz)
                        .m_7421_(v == 0 || v == 3 ? uv.x : uv.z, v <= 1 ? uv.y : uv.w)
                        .m_85950_(rr, gg, bb, alpha)
                        .m_85969_(light)
                        .m_5752_();
            }
        }

        /**
         * Recomputes the piece from scratch each call. t is age as a fraction of the run's life,
         * clamped to 0..1, and angle spreads indices around a circle while turning slowly with
         * age.
         */
        void pose() {
            if (run.dead) {
                setRemoved(true);
                return;
            }
            double age = now() - run.born;
            double t = Math.max(0, Math.min(1, age / (run.until - run.born)));
            double angle = index * 2.399 + age * 0.1;
            // Defaults the heading to the run's velocity, or to +z when the velocity is near zero,
            // so it can always be normalized.
            Vec3 p = Vec3.f_82478_, dir = run.velocity.m_82556_() > 1.0e-5 ? run.velocity.m_82541_() : new Vec3(0, 0, 1);
            float size, alpha;
            if (run.mode == 0) {
                if (index == 0) {
                    p = Vec3.f_82478_;
                    size = 0.48f;
                    alpha = 0.98f;
                } else if (index <= 8) {
                    p = run.velocity.m_82490_(-index * 0.35)
                            .m_82520_(Math.cos(index * 2.4 + age * 0.18) * 0.035, Math.sin(index * 2.4 + age * 0.18) * 0.035, 0);
                    size = (float)(0.34 * (1 - index / 12.0));
                    alpha = 0.90f;
                } else if (index <= 12) {
                    // Drop phase wraps to 0..1: it falls further back and lower as it grows, then
                    // resets.
                    double drop = (age * 0.16 + index * 0.27) % 1.0;
                    p = run.velocity.m_82490_(-1 - drop * 2.5)
                            .m_82520_(Math.cos(index * 2.4) * (0.1 + drop * 0.2), -0.45 * drop * drop, Math.sin(index * 2.4) * 0.16);
                    size = (float)(0.07 + 0.09 * (1 - drop));
                    alpha = 0.88f;
                } else {
                    p = new Vec3((index - 14) * 0.075, 0.11, 0.12);
                    size = 0.075f;
                    alpha = 0.96f;
                }
            } else if (run.mode == 6) {
                // Cloud fade ramps up over the first 5 units and down over the last 14; near the
                // end it can go below zero, which the alpha clamp at the end absorbs.
                double fade = Math.min(1, age / 5) * Math.min(1, (run.until - now()) / 14);
                if (index == 0) { p = new Vec3(0, 0.025, 0); size = 3.25f; alpha = (float)(0.78 * fade); }
                else if (index < 12) {
                    double a = index * Math.PI * 2 / 11, radius = 1.85 + Math.sin(index * 2.4) * 0.25;
                    p = new Vec3(Math.cos(a) * radius, 0.035 + Math.sin(age * 0.07 + index) * 0.01, Math.sin(a) * radius);
                    size = (float)(1.2 + Math.sin(index * 2.3) * 0.22); alpha = (float)(0.72 * fade);
                } else if (index < 18) {
                    double bubble = (age * 0.045 + index * 0.31) % 1, a = index * 2.4;
                    p = new Vec3(Math.cos(a) * 1.65, 0.06 + bubble * 0.28, Math.sin(a) * 1.65);
                    size = (float)(0.07 + Math.sin(bubble * Math.PI) * 0.14);
                    alpha = (float)(0.85 * fade * (1 - bubble));
                } else {
                    double a = index * 2.4; p = new Vec3(Math.cos(a) * 1.4, 0.07, Math.sin(a) * 1.4);
                    size = (float)(0.25 + Math.sin(age * 0.08 + index) * 0.06); alpha = (float)(0.76 * fade);
                }
            } else if (run.mode == 7) {
                // Reach grows by smoothstep from 1 to 30 over the first 80% of life; fade combines
                // a 3-unit fade-in with (1−t)^1.3.
                double reach = 1 + 29 * smooth(Math.min(1, t / 0.8)), fade = Math.min(1, age / 3) * Math.pow(1 - t, 1.3);
                // Indices 1..7, 8..14 and 15..21 fall into bands 0, 1 and 2 of seven spokes each,
                // and each band is twisted 0.23 rad. Index 9: band 1, azimuth 2π/7+0.23, radius
                // reach×0.65.
                int band = Math.max(0, (index - 1) / 7); double azimuth = ((index - 1) % 7) * Math.PI * 2 / 7 + band * 0.23;
                double radius = index == 0 ? 0 : reach * (0.3 + band * 0.35);
                p = new Vec3(Math.cos(azimuth) * radius, 0.25 + band * 0.24 + Math.sin(age * 0.12 + index) * 0.09, Math.sin(azimuth) * radius);
                size = index == 0 ? (float)(3.5 + 2 * t) : (float)(1.8 + radius * 0.16); alpha = (float)(0.23 * fade);
            }
            else if (run.mode == 1) {
                // Charge pieces spiral inward: the radius goes from 0.42 at t=0 to 0.07 at t=1,
                // while the core grows from 0.14 to 0.44.
                double radius = index == 0 ? 0 : 0.35 * (1 - t) + 0.07, phase = (age * 0.045 + index * 0.13) % 1;
                p = new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, -0.1 + phase * 0.2);
                size = index == 0 ? (float)(0.14 + 0.3 * t) : 0.075f;
                alpha = (float)(0.42 + 0.48 * t);
            } else if (run.mode == 5) {
                // Twenty-one rays: index%7 yaws −0.54..0.54 rad, and index/7 lifts the ray by
                // −0.33, 0 or 0.33 before normalizing. Distance grows as 22·t^0.65.
                double distance = 22 * Math.pow(t, 0.65), fan = ((index % 7) - 3) * 0.18, vertical = ((index / 7) - 1) * 0.33;
                Vec3 ray = dir.m_82524_((float)fan).m_82520_(0, vertical, 0).m_82541_();
                dir = ray; p = ray.m_82490_(distance * (0.7 + 0.3 * (index % 3) / 2));
                size = index == 0 ? (float)(0.55 + 1.0 * t) : (float)(0.12 + 0.22 * t); alpha = (float)(0.82 * (1 - t));
            } else if (run.mode == 2) {
                // Splash droplets fly outward on a parabola, t×(0.7..1.4) − 1.6t², and point along
                // their direction of travel.
                double a = index * 2.399, spread = index == 0 ? 0 : t * (1.2 + (index % 4) * 0.3);
                p = new Vec3(Math.cos(a) * spread, index == 0 ? 0.02 : t * (0.7 + (index % 3) * 0.35) - 1.6 * t * t, Math.sin(a) * spread);
                size = index == 0 ? (float)(0.75 + 0.5 * t) : (float)(0.14 * (1 - 0.6 * t)); alpha = (float)(0.92 * (1 - t));
                dir = index == 0 ? new Vec3(0, 0, 1) : new Vec3(Math.cos(a), 0.6 - 2 * t, Math.sin(a)).m_82541_();
            } else if (run.mode == 4) {
                // Tail pieces sit in a line along −z, 0.18 apart. The index 0 piece has size 0, so
                // it is not seen.
                p = new Vec3(0, 0, -index * 0.18); size = index == 0 ? 0 : 0.065f; alpha = (float)((1 - t) * 0.24);
            } else {
                // Any remaining mode expands a small puff to radius 0.45 with a slight sag.
                double radius = t * (run.mode == 2 ? 1.1 : 0.45);
                Vec3 ray = new Vec3(Math.cos(angle), 0.25 + (index % 4) * 0.22, Math.sin(angle));
                p = ray.m_82490_(radius).m_82520_(0, -t * t * 0.22, 0);
                size = index == 0 ? (float)(0.32 + 0.35 * t) : (float)(0.11 * (1 - t));
                alpha = (float)((1 - t) * (1 - t) * 0.65);
            }
            setLocalPos((float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_, true);
            sizeXo = sizeX = size;
            // Flattens some shapes: cloud discs and glints are thin in Y, ritual-ground pieces are
            // 0.11 of their width, and the splash core is 0.07 tall.
            sizeYo = sizeY = run.mode == 6 && (index < 12 || index >= 18) ? (index >= 18 ? 0.018f : 0.07f) : run.mode == 7 ? size * 0.11f : run.mode == 2 && index == 0 ? 0.07f : size;
            // Stretches along Z: ritual rays lengthen from 1.8 to 5.8, and the shot core and trail
            // pieces are elongated 2.2× and 2.8×.
            sizeZo = sizeZ = run.mode == 5 ? (float)(1.8 + 4 * t) : run.mode == 0 && index <= 8 ? size * (index == 0 ? 2.2f : 2.8f) : size;
            if (run.mode == 6 || run.mode == 7) dir = new Vec3(Math.sin(index * 2.4 + age * 0.008), 0, Math.cos(index * 2.4 + age * 0.008));
            // Turns the particle's +z axis onto dir and stores the result as XYZ Euler angles,
            // with previous and current values equal so no interpolation occurs.
            var angles = new org.joml.Quaternionf().rotationTo(new org.joml.Vector3f(0, 0, 1),
                    dir.m_252839_()).getEulerAnglesXYZ(new org.joml.Vector3f());
            rotationX = rotationXo = angles.x;
            rotationY = rotationYo = angles.y;
            rotationZ = rotationZo = angles.z;
            boolean liquid = run.mode == 0 || run.mode == 1 || run.mode == 2 || run.mode == 5
                    || run.mode == 6 || run.mode == 7;
            boolean glint = run.mode == 0 && index >= 13 || run.mode == 6 && index >= 18;
            // Liquid pieces are dark green, with every third index lighter and glints
            // yellow-green; modes 3 and 4 get one fixed teal.
            r = ro = liquid ? (glint ? 0.76f : (index % 3 == 0 ? 0.30f : 0.13f)) : 0.18f;
            g = go = liquid ? (glint ? 0.94f : (index % 3 == 0 ? 0.57f : 0.39f)) : 0.62f;
            b = bo = liquid ? (glint ? 0.22f : 0.025f) : 0.38f;
            this.a = ao = Math.max(0, alpha);
        }
    }

    /**
     * Registers the three effect models so they are loaded with the model set, and clears all
     * effect state on every client resource reload.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void models(ModelEvent.RegisterAdditional e) {
            e.register(new ResourceLocation("belnerix", "effect/hydra/venom"));
            e.register(new ResourceLocation("belnerix", "effect/hydra/mist"));
            e.register(new ResourceLocation("belnerix", "effect/hydra/liquid"));
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener)r -> HydraPhoton.clear());
        }
    }
    private HydraPhoton() {}
}
