/*
 * Drives the client-side visuals of a statue ceremony that spans ages 0 to 99. observe is fed the
 * ritual age of a statue and opens a Run keyed by its lectern position, unless one with the same
 * ritualStart is already running. The client tick handler then ages each Run from level time and
 * drops it when its age leaves 0..99, its statue position fails m_46805_, or it falls outside the
 * view cut. Each Run spawns phase-specific RitualLightParticle instances and may start a
 * PhotonVfxBackend effect, and stop releases both. The static RUNS map and world field are shared
 * state, and clear resets them on a level change, on logout and on resource reload.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.vfx.PhotonVfxBackend;
import dev.belnerix.combat.mixin.RitualParticleAtlasAccessor;
import dev.belnerix.statue.ArtifactRitualProfile;
import dev.belnerix.statue.StatueBlock;
import dev.belnerix.statue.StatueBlockEntity;
import dev.belnerix.statue.StatueKind;
import dev.belnerix.vfx.VfxBudget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only statue ceremony effects. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class StatueClientEffects {
    /**
     * Cap on simultaneous ceremonies; once RUNS holds this many, observe refuses new runs.
     */
    private static final int MAX_CEREMONIES = VfxBudget.RITUAL.active();
    /**
     * Per-run limit on live particles in the particles list; emit checks it, and tick prunes dead
     * particles first so their slots can be reused.
     */
    private static final int MAX_PARTICLES = 180;
    /**
     * Open ceremonies keyed by lectern position; insertion order is kept, so tick visits runs in
     * the order they were opened.
     */
    private static final Map<BlockPos, Run> RUNS = new LinkedHashMap<>();
    private static final ResourceLocation GLOW = new ResourceLocation("minecraft", "glow");
    private static final ResourceLocation STAR = new ResourceLocation("minecraft", "glitter_5");
    /**
     * Level that the RUNS entries belong to; observe and tick compare it with the current level
     * and clear everything when it changes.
     */
    private static ClientLevel world;

    /**
     * Takes the ritual age of a statue: an age of 100 or more ends the ceremony at its lectern,
     * and a different ritualStart restarts it.
     */
    static void observe(StatueBlockEntity statue, int age) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != world) {
            // clear resets world to null, so the assignment must come after it.
            clear();
            world = level;
        }
        // Negative ages and statues without a lectern are ignored.
        if (level == null || statue.lectern == null || age < 0) {
            return;
        }
        BlockPos altar = statue.lectern;
        if (age >= 100) {
            finish(altar);
            return;
        }
        Vec3 center = altar.m_252807_().m_82520_(0.0, 1.35, 0.0);
        // A ceremony is not started when its view-based m_82557_ value against center exceeds 256
        // * 9 = 2304; tick applies the same cut to running ceremonies.
        if (Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(center) > 256 * 9) {
            return;
        }
        Run previous = RUNS.get(altar);
        // The same ritualStart means this ceremony is already running, so repeated observations
        // don't restart it.
        if (previous != null && previous.start == statue.ritualStart) {
            return;
        }
        // A stale run at this altar is stopped before its replacement is added; when the cap is
        // reached, the altar is left with no run at all.
        finish(altar);
        if (RUNS.size() < MAX_CEREMONIES) {
            RUNS.put(altar.m_7949_(), new Run(statue, level, age));
        }
    }

    /**
     * Ages every run once per client tick, in the END phase only, taking each age from level time
     * minus the run's start.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != world) {
            clear();
            world = mc.f_91073_;
        }
        // Does nothing while there is no level or m_91104_ reports true; runs keep their state and
        // resume afterwards.
        if (world == null || mc.m_91104_()) {
            return;
        }
        var iterator = RUNS.entrySet().iterator();
        while (iterator.hasNext()) {
            Run run = iterator.next().getValue();
            // Age comes from level time, so a run with ritualStart 1000 is at age 30 at time 1030,
            // whichever tick observe first saw it on.
            int age = (int) (world.m_46467_() - run.start);
            if (age < 0 || age >= 100 || !world.m_46805_(run.statue.m_58899_())
                    || mc.f_91063_.m_109153_().m_90583_().m_82557_(run.center) > 256 * 9) {
                // stop must run before removal so the run's particles and Photon effect are
                // released.
                run.stop();
                iterator.remove();
                continue;
            }
            run.tick(age);
        }
    }

    /**
     * Stops and drops the run at one altar; does nothing when that altar has no run.
     */
    static void finish(BlockPos altar) {
        Run run = RUNS.remove(altar);
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Stops every run, empties RUNS and forgets the level, so the next observe or tick adopts the
     * current level afresh.
     */
    static void clear() {
        for (Run run : RUNS.values()) {
            run.stop();
        }
        RUNS.clear();
        world = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static int activeCeremonies() {
        return RUNS.size();
    }

    /** Particles owned by active ceremonies, including Photon ones. */
    public static int ownedParticles() {
        // Sums each run's list size and its Photon count; a run without Photon adds only its list
        // size.
        return RUNS.values().stream().mapToInt(run -> run.particles.size()
                + (run.photon == null ? 0 : run.photon.particleCount())).sum();
    }

    /**
     * Totals failureCount over the runs that have a Photon backend; runs without one count zero.
     */
    public static int photonFailures() {
        return RUNS.values().stream().mapToInt(run -> run.photon == null ? 0
                : run.photon.failureCount()).sum();
    }

    public static int photonParticles() {
        return RUNS.values().stream().mapToInt(run -> run.photon == null ? 0
                : run.photon.particleCount()).sum();
    }

    /**
     * One ceremony at one altar: it holds the statue, the level, the start time and the derived
     * center and color, and it owns its particles and Photon effect until stop is called.
     */
    private static final class Run {
        final StatueBlockEntity statue;
        final ClientLevel level;
        final long start;
        final Vec3 center;
        final Vec3 color;
        final List<RitualLightParticle> particles = new ArrayList<>();
        /**
         * Rate limit asked once per emit with the current level time; emit skips any spawn it
         * refuses.
         */
        final VfxBudget.TickAllowance emissions = new VfxBudget.TickAllowance(49);
        /**
         * Last age handled by tick; it starts at age - 1 so the first tick always runs the phase
         * logic.
         */
        int previous;
        /**
         * converged and released each flip once, so their bursts fire a single time, on the first
         * age seen in their window.
         */
        boolean converged;
        boolean released;
        PhotonVfxBackend photon;

        Run(StatueBlockEntity statue, ClientLevel level, int age) {
            this.statue = statue;
            this.level = level;
            start = statue.ritualStart;
            previous = age - 1;
            ArtifactRitualProfile profile = ArtifactRitualProfile.of(statue.kind());
            // The center sits 0.5 above the lectern's m_252807_ point plus the profile's
            // manifestHeight, while observe's distance cut uses a fixed 1.35 instead.
            center = statue.lectern.m_252807_().m_82520_(0.0, 0.5 + profile.manifestHeight(), 0.0);
            color = new Vec3(profile.red(), profile.green(), profile.blue());
        }

        /**
         * Prunes dead particles and ticks Photon on every call, but spawns only when the age
         * changed; the phases test ranges of ages, so the one-shot bursts still fire even if some
         * ages are skipped.
         */
        void tick(int age) {
            particles.removeIf(p -> !p.m_107276_());
            if (photon != null) {
                photon.tick(level.m_46467_());
            }
            if (age == previous) {
                return;
            }

            // Awaken phase: ages 8, 10, ..., 18 each emit at three anchors, 18 particles at most.
            if (age >= 8 && age < 20 && age % 2 == 0) {
                for (int i = 0; i < 3; i++) {
                    emit(anchor(statue, i), Motion.AWAKEN, 16, age * 0.37 + i * 2, 0.065F, i == 0, age);
                }
            }
            // Flow and spiral run on every age from 20 to 77: three flow particles from anchors
            // that change every 8 ages plus two opposed spirals; every 4th age also adds a
            // 12-particle ring, so those ages request 17 particles.
            if (age >= 20 && age < 78) {
                for (int i = 0; i < 3; i++) {
                    // At age 20, age / 8 = 2 gives anchor indices 2, 3 and 4, and anchor folds 4
                    // back to 0.
                    emit(anchor(statue, i + age / 8), Motion.FLOW, 18, age * 0.38 + i * 2, 0.075F, i == 0, age);
                }
                for (int i = 0; i < 2; i++) {
                    emit(center, Motion.SPIRAL, 22, age * 0.35 + i * Math.PI, 0.07F, age % 4 == 0, age);
                }
                if (age % 4 == 0) {
                    for (int i = 0; i < 12; i++) {
                        emit(center.m_82520_(0.0, -0.85, 0.0), Motion.SEAL, 18,
                                i * Math.PI / 6.0 + age * 0.018, 0.045F, i % 3 == 0, age);
                    }
                }
            }
            if (!converged && age >= 40 && age < 80) {
                converged = true;
                for (int i = 0; i < 32; i++) {
                    emit(center, Motion.CONVERGE, 34, i * Math.PI / 16.0, 0.075F, i % 4 == 0, age);
                }
                // create may return null; the run then continues with vanilla particles only.
                photon = PhotonVfxBackend.create();
                if (photon != null) {
                    // The effect's duration is clamped to the ticks left: at age 40 it is 36, and
                    // at age 70 it is 30.
                    photon.play(new ResourceLocation("belnerix",
                            "statue/" + statue.kind().patron.id + "_invocation"),
                            center, new Vec3(0.0, 1.0, 0.0),
                            level.m_46467_(), Math.min(36, 100 - age));
                }
            }
            // Release phase: 28 outward particles, emitted once, on the first age seen from 80 to
            // 99.
            if (!released && age >= 80 && age < 100) {
                released = true;
                for (int i = 0; i < 28; i++) {
                    emit(center, Motion.RELEASE, 16, i * Math.PI / 14.0, 0.065F, i % 3 == 0, age);
                }
            }
            previous = age;
        }

        /**
         * Spawns nothing when the run already holds MAX_PARTICLES or the allowance refuses; the
         * lifetime is cut to the ticks left, e.g. life 16 at age 90 becomes 10, so no particle
         * outlives the ceremony.
         */
        void emit(Vec3 source, Motion motion, int life, double phase,
                float size, boolean star, int age) {
            if (particles.size() >= MAX_PARTICLES
                    || !emissions.acquire(level.m_46467_())) {
                return;
            }
            int remaining = 100 - age;
            if (remaining <= 0) {
                return;
            }
            RitualLightParticle p = new RitualLightParticle(level, source, center, color,
                    motion, Math.min(life, remaining), phase, size, star);
            particles.add(p);
            // The particle is tracked here and also handed to the particle engine, so stop can end
            // it early.
            Minecraft.m_91087_().f_91061_.m_107344_(p);
        }

        /**
         * Ends each owned particle with m_107274_ and clears the Photon effect; a second call
         * finds nothing left to release.
         */
        void stop() {
            for (RitualLightParticle p : particles) {
                p.m_107274_();
            }
            particles.clear();
            if (photon != null) {
                photon.clear();
                photon = null;
            }
        }
    }

    /**
     * Returns one of four statue-local points for the statue's kind, with floorMod keeping any
     * index, even a negative one, in 0..3. The point is rotated about the vertical axis and moved
     * to the block's center. Kinds other than Artemis, Ares and Hebe share the last table.
     */
    private static Vec3 anchor(StatueBlockEntity statue, int index) {
        // Statue-local anchor points, rotated to the block's facing below.
        Vec3 local = statue.kind() == StatueKind.ARTEMIS
                ? switch (Math.floorMod(index, 4)) {
                    case 0 -> new Vec3(-0.35914, 5.56522, -0.51958);
                    case 1 -> new Vec3(-1.92439, 5.07582, -1.74937);
                    case 2 -> new Vec3(-0.36778, 4.34171, -0.8976);
                    default -> new Vec3(1.25811, 2.83505, -0.15409);
                } : statue.kind() == StatueKind.ARES ? switch (Math.floorMod(index, 4)) {
                    case 0 -> new Vec3(-0.07817, 5.84754, 0.04738);
                    case 1 -> new Vec3(-0.92901, 3.75884, -0.37640);
                    case 2 -> new Vec3(-0.01584, 4.52476, -0.50020);
                    default -> new Vec3(0.50925, 3.88589, -0.50723);
                } : statue.kind() == StatueKind.HEBE ? switch (Math.floorMod(index, 4)) {
                    case 0 -> new Vec3(-0.10699, 6.01573, -0.17781);
                    case 1 -> new Vec3(-0.57728, 4.34722, -0.44894);
                    case 2 -> new Vec3(-0.02787, 4.66895, -0.51444);
                    default -> new Vec3(0.31495, 3.47346, -0.46799);
                } : switch (Math.floorMod(index, 4)) {
                    case 0 -> new Vec3(-0.12770, 5.61866, -0.13808);
                    case 1 -> new Vec3(-0.91676, 3.69521, -0.13023);
                    case 2 -> new Vec3(-0.01776, 4.33366, -0.21639);
                    default -> new Vec3(0.75927, 6.22848, -0.40686);
                };
        Direction facing = statue.m_58900_().m_61143_(StatueBlock.FACING);
        // When m_122435_ gives 180 the angle is 0 and the offsets apply unrotated; at 90, c = 0
        // and s = 1, so a local (x, z) lands at (z, -x).
        double angle = Math.toRadians(180 - facing.m_122435_());
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return Vec3.m_82528_(statue.m_58899_()).m_82520_(
                0.5 + local.f_82479_ * c + local.f_82481_ * s,
                local.f_82480_,
                0.5 - local.f_82479_ * s + local.f_82481_ * c);
    }

    private enum Motion { AWAKEN, FLOW, SPIRAL, SEAL, CONVERGE, RELEASE }

    /**
     * Full-bright sprite particle whose position comes from a formula of its Motion, phase and
     * lifetime fraction, not from a velocity.
     */
    private static final class RitualLightParticle extends TextureSheetParticle {
        private final Vec3 source;
        private final Vec3 center;
        private final Motion motion;
        private final double phase;
        private final float size;

        RitualLightParticle(ClientLevel level, Vec3 source, Vec3 center, Vec3 color,
                Motion motion, int lifetime, double phase, float size, boolean star) {
            super(level, source.f_82479_, source.f_82480_, source.f_82481_);
            this.source = source;
            this.center = center;
            this.motion = motion;
            this.phase = phase;
            this.size = size;
            // f_107225_ holds the lifetime that m_5989_ counts f_107224_ toward; f_107230_ starts
            // at 0 and is raised by the fade in m_5989_.
            f_107225_ = lifetime;
            f_107219_ = false;
            f_107663_ = size;
            f_107230_ = 0.0F;
            m_107253_((float) color.f_82479_, (float) color.f_82480_, (float) color.f_82481_);
            // The sprite is GLOW, or STAR for star particles, taken from the particle atlas
            // reached through the accessor.
            m_108337_(((RitualParticleAtlasAccessor) Minecraft.m_91087_().f_91061_)
                    .imaginationkiller$getParticleAtlas().m_118316_(star ? STAR : GLOW));
            // The particle starts at its t = 0 point, and the older coordinate triple is set equal
            // to the current one, so the first frame shows no jump from the spawn point.
            Vec3 initial = position(0.0);
            m_107264_(initial.f_82479_, initial.f_82480_, initial.f_82481_);
            f_107209_ = f_107212_;
            f_107210_ = f_107213_;
            f_107211_ = f_107214_;
        }

        /**
         * Each tick copies the current coordinates into the older triple, advances the counter and
         * ends the particle once the counter reaches the lifetime; otherwise it moves the particle
         * to position(t), where t = counter / lifetime.
         */
        @Override
        public void m_5989_() {
            f_107209_ = f_107212_;
            f_107210_ = f_107213_;
            f_107211_ = f_107214_;
            if (++f_107224_ >= f_107225_) {
                m_107274_();
                return;
            }
            double t = (double) f_107224_ / f_107225_;
            Vec3 p = position(t);
            m_107264_(p.f_82479_, p.f_82480_, p.f_82481_);
            // The fade rises over the first sixth of the lifetime and falls over the last quarter,
            // peaking at 0.9: t = 0.1 gives 0.54, t = 0.5 gives 0.9, and t = 0.9 gives 0.36.
            f_107230_ = (float) (Math.min(1.0, t * 6.0) * Math.min(1.0, (1.0 - t) * 4.0) * 0.9);
            // The size pulses from 0.8 times size at both ends of the lifetime to full size at t =
            // 0.5.
            f_107663_ = size * (0.8F + 0.2F * (float) Math.sin(t * Math.PI));
        }

        /**
         * Maps the lifetime fraction t in 0..1 to a point; angle makes one full turn over the
         * lifetime, offset by phase.
         */
        private Vec3 position(double t) {
            double angle = phase + t * Math.PI * 2.0;
            return switch (motion) {
                // A small circle of radius 0.16 around the anchor while rising 0.38.
                case AWAKEN -> source.m_82520_(Math.cos(angle) * 0.16, t * 0.38, Math.sin(angle) * 0.16);
                case FLOW -> {
                    // The smoothstep weight 3t² - 2t³ is 0, 0.5 and 1 at t = 0, 0.5 and 1 and is
                    // passed to m_165921_ with center; a sideways and upward bend that peaks at
                    // 0.35 mid-flight is then added.
                    double smooth = t * t * (3.0 - 2.0 * t);
                    double bend = Math.sin(t * Math.PI) * 0.35;
                    yield source.m_165921_(center, smooth)
                            .m_82520_(Math.cos(phase) * bend, bend, Math.sin(phase) * bend);
                }
                case SPIRAL -> {
                    // The radius shrinks from 0.95 to 0 while the height climbs from 0.65 below
                    // center to 0.45 above it.
                    double r = 0.95 * (1.0 - t);
                    yield center.m_82520_(Math.cos(angle) * r, -0.65 + t * 1.1, Math.sin(angle) * r);
                }
                case SEAL -> {
                    // A ring of radius 1.05 to 1.11 around source, which is 0.85 below center,
                    // drifting only 0.2 radians over the lifetime; twelve phases π/6 apart close
                    // the circle.
                    double r = 1.05 + 0.06 * Math.sin(t * Math.PI);
                    yield source.m_82520_(Math.cos(phase + t * 0.2) * r, 0.07 * Math.sin(t * Math.PI),
                            Math.sin(phase + t * 0.2) * r);
                }
                case CONVERGE -> {
                    // The radius shrinks from 1.35 to 0 toward center, and the sign of the height
                    // offset is fixed for each phase.
                    double r = 1.35 * (1.0 - t);
                    yield center.m_82520_(Math.cos(angle) * r, Math.sin(phase * 2.0) * r * 0.55,
                            Math.sin(angle) * r);
                }
                case RELEASE -> {
                    // Moves outward from 0.12 to 1.27 along its phase direction while the vertical
                    // offset decays to 0.
                    double r = 0.12 + t * 1.15;
                    yield center.m_82520_(Math.cos(phase) * r, 0.25 * Math.sin(phase * 2.0) * (1.0 - t),
                            Math.sin(phase) * r);
                }
            };
        }

        @Override
        public void m_5744_(VertexConsumer out, Camera camera,
                float partial) {
            // A particle that is no longer alive skips drawing.
            if (m_107276_()) {
                super.m_5744_(out, camera, partial);
            }
        }

        @Override
        public int m_6355_(float partial) {
            // Full brightness regardless of world light.
            return 0xF000F0;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }
    }

    private StatueClientEffects() {
    }
}
