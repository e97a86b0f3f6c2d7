/*
 * A flying boss mob that circles an arena centre and picks a target when its ready time passes,
 * then either dives through it or hovers and fires copper feathers. The server tick walks a state
 * machine held in synced entity data (animation state plus its start tick), so clients can read
 * the same state and timing for rendering. An arena object decides which targets are valid and the
 * current phase, and grants or denies an attack slot through acquire and release. A bird bound to
 * a lake id uses the shared arena from BirdArenas; an unbound bird builds a private arena around
 * its own home point. Dive movement is split between the tick (which locks the line) and the
 * movement override (which advances it and tests for a hit), and both share the lockedDive,
 * diveDistance and diveTravel fields.
 */
package dev.belnerix.stymphalus;

import dev.belnerix.mirror.MirrorService;
import dev.belnerix.mirror.MirrorShade;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class StymphalianBird extends PathfinderMob {
    /**
     * Synced keys: the animation ordinal and its start tick drive every state timer, and dive
     * yaw/pitch, last shot tick and shot side are written by the server for client rendering.
     */
    private static final EntityDataAccessor<Integer> ANIMATION = SynchedEntityData.m_135353_(StymphalianBird.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(StymphalianBird.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Boolean> RAGE = SynchedEntityData.m_135353_(StymphalianBird.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DIVE_YAW = SynchedEntityData.m_135353_(StymphalianBird.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DIVE_PITCH = SynchedEntityData.m_135353_(StymphalianBird.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> LAST_SHOT = SynchedEntityData.m_135353_(StymphalianBird.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> SHOT_SIDE = SynchedEntityData.m_135353_(StymphalianBird.class, EntityDataSerializers.f_135028_);

    /**
     * Unit horizontal offset from the target to the dive setup point and hover point; chosen when
     * a target is picked, with (1, 0, 0) used until then.
     */
    private Vec3 setupAway = new Vec3(1, 0, 0);
    /**
     * Straight-line length of the locked dive and the distance covered along it so far; a dive
     * ends once travel reaches length minus 0.015.
     */
    private double diveDistance;
    private double diveTravel;
    /** Null means this bird runs its own standalone arena. */
    private UUID lake;
    private long round;
    private int index;
    /**
     * Counts ticks in a row with no arena; reset to zero as soon as an arena is found.
     */
    private int orphanTicks;
    /** Standalone arena center; ignored when a lake arena owns the bird. */
    private Vec3 home;
    /**
     * Unit dive direction fixed at the end of the windup; RECOVER also steers along it to pull out
     * of the dive.
     */
    private Vec3 lockedDive = Vec3.f_82478_;
    /**
     * Tick before which the bird will not pick a new target; set by bind, recover, hurt and
     * loading.
     */
    private long readyAt;
    /**
     * True only while this bird holds an attack slot granted by arena.acquire, so release is
     * called only for a slot actually held.
     */
    private boolean slot;
    /**
     * Set once the current dive has hit a target or collided, so one dive deals damage at most
     * once.
     */
    private boolean impact;
    /**
     * Saved to NBT so arena.died runs only once per bird, even across a reload.
     */
    private boolean notifiedDeath;
    /**
     * Number of feathers already fired in the current volley; it indexes BirdTuning.VOLLEY_TICKS.
     */
    private int shots;
    /** Standalone arena, allocated lazily. */
    private BirdArena solo;

    public StymphalianBird(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_21530_();
    }

    /**
     * Health, armor and toughness come from BirdTuning; the other four values are fixed here.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, BirdTuning.HEALTH)
                .m_22268_(Attributes.f_22284_, BirdTuning.ARMOR)
                .m_22268_(Attributes.f_22285_, BirdTuning.TOUGHNESS)
                .m_22268_(Attributes.f_22280_, 0.55)
                .m_22268_(Attributes.f_22279_, 0.55)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22281_, 16.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ANIMATION, 0);
        f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(RAGE, false);
        f_19804_.m_135372_(DIVE_YAW, 0F);
        f_19804_.m_135372_(DIVE_PITCH, 0F);
        // LAST_SHOT starts at -100 and SHOT_SIDE at -1 before any feather has been fired.
        f_19804_.m_135372_(LAST_SHOT, -100L);
        f_19804_.m_135372_(SHOT_SIDE, -1);
    }

    public BirdState animation() {
        // The synced ordinal is clamped to the enum's range, so a bad value maps to the first or
        // last state instead of throwing.
        return BirdState.values()[Math.max(0, Math.min(BirdState.values().length - 1, f_19804_.m_135370_(ANIMATION)))];
    }

    public long animationStart() {
        return f_19804_.m_135370_(START);
    }

    public float diveYaw() {
        return f_19804_.m_135370_(DIVE_YAW);
    }

    public float divePitch() {
        return f_19804_.m_135370_(DIVE_PITCH);
    }

    public boolean enraged() {
        return f_19804_.m_135370_(RAGE);
    }

    public void setEnraged(boolean value) {
        f_19804_.m_135381_(RAGE, value);
    }

    public void animate(BirdState state) {
        f_19804_.m_135381_(ANIMATION, state.ordinal());
        // Recording the start tick resets the elapsed timer that every state in the tick measures
        // against.
        f_19804_.m_135381_(START, m_9236_().m_46467_());
    }

    public void animateIfChanged(BirdState state) {
        if (animation() != state) animate(state);
    }

    public int orbitIndex() {
        return index;
    }

    public UUID lakeId() {
        return lake;
    }

    public long round() {
        return round;
    }

    /**
     * Stagger: readyAt = now + 35 + (index * 13 % 65), so index 3 waits 35 + 39 = 74 ticks and
     * index 5 waits 35 + 0 = 35, spreading first attacks across the flock.
     */
    public void bind(UUID lake, long round, int index, Vec3 center) {
        this.lake = lake;
        this.round = round;
        this.index = index;
        this.home = center;
        this.readyAt = m_9236_().m_46467_() + 35 + (index * 13 % 65);
        animate(BirdState.FAST);
    }

    /** Returns the lake arena, or a private arena around home when unbound; null on the client. */
    public BirdArena arena() {
        // On the client there is no arena, so callers must handle null.
        if (!(m_9236_() instanceof ServerLevel server)) return null;
        // A bound bird returns whatever BirdArenas has for the lake id, which may be null; the
        // tick then treats the bird as orphaned.
        if (lake != null) return BirdArenas.get(server, lake);
        // The first call on an unbound bird fixes home at its current position, so the private
        // arena stays centred there.
        if (home == null) home = m_20182_();
        if (solo == null) {
            // The private arena is always active, always in NORMAL phase and grants every acquire,
            // so a standalone bird is never stunned or limited by slots.
            solo = new BirdArena() {
                @Override public Vec3 center() { return home; }
                @Override public double radius() { return 36; }
                @Override public boolean active(StymphalianBird bird) { return true; }
                @Override public boolean valid(LivingEntity target) {
                    // A shade counts only if it is the self kind, alive, in this level, within 70
                    // blocks (4900 squared) of home, and its owner passes the same check through
                    // recursion.
                    if (target instanceof MirrorShade shade) {
                        return shade.isSelf() && shade.m_6084_()
                                && shade.owner() != null
                                && shade.m_9236_() == server
                                && shade.m_20238_(home) < 4900
                                && valid(shade.owner());
                    }
                    return target instanceof ServerPlayer player && player.m_284548_() == server && player.m_6084_()
                            && !player.m_7500_() && !player.m_5833_()
                            && player.m_20238_(home) < 4900;
                }
                @Override public LivingEntity target(StymphalianBird bird) {
                    // A valid shade within 48 blocks of the bird takes priority; otherwise the
                    // nearest valid player is chosen, or null if there is none.
                    MirrorShade shade = MirrorService.priority(bird, this::valid, 48.0);
                    if (shade != null) return shade;
                    return server.m_6907_().stream().filter(this::valid)
                            .min(Comparator.comparingDouble(bird::m_20280_)).orElse(null);
                }
                @Override public Phase phase(long tick) { return Phase.NORMAL; }
                @Override public boolean acquire(StymphalianBird bird) { return true; }
                @Override public void release(StymphalianBird bird) {}
            };
        }
        return solo;
    }

    public boolean stunned() {
        BirdArena arena = arena();
        return arena != null && arena.phase(m_9236_().m_46467_()) == BirdArena.Phase.STUNNED;
    }

    public void releaseAttack() {
        BirdArena arena = arena();
        // Release is sent only when a slot is held; slot is cleared either way, so repeated calls
        // are harmless.
        if (arena != null && slot) arena.release(this);
        slot = false;
    }

    /** Interrupts any attack and puts the bird into its stunned state. */
    public void haltForGong() {
        releaseAttack();
        m_6710_(null);
        shots = 0;
        impact = false;
        // Cuts current velocity to 20% so the bird brakes into the stun.
        m_20256_(m_20184_().m_82490_(0.2));
        animateIfChanged(BirdState.STUNNED);
        m_5496_(SoundEvents.f_11700_, 0.25F, 1.8F);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        // The navigation is configured here and then returned, but the tick below moves the bird
        // by setting velocity directly through steer.
        navigation.m_7008_(true);
        navigation.m_26440_(false);
        return navigation;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!m_6084_()) return;
        long now = m_9236_().m_46467_();
        BirdArena arena = arena();
        if (arena == null) {
            // Without an arena, hold still and vanish after a grace period.
            m_20256_(Vec3.f_82478_);
            if (++orphanTicks > 100) m_146870_();
            return;
        }
        orphanTicks = 0;
        if (!arena.active(this)) {
            // An arena that no longer counts this bird as active removes it at once.
            m_146870_();
            return;
        }
        BirdArena.Phase phase = arena.phase(now);
        boolean rage = phase == BirdArena.Phase.ENRAGED;
        if (phase == BirdArena.Phase.STUNNED) {
            // The halt runs only on the first stunned tick, while the bird drifts toward the
            // arena's stun point each tick.
            if (animation() != BirdState.STUNNED) haltForGong();
            setEnraged(false);
            steer(arena.stunPoint(this), 0.34, true);
            return;
        }
        // Leaving the stun plays the ENRAGED animation, so the bird orbits for 10 ticks before it
        // returns to FAST.
        if (animation() == BirdState.STUNNED) {
            animate(BirdState.ENRAGED);
            m_5496_(SoundEvents.f_12229_, 0.75F, 1.7F);
        }
        // Entering the enraged phase triggers the ENRAGED animation only on the tick the flag
        // changes.
        if (rage && !enraged() && animation() != BirdState.ENRAGED) animate(BirdState.ENRAGED);
        setEnraged(rage);
        // Each state's timeout below is measured in ticks since that state was last entered
        // through animate.
        long elapsed = now - animationStart();
        BirdState state = animation();
        if (state == BirdState.ENRAGED) {
            steer(orbit(arena, now), 0.44, true);
            if (elapsed >= 10) animate(BirdState.FAST);
            return;
        }
        if (state == BirdState.HURT) {
            m_20256_(m_20184_().m_82490_(0.86));
            // HURT damps velocity by 0.86 per tick and, after 7 ticks, hands off to recover, which
            // also delays the next attack.
            if (elapsed >= 7) recover();
            return;
        }
        LivingEntity target = m_5448_();
        // Any attacking state drops into recovery as soon as the arena no longer accepts the
        // target, so the branches below can use target without a null check.
        if (state.attacking() && !arena.valid(target)) {
            recover();
            return;
        }
        switch (state) {
            case APPROACH -> {
                steer(diveSetup(target), 0.65, true);
                // APPROACH gives up after 110 ticks without reaching a firing position.
                if (elapsed > 110) {
                    recover();
                    return;
                }
                // Windup starts only within √3 ≈ 1.73 blocks of the setup point, with a dive angle
                // of 49–58°, a clear line from the bird's 0.58 offset to the aim point, and a slot
                // from the arena; acquire is checked last so a slot is never taken when the other
                // tests fail.
                if (m_20182_().m_82557_(diveSetup(target)) < 3 && diveAngle(target) >= 49 && diveAngle(target) <= 58
                        && clear(m_20182_().m_82520_(0, 0.58, 0), diveAim(target)) && arena.acquire(this)) {
                    slot = true;
                    animate(BirdState.WINDUP);
                    face(diveAim(target));
                    m_5496_(SoundEvents.f_12232_, 0.95F, 1.65F);
                }
            }
            case WINDUP -> {
                steer(diveSetup(target), 0.55, true);
                face(diveAim(target));
                if (elapsed >= 14) {
                    // After 14 ticks the checks run again with a wider 45–60° band, so small drift
                    // during windup does not cancel the dive; a failed check gives back the slot
                    // and returns to APPROACH.
                    if (diveAngle(target) < 45 || diveAngle(target) > 60
                            || !clear(m_20182_().m_82520_(0, 0.58, 0), diveAim(target))) {
                        releaseAttack();
                        animate(BirdState.APPROACH);
                        return;
                    }
                    Vec3 line = diveAim(target).m_82546_(m_20182_().m_82520_(0, 0.58, 0));
                    lockedDive = line.m_82541_();
                    diveDistance = line.m_82553_();
                    diveTravel = 0;
                    impact = false;
                    // Yaw and pitch are computed once from the locked direction and synced, so
                    // clients show the same fixed dive heading.
                    f_19804_.m_135381_(DIVE_YAW, (float) (Mth.m_14136_(-lockedDive.f_82479_, lockedDive.f_82481_) * 180 / Math.PI));
                    f_19804_.m_135381_(DIVE_PITCH, (float) (-Mth.m_14136_(lockedDive.f_82480_, lockedDive.m_165924_()) * 180 / Math.PI));
                    animate(BirdState.DIVE);
                    // Orienting and advancing right away gives the dive velocity on the same tick
                    // it begins.
                    orientDive();
                    advanceDive();
                    m_5496_(SoundEvents.f_11886_, 0.8F, 1.55F);
                }
            }
            case DIVE -> {
                orientDive();
                advanceDive();
                // A dive that neither hits, collides nor arrives within 22 ticks ends in recovery.
                if (elapsed >= 22) recover();
            }
            case HOVER -> {
                Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
                // If the bird is within 0.5 blocks of the target horizontally, the stored
                // setupAway is used so the hover point is still defined.
                if (away.m_82556_() < 0.25) away = setupAway;
                // The hover point is 9 blocks out along the away direction and 2.8 blocks above
                // the target's position.
                steer(target.m_20182_().m_82549_(away.m_82541_().m_82490_(9)).m_82520_(0, 2.8, 0), 0.65, true);
                face(target.m_146892_());
                if (elapsed >= 16) {
                    shots = 0;
                    animate(BirdState.VOLLEY);
                }
            }
            case VOLLEY -> {
                m_20256_(m_20184_().m_82490_(0.75));
                face(target.m_146892_());
                int count = enraged() ? 3 : 2;
                while (shots < count && elapsed >= BirdTuning.VOLLEY_TICKS[shots]) shoot(target, shots++);
                if (elapsed >= (count == 3 ? 42 : 30)) recover();
            }
            case RECOVER -> {
                // Steers 3 blocks further along the dive line and 3 blocks up, pulling out of the
                // dive; if no dive has happened yet, lockedDive is zero and this is simply
                // straight up.
                steer(m_20182_().m_82549_(lockedDive.m_82490_(3)).m_82520_(0, 3, 0), 0.5, true);
                if (elapsed >= 16) animate(BirdState.FAST);
            }
            default -> {
                animateIfChanged(m_20184_().m_82553_() > 0.38 ? BirdState.FAST : BirdState.IDLE);
                // Orbit speed is 0.55, or 0.55 × 1.13 ≈ 0.62 in the enraged phase.
                steer(orbit(arena, now), 0.55 * (rage ? 1.13 : 1), true);
                if (now >= readyAt) {
                    LivingEntity candidate = arena.target(this);
                    // A candidate must be within 48 blocks (2304 squared) before the bird commits.
                    if (candidate != null && m_20280_(candidate) < 2304) {
                        m_6710_(candidate);
                        Vec3 away = m_20182_().m_82546_(candidate.m_20182_()).m_82542_(1, 0, 1);
                        // When the bird is within 1 block of the candidate horizontally, a
                        // fallback direction is built from index × 2.399 radians (about 137.5°),
                        // so birds sharing a target fan out.
                        if (away.m_82556_() < 1) away = new Vec3(Math.cos(index * 2.399), 0, Math.sin(index * 2.399));
                        setupAway = away.m_82541_();
                        // Roughly 30% of attacks are volleys, which need no slot, so any held slot
                        // is released first; the rest start a dive approach.
                        if (m_217043_().m_188501_() < 0.30F) {
                            releaseAttack();
                            shots = 0;
                            animate(BirdState.HOVER);
                        } else animate(BirdState.APPROACH);
                    }
                }
            }
        }
        // Calls are spread by index: one sound every 85 ticks at a phase of index × 11 mod 85, and
        // another every 18 ticks, offset by index × 7, only while cruising.
        if (f_19797_ % 85 == Math.floorMod(index * 11, 85)) m_5496_(SoundEvents.f_12227_, 0.35F, 1.5F);
        if (Math.floorMod(f_19797_ + index * 7, 18) == 0 && (state == BirdState.FAST || state == BirdState.IDLE)) {
            m_5496_(SoundEvents.f_12230_, 0.19F, 1.25F);
        }
    }

    private Vec3 diveAim(LivingEntity target) {
        return target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
    }

    private Vec3 diveSetup(LivingEntity target) {
        double horizontal = 9;
        // tan 53° ≈ 1.327, so the setup point lies 9 blocks out and about 11.94 blocks above the
        // aim point, minus the 0.58 offset the angle is measured from; that puts the line to the
        // aim at 53°, inside the 49–58° window.
        return diveAim(target).m_82549_(setupAway.m_82490_(horizontal)).m_82520_(0, Math.tan(Math.toRadians(53)) * horizontal - 0.58, 0);
    }

    private double diveAngle(LivingEntity target) {
        Vec3 d = diveAim(target).m_82546_(m_20182_().m_82520_(0, 0.58, 0));
        // Returns positive degrees when the aim point lies below the bird's 0.58 offset, because
        // dy is negative there.
        return -Math.toDegrees(Math.atan2(d.f_82480_, d.m_165924_()));
    }

    private void orientDive() {
        m_146922_(diveYaw());
        m_146926_(divePitch());
        f_20883_ = f_20885_ = diveYaw();
    }

    private void advanceDive() {
        double speed = enraged() ? 2.45 : 2.2;
        // The step is capped by the distance left, so a dive of 14.8 with 13.5 covered moves only
        // 1.3 and stops on the aim point rather than overshooting it.
        m_20256_(lockedDive.m_82490_(Math.min(speed, Math.max(0, diveDistance - diveTravel))));
    }

    private Vec3 orbit(BirdArena arena, long now) {
        // Index × 2.399 rad spaces birds about 137.5° apart, and the id hash mod 31 (which may be
        // negative, −30..30) adds up to ±0.6 rad of jitter per bird.
        double theta = now * 0.019 + index * 2.399 + (m_20148_().hashCode() % 31) * 0.02;
        // Radius is 10 + (index × 7 mod 16) with a ±1.8 wobble, so index 2 orbits at 24 ± 1.8
        // blocks.
        double radius = 10 + Math.floorMod(index * 7, 16) + Math.sin(now * 0.009 + index) * 1.8;
        LivingEntity target = arena.target(this);
        // With a target, the orbit centre is moved 22% of the way toward the target horizontally,
        // keeping the arena centre's height.
        Vec3 center = target == null ? arena.center()
                : arena.center().m_165921_(new Vec3(target.m_20185_(), arena.center().f_82480_, target.m_20189_()), 0.22);
        return center.m_82520_(Math.cos(theta) * radius,
                5 + Math.floorMod(index, 5) + Math.sin(theta * 1.7 + index),
                Math.sin(theta) * radius);
    }

    private boolean clear(Vec3 from, Vec3 to) {
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    private void steer(Vec3 wanted, double speed, boolean avoid) {
        Vec3 delta = wanted.m_82546_(m_20182_());
        // Within 0.2 blocks (0.04 squared) the bird just brakes by 0.6 per tick instead of chasing
        // a tiny offset.
        if (delta.m_82556_() < 0.04) {
            m_20256_(m_20184_().m_82490_(0.6));
            return;
        }
        Vec3 direction = delta.m_82541_();
        BirdArena arena = arena();
        if (arena != null) {
            Vec3 separation = Vec3.f_82478_;
            for (StymphalianBird sibling : arena.neighbors()) {
                if (sibling == this || !sibling.m_6084_()) continue;
                Vec3 away = m_20182_().m_82546_(sibling.m_20182_());
                double d2 = away.m_82556_();
                // Siblings within √5 ≈ 2.24 blocks push back with weight 0.45 / d²; at 1 block
                // apart the push has length 0.45, and it grows as the gap shrinks.
                if (d2 > 0.001 && d2 < 5) separation = separation.m_82549_(away.m_82490_(0.45 / d2));
            }
            direction = direction.m_82549_(separation).m_82541_();
        }
        if (avoid) {
            Vec3 origin = m_20182_().m_82520_(0, 0.65, 0);
            // A probe 3.5 blocks ahead from a 0.65 offset; only when it is blocked are the detour
            // directions tried.
            if (!clear(origin, origin.m_82549_(direction.m_82490_(3.5)))) {
                Vec3 best = null;
                double score = -Double.MAX_VALUE;
                for (Vec3 candidate : List.of(direction.m_82524_(0.85F).m_82520_(0, 0.2, 0), direction.m_82524_(-0.85F).m_82520_(0, 0.2, 0),
                        direction.m_82524_(1.57F), direction.m_82524_(-1.57F), new Vec3(0, 1, 0), direction.m_82520_(0, 1.2, 0))) {
                    candidate = candidate.m_82541_();
                    if (clear(origin, origin.m_82549_(candidate.m_82490_(3.6)))) {
                        // Each clear detour is scored by its alignment with the wanted direction
                        // plus 0.15 × its upward part, so among similar options the higher one
                        // wins; if none is clear the bird goes straight up.
                        double value = candidate.m_82526_(direction) + candidate.f_82480_ * 0.15;
                        if (value > score) {
                            score = value;
                            best = candidate;
                        }
                    }
                }
                direction = best == null ? new Vec3(0, 1, 0) : best;
            }
        }
        // Velocity moves 24% toward the wanted velocity, whose size is min(speed, 0.35 ×
        // distance), so at 1 block away with speed 0.65 it aims for 0.35 and slows on arrival.
        Vec3 next = m_20184_().m_165921_(direction.m_82490_(Math.min(speed, delta.m_82553_() * 0.35)), 0.24);
        if (next.m_82553_() > speed) next = next.m_82541_().m_82490_(speed);
        m_20256_(next);
        // Faces a point 6 velocity steps ahead, so the head turns with the flight path.
        if (next.m_82556_() > 0.004) face(m_20182_().m_82549_(next.m_82490_(6)));
    }

    private void face(Vec3 at) {
        Vec3 d = at.m_82546_(m_20182_().m_82520_(0, 0.6, 0));
        float yaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 180 / Math.PI);
        float pitch = (float) (-Mth.m_14136_(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)) * 180 / Math.PI);
        // Turn rate is limited to 12° of yaw per call (18° while diving) and 9° of pitch, measured
        // from a 0.6 offset.
        m_146922_(Mth.m_14148_(m_146908_(), yaw, animation() == BirdState.DIVE ? 18 : 12));
        m_146926_(Mth.m_14148_(m_146909_(), pitch, 9));
        // Both of these fields are set to the new yaw so they match it.
        f_20883_ = f_20885_ = m_146908_();
    }

    public long lastFeatherShot() {
        return f_19804_.m_135370_(LAST_SHOT);
    }

    public int featherShotSide() {
        return f_19804_.m_135370_(SHOT_SIDE);
    }

    private void shoot(LivingEntity target, int shot) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        CopperFeather feather = StymphalusModule.FEATHER.get().m_20615_(server);
        if (feather == null) return;
        // Even shot numbers fire from side −1 and odd from +1, so the feathers alternate.
        double side = shot % 2 == 0 ? -1 : 1;
        // The launch point sits 0.95 blocks to the side and 1.0 up, rotated by the bird's yaw, and
        // the feather starts at speed 1.65 toward the target's eye position.
        Vec3 socket = new Vec3(side * 0.95, 1.0, 0.02)
                .m_82524_((float) -Math.toRadians(m_146908_())).m_82549_(m_20182_());
        Vec3 aim = target.m_146892_().m_82546_(socket).m_82541_();
        feather.launch(this, socket, aim.m_82490_(1.65));
        // Shot side, last shot tick and sounds are recorded only if the feather was actually added
        // to the world.
        if (server.m_7967_(feather)) {
            f_19804_.m_135381_(SHOT_SIDE, (int) side);
            f_19804_.m_135381_(LAST_SHOT, server.m_46467_());
            m_5496_(SoundEvents.f_12520_, 1.05F, 1.35F);
            m_5496_(SoundEvents.f_11744_, 0.38F, 1.9F);
        }
    }

    @Override
    public void m_7023_(Vec3 input) {
        if (m_21515_()) {
            if (animation() == BirdState.DIVE) orientDive();
            Vec3 before = m_20182_();
            m_6478_(MoverType.SELF, m_20184_());
            // Hit testing runs only on the server, for a living bird in DIVE, using the segment
            // swept this move at the 0.58 offset.
            if (!m_9236_().f_46443_ && animation() == BirdState.DIVE && m_6084_()) {
                BirdArena arena = arena();
                LivingEntity target = m_5448_();
                Vec3 start = before.m_82520_(0, 0.58, 0);
                Vec3 end = m_20182_().m_82520_(0, 0.58, 0);
                // The target box is grown by 0.38 horizontally and 0.25 vertically; a hit counts
                // if the start lies inside it or the swept segment crosses it, so a fast step
                // cannot pass through.
                if (!impact && arena != null && arena.valid(target)
                        && (target.m_20191_().m_82377_(0.38, 0.25, 0.38).m_82390_(start)
                        || target.m_20191_().m_82377_(0.38, 0.25, 0.38).m_82371_(start, end).isPresent())) {
                    impact = true;
                    target.m_6469_(new BirdDamage.DiveSource(this), enraged() ? 24 : 16);
                    recover();
                } else if (f_19862_ || f_19863_) {
                    impact = true;
                    recover();
                } else {
                    // Only forward progress along the locked line counts: the dot product is
                    // clamped at zero, so sliding sideways or being pushed back adds nothing.
                    diveTravel += Math.max(0, m_20182_().m_82546_(before).m_82526_(lockedDive));
                    if (diveTravel >= diveDistance - 0.015) {
                        // Reaching the end of the line without a hit gives back the slot and stops
                        // the bird in HOVER above or beside the target, which leads into a volley.
                        releaseAttack();
                        animate(BirdState.HOVER);
                        m_20256_(Vec3.f_82478_);
                    }
                }
            }
        }
        m_267651_(false);
    }

    private void recover() {
        releaseAttack();
        // Next attack waits 45 + a random 0..39 ticks, that is 45 to 84.
        readyAt = m_9236_().m_46467_() + 45 + m_217043_().m_188503_(40);
        animate(BirdState.RECOVER);
    }

    /**
     * Accepts distances below 16384 (128 squared).
     */
    @Override public boolean m_6783_(double distance) { return distance < 16384; }
    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_6094_() { return false; }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Damage that BirdDamage counts as administrative is never blocked here; the other listed
        // tags and types are, along with whatever the parent blocks.
        if (BirdDamage.administrative(source)) return false;
        return source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268576_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268613_)
                || super.m_6673_(source);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Client calls and non-finite or non-positive amounts are refused before any other check.
        if (m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0) return false;
        // Projectiles glance off the armor unless the bird is stunned or the shot is exempt.
        if (BirdDamage.administrative(source) || stunned() || BirdDamage.trueArtemis(source)
                || !BirdDamage.projectile(source)) {
            float before = m_21223_();
            boolean result = super.m_6469_(source, amount);
            // Reactions run only if health actually went down and the bird survived; death is
            // handled separately.
            if (m_21223_() < before && m_6084_()) {
                releaseAttack();
                if (stunned()) {
                    animateIfChanged(BirdState.STUNNED);
                } else {
                    // A hit outside the stun delays attacks by 50 ticks and plays HURT, which
                    // lasts 7 ticks and then recovers.
                    readyAt = m_9236_().m_46467_() + 50;
                    animate(BirdState.HURT);
                }
                shedFeathers(4);
                m_5496_(SoundEvents.f_12058_, 0.65F, 1.4F);
            }
            return result;
        }
        // A blocked projectile deals nothing and only plays the armor sound and a small dust
        // burst.
        armorSound(); return false;
    }

    void armorSound() {
        m_5496_(SoundEvents.f_12346_, 0.7F, 1.65F);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(new DustParticleOptions(new Vector3f(0.75F, 0.52F, 0.22F), 0.7F),
                    m_20185_(), m_20186_() + 0.8, m_20189_(), 3, 0.2, 0.15, 0.2, 0.01);
        }
    }

    private void shedFeathers(int count) {
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152573_.m_49966_()),
                    m_20185_(), m_20186_() + 0.7, m_20189_(), count, 0.24, 0.18, 0.24, 0.04);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // The flag guards against a second death call, so the arena hears of the death once and
        // the death effects play once.
        if (!m_9236_().f_46443_ && f_20890_ && !notifiedDeath) {
            notifiedDeath = true;
            releaseAttack();
            animate(BirdState.DEATH);
            // Cuts velocity to 30% and adds a downward 0.06 so the body starts to fall.
            m_20256_(m_20184_().m_82490_(0.3).m_82520_(0, -0.06, 0));
            BirdArena arena = arena();
            if (arena != null) arena.died(this);
            shedFeathers(8);
            m_5496_(SoundEvents.f_12059_, 0.65F, 1.5F);
        }
    }

    @Override
    protected void m_6153_() {
        // The body sinks at 0.03 + 0.015 × t per tick, capped at 0.5 (0.18 at t = 10), and is
        // removed on the server after 32 ticks.
        if (++f_20919_ >= 32 && !m_9236_().f_46443_) {
            m_142687_(Entity.RemovalReason.KILLED);
        } else if (!m_9236_().f_46443_) {
            double fall = Math.min(0.5, 0.03 + f_20919_ * 0.015);
            m_6478_(MoverType.SELF, new Vec3(0, -fall, 0));
        }
    }

    @Override protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) { }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20301_(300);
        m_20095_();
        // Re-applies the dive orientation or the windup facing after the parent tick on the
        // server, so nothing in between overwrites the rotation.
        if (!m_9236_().f_46443_ && animation() == BirdState.DIVE) {
            orientDive();
        } else if (!m_9236_().f_46443_ && animation() == BirdState.WINDUP && m_5448_() != null) {
            face(diveAim(m_5448_()));
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!m_9236_().f_46443_) {
            BirdArena arena = arena();
            // The arena is told about the removal before the parent removal runs, and the slot
            // flag is cleared without calling release.
            if (arena != null) arena.removed(this, reason);
            slot = false;
        }
        super.m_142687_(reason);
    }

    @Override public boolean m_6785_(double distance) { return false; }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    @Override public AABB m_6921_() { return super.m_6921_().m_82377_(2, 0.4, 1.2); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The lake id is written only when bound, and home only once it has been set, matching how
        // loading treats missing keys.
        if (lake != null) tag.m_128362_("StymphalusLake", lake);
        tag.m_128356_("StymphalusRound", round);
        tag.m_128405_("BirdIndex", index);
        if (home != null) {
            tag.m_128347_("HomeX", home.f_82479_);
            tag.m_128347_("HomeY", home.f_82480_);
            tag.m_128347_("HomeZ", home.f_82481_);
        }
        tag.m_128356_("AttackReady", readyAt);
        tag.m_128379_("DeathNotified", notifiedDeath);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        lake = tag.m_128403_("StymphalusLake") ? tag.m_128342_("StymphalusLake") : null;
        round = tag.m_128454_("StymphalusRound");
        index = tag.m_128451_("BirdIndex");
        home = tag.m_128441_("HomeX")
                ? new Vec3(tag.m_128459_("HomeX"), tag.m_128459_("HomeY"), tag.m_128459_("HomeZ"))
                : null;
        // A loaded bird waits at least 20 ticks before attacking, even if the saved ready tick has
        // already passed.
        readyAt = Math.max(m_9236_().m_46467_() + 20, tag.m_128454_("AttackReady"));
        notifiedDeath = tag.m_128471_("DeathNotified");
        // A slot held before saving is not carried over, so the bird starts with none and never
        // releases one it does not hold.
        slot = false;
        // Animation restarts as FAST, or DEATH when dead, since dive and windup fields are not
        // saved.
        animate(m_21224_() ? BirdState.DEATH : BirdState.FAST);
    }
}
