/*
 * Runs a large multi-part boss mob that chases and faces its target, regenerates slowly, and at
 * health thresholds enters a frozen burst phase that strikes every nearby valid creature. Each
 * tick, m_8119_ stores the previous aim and stride values for interpolation, measures horizontal
 * movement, repositions the twelve hit regions and, on the server, runs participation, stageTick
 * and boss bar updates, while m_8024_ picks the target, aims and paths. Server state reaches
 * clients as one synced CompoundTag built by publish and read back through visual(), deathStarted
 * and m_8119_. Incoming damage passes through m_6469_, which wraps the superclass call between
 * defense.begin and defense.end, and save loading migrates older records to current attribute
 * values.
 */
package dev.belnerix.hydra;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class HydraEntity extends PathfinderMob {
    public static final float MODEL_SCALE = 5.0F;
    public static final float WIDTH = 4.2F;
    public static final float HEIGHT = 3.8F;
    public static final double MODEL_OFFSET_Z = -0.45;
    /**
     * Holds the snapshot that publish builds on the server; clients read it through visual() to
     * drive aim, walk and death animation.
     */
    private static final EntityDataAccessor<CompoundTag> STATE = SynchedEntityData.m_135353_(HydraEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Optional<UUID>> HUD_ID = SynchedEntityData.m_135353_(HydraEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Returns null while HUD_ID is still empty, the default set in m_8097_, before the server's
     * value arrives.
     */
    public UUID hudBossId() { return f_19804_.m_135370_(HUD_ID).orElse(null); }
    public final HydraCombat combat = new HydraCombat(this);
    public final HydraDefense defense = new HydraDefense(this);
    /**
     * Decides from health observations when a burst phase starts, when releases fall due and how
     * many phase ticks remain.
     */
    private final HydraBurstTimeline bursts = new HydraBurstTimeline();
    /**
     * Counts ticks toward the next regeneration step; loading clamps it to 0..19.
     */
    private int regenTicks;
    /**
     * Adds only the health actually gained, so a capped heal counts less: at 598 of 600 a step of
     * 3 adds 2.
     */
    public double regenerated;
    private final HydraPose burstPose = new HydraPose();
    /**
     * burstReleases keeps growing across releases, while burstTargets and burstInfections are
     * zeroed at the start of each release and so describe only the latest one.
     */
    public int burstReleases;
    public int burstTargets;
    public int burstInfections;

    // Resets phase, regeneration, death stage and attempt participation together.
    public void resetAttempt() {
        combat.cancel();
        // Clearing both trigger flags and the pending flag, with zero ticks remaining, lets the
        // health thresholds fire again in the next attempt.
        bursts.restore(false, false, false, 0);
        regenTicks = 0;
        deathStart = -1L;
        getPersistentData().m_128473_("belnerix:hydra_participation");
        getPersistentData().m_128473_("belnerix:hydra_reward_settled");
        publish();
    }
    public boolean phaseActive() { return bursts.active(); }
    public int phaseRemaining() { return bursts.remaining(); }

    /**
     * Called on every stage tick and after every accepted hit; bursts.observe alone decides from
     * current and maximum health whether a phase begins, and only then is the current attack
     * cancelled and pathing stopped.
     */
    private void startPhase() {
        if (m_6084_() && bursts.observe(GuardLife.health(this), m_21233_())) {
            combat.cancel();
            m_21573_().m_26573_();
            publish();
        }
    }

    private void stageTick() {
        if (!m_6084_()) return;
        startPhase();
        // Regenerates 0.5% of maximum health once per second.
        if (++regenTicks >= 20) {
            regenTicks = 0;
            float before = GuardLife.health(this);
            // With 600 maximum health each step adds 3; the min keeps the heal from exceeding
            // maximum health.
            SharedGuard.recover(this, Math.min(m_21233_(), before + m_21233_() * 0.005F));
            regenerated += GuardLife.health(this) - before;
        }
        if (phaseActive()) {
            m_21573_().m_26573_();
            // Zeroes horizontal velocity but keeps the vertical part, so the body still falls or
            // floats while frozen.
            m_20334_(0.0, m_20184_().f_82480_, 0.0);
            combat.state = "LERNAEAN_BURST";
            // A due release fires before the timeline advances; when advance reports the phase
            // finished, combat is cancelled so no stale attack resumes.
            if (bursts.releaseDue()) releaseBurst();
            if (bursts.advance()) combat.cancel();
            publish();
        }
    }

    /**
     * Sends one burst cue per mouth in evenly spread directions, then hits each valid creature in
     * range except other Hydras for a tenth of its own maximum health.
     */
    private void releaseBurst() {
        burstReleases++;
        burstTargets = 0;
        burstInfections = 0;
        burstPose.update(this, m_9236_().m_46467_());
        for (int i = 0; i < 7; i++) {
            var mouth = burstPose.mouth(i, m_20182_(), m_146908_());
            // Angles step by a seventh of a turn, so mouth 1 aims about 51.4 degrees from mouth 0.
            double angle = Math.PI * 2.0 * i / 7.0;
            HydraNetwork.cue(this, HydraNetwork.BURST, mouth, new Vec3(Math.sin(angle), 0.12, Math.cos(angle)), i);
        }
        // The box is grown by 30 blocks, and the squared-distance test against 900 (30 squared)
        // trims its corners to a sphere.
        for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(30.0),
                e -> e != this && m_20280_(e) <= 900.0)) {
            if (HydraCombat.valid(victim) && !(victim instanceof HydraEntity)) {
                burstTargets++;
                // Damage is applied whether or not deepen reports a new infection; only a true
                // result is counted.
                if (LernaeanMarsh.deepen(victim)) {
                    burstInfections++;
                }
                // A victim with 20 maximum health takes 2, whatever the Hydra's own attack value.
                victim.m_6469_(new HydraStrike(this, victim, true), victim.m_21233_() * 0.10F);
            }
        }
        // The ground cue carries the 30-block burst radius in the vector's first component.
        HydraNetwork.cue(this, HydraNetwork.BURST_GROUND, m_20182_().m_82520_(0.0, 0.12, 0.0), new Vec3(30.0, 0, 0), 0L);
        m_5496_(SoundEvents.f_11894_, 2.0F, 0.65F);
    }
    /**
     * Nine small regions of size 0.52 followed by three of size 1.12; updateRegions depends on
     * this order.
     */
    public final HydraRegion[] regions = createRegions();
    private final HydraPose regionPose = new HydraPose();
    /**
     * Starting at Long.MIN_VALUE makes the first player hit reset the contact set.
     */
    private long contactTick = Long.MIN_VALUE;
    private final Set<UUID> contacts = new HashSet<>();
    private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_("entity.belnerix.hydra_afterimage"), BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);
    private float aimYaw, oldAimYaw, aimPitch, oldAimPitch;
    private float inertia, oldInertia;
    private float walkWeight;
    private double stride, oldStride;
    private double motionX, motionZ;
    private boolean motionInitialized;
    /**
     * -1 means no death animation is running; otherwise it holds the game time of death.
     */
    private long deathStart = -1L;

    public HydraEntity(EntityType<? extends HydraEntity> type, Level level) {
        super(type, level);
        // The boss bar id is assigned on the server and synced to clients.
        if (!level.f_46443_) f_19804_.m_135381_(HUD_ID, Optional.of(boss.m_18860_()));
        m_274367_(1.0F); m_21530_(); m_21573_().m_7008_(true); m_21553_(false); f_21364_ = 80;
        // Caps the rotation handed to the move control at 3 degrees per step, so the body turns
        // slowly while pathing.
        f_21342_ = new MoveControl(this) {
            @Override
            protected float m_24991_(float from, float to, float limit) {
                return super.m_24991_(from, to, Math.min(limit, 3.0F));
            }
        };
    }
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, HydraTuning.HEALTH).m_22268_(Attributes.f_22284_, HydraTuning.ARMOR)
            .m_22268_(Attributes.f_22285_, HydraTuning.TOUGHNESS).m_22268_(Attributes.f_22281_, HydraTuning.DAMAGE).m_22268_(Attributes.f_22279_, HydraTuning.SPEED)
            .m_22268_(Attributes.f_22278_, HydraTuning.KNOCKBACK).m_22268_(Attributes.f_22277_, HydraTuning.FOLLOW);
    }
    private HydraRegion[] createRegions() {
        HydraRegion[] result = new HydraRegion[12];
        for (int i = 0; i < 9; i++) result[i] = new HydraRegion(this, 0.52F);
        for (int i = 9; i < 12; i++) result[i] = new HydraRegion(this, 1.12F);
        return result;
    }
    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return regions; }
    /**
     * regions is still null when the superclass constructor assigns the first id, because field
     * initializers run after it; parts then take the ids directly after the body's.
     */
    @Override public void m_20234_(int id) { super.m_20234_(id); if (regions != null) for (int i = 0; i < regions.length; i++) regions[i].m_20234_(id + i + 1); }
    /**
     * Mouth regions follow the pose's seven mouths; regions 7 and 8 sit between two pose points
     * weighted 90/10 and 65/35, and regions 9 to 11 sit on single points.
     */
    private void updateRegions() {
        regionPose.update(this, m_9236_().m_46467_());
        for (int i = 0; i < 7; i++) regions[i].locate(regionPose.mouth(i, m_20182_(), m_146908_()));
        regions[7].locate(regionPose.point(44, -0.524F, 1.263F, 0.934F, m_20182_(), m_146908_()).m_82490_(0.90).m_82549_(regionPose.point(11, -0.524F, 1.263F, 0.934F, m_20182_(), m_146908_()).m_82490_(0.10)));
        regions[8].locate(regionPose.point(39, 0.564F, 1.211F, 1.056F, m_20182_(), m_146908_()).m_82490_(0.65).m_82549_(regionPose.point(40, 0.564F, 1.211F, 1.056F, m_20182_(), m_146908_()).m_82490_(0.35)));
        regions[9].locate(regionPose.point(48, 0.020F, 0.600F, 0.740F, m_20182_(), m_146908_()));
        regions[10].locate(regionPose.point(47, 0.020F, 0.780F, 0.930F, m_20182_(), m_146908_()));
        regions[11].locate(regionPose.point(67, 0.020F, 0.390F, 0.280F, m_20182_(), m_146908_()));
    }
    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(STATE, new CompoundTag()); f_19804_.m_135372_(HUD_ID, Optional.empty()); }
    public CompoundTag visual() { return f_19804_.m_135370_(STATE); }
    /**
     * Clients read the death time from the synced tag, using -1 when the key is absent, while the
     * server uses its own field.
     */
    public long deathStarted() { return m_9236_().f_46443_ ? (visual().m_128441_("death") ? visual().m_128454_("death") : -1L) : deathStart; }
    public float walkWeight() { return walkWeight; }
    /**
     * These getters interpolate by the fractional part of now, so 105.25 yields a value a quarter
     * of the way from the previous tick's to the current one.
     */
    public double stride(double now) { return oldStride + (stride - oldStride) * Mth.m_14008_(now - Math.floor(now), 0.0, 1.0); }
    public float aimYaw(double now) { return Mth.m_14179_((float)(now - Math.floor(now)), oldAimYaw, aimYaw); }
    public float aimPitch(double now) { return Mth.m_14179_((float)(now - Math.floor(now)), oldAimPitch, aimPitch); }
    public float turnInertia(double now) { return Mth.m_14179_((float)(now - Math.floor(now)), oldInertia, inertia); }
    public void publish() {
        if (m_9236_().f_46443_) return;
        CompoundTag tag = combat.write();
        tag.m_128405_("phaseRemaining", bursts.remaining());
        // Treats a phase as 80 ticks long: at time 1000 with 60 remaining, the start is 980.
        tag.m_128356_("phaseStart", m_9236_().m_46467_() - (80 - bursts.remaining()));
        tag.m_128350_("yaw", aimYaw); tag.m_128350_("pitch", aimPitch); tag.m_128350_("inertia", inertia); tag.m_128350_("walk", walkWeight); tag.m_128347_("stride", stride); tag.m_128359_("state", combat.state);
        if (deathStart >= 0L) tag.m_128356_("death", deathStart);
        f_19804_.m_135381_(STATE, tag);
    }
    /**
     * Subtracting 90 from atan2 of the z and x offsets gives the mob's yaw convention: a point
     * straight toward +z gives 0.
     */
    public float angleTo(Vec3 point) { return (float)Math.toDegrees(Math.atan2(point.f_82481_ - m_20189_(), point.f_82479_ - m_20185_())) - 90.0F; }
    /**
     * Turns at most limit degrees per call and gives body and head the same yaw.
     */
    public void face(Vec3 point, float limit) { float yaw = Mth.m_14148_(m_146908_(), angleTo(point), limit); m_146922_(yaw); f_20883_ = yaw; f_20885_ = yaw; }
    @Override protected void m_8024_() {
        super.m_8024_();
        // No targeting, aiming or pathing happens while dead or during a burst phase; stageTick
        // drives those ticks instead.
        if (!m_6084_() || phaseActive()) return;
        long now = m_9236_().m_46467_();
        LivingEntity target = BossCore.target(this);
        ForgeBossGrowth.hydraEngaged(this, target);
        HydraParticipation.engaged(this, target);
        combat.tick(target, now);
        if (target == null) {
            BossCore.idle(this);
            // Without a target, both aim angles ease back to neutral.
            aimYaw = Mth.m_14121_(aimYaw, 0.0F, 0.018F); aimPitch = Mth.m_14121_(aimPitch, 0.0F, 0.012F);
        } else {
            float relative = Mth.m_14177_(angleTo(target.m_20182_()) - m_146908_());
            // Turns at 1.6 degrees when the target is more than 100 degrees off and within 9
            // blocks (81 squared), at 3 when more than 70 degrees off, else at 2; a locked attack
            // keeps the heading.
            if (!combat.locked(now)) face(target.m_20182_(), Math.abs(relative) > 100.0F && m_20280_(target) < 81.0 ? 1.6F : Math.abs(relative) > 70.0F ? 3.0F : 2.0F);
            // Aim yaw is stored in radians, sign-flipped and clamped to ±28 degrees of the
            // relative angle.
            aimYaw = Mth.m_14121_(aimYaw, (float)Math.toRadians(Mth.m_14036_(-relative, -28.0F, 28.0F)), 0.025F);
            // Pitch runs from 5.2 blocks above the feet to the target's eyes; the horizontal
            // distance is floored at 3 so close targets cannot force extreme angles.
            float pitch = (float)Math.atan2(m_20186_() + 5.2 - target.m_20188_(), Math.max(3.0, m_20182_().m_82546_(target.m_20182_()).m_165924_()));
            aimPitch = Mth.m_14121_(aimPitch, Mth.m_14036_(pitch, -0.40F, 0.50F), 0.018F);
            double distance = m_20182_().m_82546_(target.m_20182_()).m_165924_();
            // Beyond bite range and roughly facing the target, walk toward it.
            if (!combat.busy() && distance > 5.0 && Math.abs(relative) < 70.0F) { if (now % 10 == 0 || m_21573_().m_26571_()) m_21573_().m_5624_(target, 1.0); }
            else m_21573_().m_26573_();
        }
        // Publishing every fourth tick keeps sync traffic low; an active phase publishes each tick
        // through stageTick.
        if (now % 4 == 0) publish();
    }
    @Override
    public void m_8119_() {
        // Previous values are captured before the superclass tick so client interpolation spans
        // exactly this tick.
        oldAimYaw = aimYaw; oldAimPitch = aimPitch; oldInertia = inertia; oldStride = stride;
        float beforeYaw = m_146908_(); super.m_8119_();
        double moved = motionInitialized ? Math.hypot(m_20185_() - motionX, m_20189_() - motionZ) : 0.0;
        motionX = m_20185_(); motionZ = m_20189_(); motionInitialized = true;
        // Jumps over 1.5 blocks count as no motion, and 0.14 blocks per tick counts as full
        // walking weight.
        if (moved > 1.5) moved = 0.0;
        float motion = (float)Mth.m_14008_(moved / 0.14, 0.0, 1.0);
        if (m_9236_().f_46443_) {
            CompoundTag tag = visual(); aimYaw = Mth.m_14121_(aimYaw, tag.m_128457_("yaw"), 0.035F); aimPitch = Mth.m_14121_(aimPitch, tag.m_128457_("pitch"), 0.025F);
            // Clients take the larger of their measured motion and the server's walk weight, so a
            // stalled client position still animates walking.
            motion = Math.max(motion, tag.m_128457_("walk"));
        }
        stride += moved * 1.5;
        walkWeight = Mth.m_14179_(0.30F, walkWeight, motion);
        // Yaw change this tick divided by 3 and clamped: a 1.5 degree turn targets 0.5, eased in
        // by 15% per tick.
        inertia = Mth.m_14179_(0.15F, inertia, Mth.m_14036_(Mth.m_14177_(m_146908_() - beforeYaw) / 3.0F, -1.0F, 1.0F));
        f_20883_ = m_146908_(); f_20885_ = m_146908_();
        if (m_6084_()) updateRegions();
        if (!m_9236_().f_46443_) {
            HydraParticipation.tick(this);
            stageTick();
            MarshDisplay.reconcile(this);
            boss.m_6456_(m_8077_() ? m_7770_() : Component.m_237115_("entity.belnerix.hydra_afterimage"));
            // Bar progress is health over maximum health, floored at zero.
            boss.m_142711_(Math.max(0.0F, GuardLife.health(this) / m_21233_()));
            if (!m_6084_()) boss.m_8321_(false);
        }
    }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // A player's direct hits count once per tick.
        if (!m_9236_().f_46443_ && source.m_7640_() instanceof Player player && !source.m_269533_(DamageTypeTags.f_268524_)) {
            long now = m_9236_().m_46467_();
            // The contact set is cleared when a new tick starts; a repeat hit from the same player
            // returns false before engagement, defense or damage run.
            if (contactTick != now) { contactTick = now; contacts.clear(); }
            if (!contacts.add(player.m_20148_())) return false;
        }
        // Growth engagement needs positive damage caused by a server player and excludes two
        // damage types.
        if (amount > 0.0F && source.m_7639_() instanceof ServerPlayer attacker && !source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_)) ForgeBossGrowth.hydraEngaged(this, attacker);
        if (amount > 0.0F && !source.m_276093_(DamageTypes.f_286979_)) HydraParticipation.engaged(this, source.m_7639_() instanceof LivingEntity l ? l : null);
        BossCore.attacked(this, source, amount);
        // end runs only after begin has accepted, and the finally block pairs it even when the
        // superclass throws.
        if (!defense.begin(source, amount)) return false;
        try {
            boolean accepted = super.m_6469_(source, amount);
            // The hurt cue fires only on ticks where the tick counter is divisible by 3, limiting
            // effect spam.
            if (accepted) { combat.hurts++; startPhase(); if (f_19797_ % 3 == 0) HydraNetwork.cue(this, HydraNetwork.HURT, m_20182_().m_82520_(0.0, 2.6, 0.0), new Vec3(0.0, 1.0, 0.0), 0L); }
            return accepted;
        } finally {
            defense.end();
        }
    }
    @Override public boolean m_6051_() { return false; }
    /**
     * Harmful effects are refused outright; other effects still go through the superclass check.
     */
    @Override public boolean m_7301_(MobEffectInstance effect) { return effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL && super.m_7301_(effect); }
    /**
     * Skipped when SharedGuard blocks death or the mob is already dead; once the superclass marks
     * it dead on the server, rewards are settled, the death time is stamped and published, and the
     * bar's players are removed.
     */
    @Override public void m_6667_(DamageSource source) { if (SharedGuard.blockDeath(this) || f_20890_) return; super.m_6667_(source); if (!m_9236_().f_46443_ && f_20890_) { HydraRewards.killed(this, source); deathStart = m_9236_().m_46467_(); combat.cancel(); boss.m_7706_(); publish(); } }
    /**
     * The server removes the body after 100 death ticks.
     */
    @Override protected void m_6153_() { f_20919_++; if (f_20919_ >= 100 && !m_9236_().f_46443_) m_142687_(Entity.RemovalReason.KILLED); }
    @Override public void m_142687_(Entity.RemovalReason reason) {
        // SharedGuard may veto the removal.
        if (SharedGuard.blockRemoval(this, reason)) return;
        if (!m_9236_().f_46443_) { combat.clearProjectiles(); boss.m_7706_(); }
        super.m_142687_(reason);
    }
    /**
     * A player starting to track a dead Hydra is not added to the bar.
     */
    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); if (m_6084_()) boss.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); boss.m_6539_(player); }
    @Override public boolean m_6785_(double distance) { return false; }
    /**
     * A fixed render box 22 blocks wide, from 0.8 below the feet to 10 above, covers the
     * far-reaching necks.
     */
    @Override public AABB m_6921_() { return new AABB(m_20185_() - 11.0, m_20186_() - 0.8, m_20189_() - 11.0, m_20185_() + 11.0, m_20186_() + 10.0, m_20189_() + 11.0); }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stage 4 and motion revision 1 mark records that need no migration on load.
        tag.m_128405_("HydraAssetStage", 4); tag.m_128379_("HydraHalfTriggered", bursts.halfTriggered()); tag.m_128379_("HydraLowTriggered", bursts.lowTriggered());
        tag.m_128379_("HydraLowPending", bursts.lowPending()); tag.m_128405_("HydraPhaseRemaining", bursts.remaining()); tag.m_128405_("HydraRegenTicks", regenTicks);
        tag.m_128405_("HydraMotionRevision", 1); tag.m_128347_("HydraStride", stride);
    }
    @Override public void m_7378_(CompoundTag tag) {
        // Skip records SharedGuard rejects; a record without numeric health loads at full health with AI enabled.
        if (!SharedGuard.canDeserialize(this)) return;
        CompoundTag data = tag;
        // Type 99 matches any numeric tag; the copy keeps the caller's tag unchanged.
        if (!tag.m_128425_("Health", 99)) {
            data = tag.m_6426_();
            data.m_128350_("Health", 600.0F);
            data.m_128379_("NoAI", false);
        }
        super.m_7378_(data);
        // Older saves get the current attribute base values.
        if (tag.m_128451_("HydraAssetStage") < 4) {
            AttributeInstance hp = m_21051_(Attributes.f_22276_);
            // Rescales only when the base is still the old 650, keeping the health ratio: 325 of
            // 650 becomes 300 of 600.
            if (hp != null && Math.abs(hp.m_22115_() - 650.0) < 0.001) {
                float ratio = GuardLife.health(this) / m_21233_(); hp.m_22100_(600.0); SharedGuard.loadHealth(this, ratio * m_21233_());
            }
            // Each entry is attribute, old base and new base, and a base is replaced only while it
            // still equals the old value.
            for (Object[] pair : new Object[][]{{Attributes.f_22284_, 14.0, 20.0}, {Attributes.f_22285_, 8.0, 16.0}, {Attributes.f_22281_, 10.0, 15.0}}) {
                AttributeInstance instance = m_21051_((Attribute)pair[0]);
                if (instance != null && Math.abs(instance.m_22115_() - (Double)pair[1]) < 0.001) instance.m_22100_((Double)pair[2]);
            }
        }
        // Missing keys read as false and zero, which leaves no phase active.
        bursts.restore(tag.m_128471_("HydraHalfTriggered"), tag.m_128471_("HydraLowTriggered"), tag.m_128471_("HydraLowPending"),
            tag.m_128451_("HydraPhaseRemaining"));
        regenTicks = Mth.m_14045_(tag.m_128451_("HydraRegenTicks"), 0, 19);
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        // A missing motion revision reads as 0, and only then is the old 0.24 speed raised to
        // 0.32.
        if (tag.m_128451_("HydraMotionRevision") == 0 && speed != null && Math.abs(speed.m_22115_() - 0.24) < 1e-6) speed.m_22100_(0.32);
        // For a dead mob, backdating deathStart by the death ticks already elapsed lets the death
        // animation resume where it stopped.
        stride = oldStride = tag.m_128459_("HydraStride"); motionInitialized = false; combat.cancel(); deathStart = GuardLife.health(this) <= 0.0F ? m_9236_().m_46467_() - f_20919_ : -1L; publish();
    }
}
