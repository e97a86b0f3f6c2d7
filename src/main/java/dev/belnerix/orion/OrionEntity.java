/*
 * Runs a boss mob whose server side owns all state and pushes it to clients through synchronized
 * entity data: combat action, skill, phase and start ticks, encounter stage, dialogue branch with
 * two optional player ids, finale stage, a day-rest flag and the boss-bar id. On each server tick
 * it replays the animation if one is pending, drops a finished one-shot manual clip, pulls the mob
 * back from below the world, runs the finale, encounter or combat tick, and updates the boss bar.
 * Incoming damage passes encounter and finale protection, a begin/end bracket in OrionDefense, and
 * a health write that only lands through GuardBoundary and SharedGuard. Save and load carry clip,
 * combat, encounter and finale data, with a version number that resets attribute values from older
 * saves.
 */
package dev.belnerix.orion;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.kyknoscombat.DivineConfig;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.relics.BossMaterialLedger;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.ServerAnimations;
import org.lytharalab.gfbs.gltf.api.sync.SyncedAnimationState;
import org.lytharalab.gfbs.gltf.network.ServerAnimationManager;
import org.lytharalab.gfbs.gltf.network.ServerClock;

/**
 * Orion boss entity: server-authored animation, combat, encounter and finale state.
 */
public final class OrionEntity extends PathfinderMob {
    /**
     * Key issued by GuardBoundary for this class; commitIncomingHealth passes it to
     * GuardBoundary.write so the resolved health value is written under this class's permission.
     */
    private static final Object LIFE_WRITE = GuardBoundary.issue(OrionEntity.class, "guard$write");

    /**
     * Used as the base value of the first attribute in attributes() and as the replacement when a
     * loaded Health value is judged abnormal.
     */
    public static final double TEST_HEALTH = 500.0D;
    public static final double TEST_SPEED = 0.26D;
    /**
     * Written together by publishCombat; PHASE holds only 1 or 2 from its boolean argument, and
     * the registered defaults are ACTION 0, PHASE 1, INTRO 8.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135028_),
                    PHASE = SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135028_),
                    INTRO = SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Holds the ordinal of combat.skill as of the last publishCombat, not a value passed in by the
     * caller.
     */
    private static final EntityDataAccessor<Integer> SKILL = SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135028_);
    public int skillIndex() { return f_19804_.m_135370_(SKILL); }
    /**
     * A change to this key is handled in m_7350_, which re-runs the dimension refresh and
     * registers with OrionStillness.
     */
    private static final EntityDataAccessor<Integer> FINALE =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> FINALE_START =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Field initializers run only after the superclass constructor returns, so overrides called
     * from that constructor can see finale, encounter and the other helpers as null; hence the
     * null checks in m_6972_, dayResting, m_142242_ and m_142687_.
     */
    public final OrionFinale finale = new OrionFinale(this);

    public int finaleStage() {
        return f_19804_.m_135370_(FINALE);
    }

    /**
     * Registered with default -1, which stands apart from any real tick value written by
     * phaseStart.
     */
    private static final EntityDataAccessor<Long> PHASE_START =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_244073_);

    public long phaseStart() {
        return f_19804_.m_135370_(PHASE_START);
    }

    public void phaseStart(long tick) {
        f_19804_.m_135381_(PHASE_START, tick);
    }

    public long finaleStart() {
        return f_19804_.m_135370_(FINALE_START);
    }

    /**
     * Writes stage and start together so a client reading finaleStart after a stage change never
     * sees the previous start tick paired with the new stage.
     */
    public void publishFinale(int stage, long start) {
        f_19804_.m_135381_(FINALE, stage);
        f_19804_.m_135381_(FINALE_START, start);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // While the finale reports seated, the box is fixed at 1.20 by 2.35 regardless of pose;
        // otherwise the superclass dimensions apply.
        return finale != null && finale.seated()
                ? EntityDimensions.m_20395_(1.20F, 2.35F)
                : super.m_6972_(pose);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs on whichever side receives the synced change, so clients also refresh dimensions
        // and start OrionStillness tracking when the finale stage moves.
        if (key.equals(FINALE)) {
            m_6210_();
            OrionStillness.track(this);
        }
    }

    public final OrionDefense defense = new OrionDefense(this);
    /** Health guards apply only once construction has finished. */
    private boolean protectionReady;
    public final OrionCombat combat = new OrionCombat(this);
    public final OrionEncounter encounter = new OrionEncounter(this);

    private static final EntityDataAccessor<Integer> ENCOUNTER =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DAY_REST =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135035_);

    public boolean dayResting() {
        // Clients read the synced DAY_REST flag; the server asks the encounter directly, so on the
        // server the flag is only a mirror that publishDayRest keeps in step.
        return m_9236_().f_46443_
                ? f_19804_.m_135370_(DAY_REST)
                : encounter != null && encounter.dayRestRequired();
    }

    public void publishDayRest(boolean value) {
        // Writes and reacts only when the value differs, so calling this every tick costs nothing
        // while the state is unchanged.
        if (f_19804_.m_135370_(DAY_REST) != value) {
            f_19804_.m_135381_(DAY_REST, value);
            m_21210_();
        }
    }

    /**
     * This override and the next five force their answer while resting: the first two return true,
     * the remaining four return false, and only outside rest do they defer to the superclass.
     */
    @Override
    public boolean m_20145_() {
        return dayResting() || super.m_20145_();
    }

    @Override
    public boolean m_20177_(Player player) {
        return dayResting() || super.m_20177_(player);
    }

    @Override
    public boolean m_142038_() {
        return !dayResting() && super.m_142038_();
    }

    @Override
    public boolean m_6000_(double x, double y, double z) {
        return !dayResting() && super.m_6000_(x, y, z);
    }

    @Override
    public boolean m_6087_() {
        return !dayResting() && super.m_6087_();
    }

    @Override
    public boolean m_271807_() {
        return !dayResting() && super.m_271807_();
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Operator precedence groups this as resting, or (finale protected and caller not admin),
        // or the superclass result.
        return dayResting()
                || finale.protectedNow() && !SharedGuard.admin(this)
                || super.m_6673_(source);
    }

    @Override
    protected void m_21210_() {
        // Reached from publishDayRest on each flag change; when resting it also calls m_21218_
        // after the superclass work.
        super.m_21210_();
        if (dayResting()) {
            m_21218_();
        }
    }

    /**
     * DIALOGUE defaults to -1 for no branch; publishDialogue stores null ids as empty Optionals
     * and the getters turn them back into null.
     */
    private static final EntityDataAccessor<Integer> DIALOGUE =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> CHALLENGER =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> INVITATION =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135041_);

    public void publishEncounter(int state) {
        f_19804_.m_135381_(ENCOUNTER, state);
    }

    public int encounterPhase() {
        return f_19804_.m_135370_(ENCOUNTER);
    }

    public void publishDialogue(int branch, UUID challenger, UUID invitation) {
        f_19804_.m_135381_(DIALOGUE, branch);
        f_19804_.m_135381_(CHALLENGER, Optional.ofNullable(challenger));
        f_19804_.m_135381_(INVITATION, Optional.ofNullable(invitation));
    }

    public int dialogueBranch() {
        return f_19804_.m_135370_(DIALOGUE);
    }

    public UUID dialogueChallenger() {
        return f_19804_.m_135370_(CHALLENGER).orElse(null);
    }

    public UUID dialogueInvitation() {
        return f_19804_.m_135370_(INVITATION).orElse(null);
    }

    @Override
    protected AABB m_142242_() {
        AABB box = super.m_142242_();
        // Compares enum ordinals against the synced integer, so reordering OrionEncounter.State
        // changes which phases get the 1.01-block raise.
        if (encounter != null
                && (encounterPhase() == OrionEncounter.State.SEATED_IDLE.ordinal()
                || encounterPhase() == OrionEncounter.State.AWAKENING.ordinal())) {
            // Seated phases: shift the box up to follow the raised body.
            return box.m_82386_(0.0D, 1.01D, 0.0D);
        }
        return box;
    }

    public boolean storyProtected() {
        int s = encounterPhase();
        // True only for ordinals strictly between 0 and COMBAT_ACTIVE; for example, with
        // COMBAT_ACTIVE at ordinal 4, phases 1, 2 and 3 are protected while 0 (the registered
        // default) is not.
        return s > 0 && s < OrionEncounter.State.COMBAT_ACTIVE.ordinal();
    }

    /**
     * Hidden in the constructor and shown through bossVisible; m_8119_ sets its progress to
     * current health over maximum health every server tick.
     */
    private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_("boss.belnerix.orion"),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
    public static final float MODEL_SCALE = 2.6F;
    public static final float WIDTH = 1.20F, HEIGHT = 4.19F;

    /**
     * clip, loop and clipRate mirror the last requested animation on both sides; publishPending
     * starts true and is set again after load so the first server tick replays the clip; animation
     * holds the state last returned by or found in the animation manager.
     */
    private String clip = "Orion_Bow_Ready";
    private boolean loop = true;
    private boolean manual;
    private float clipRate = 1.0F;
    private boolean publishPending = true;
    private SyncedAnimationState animation;

    /**
     * Registered with default -1, distinct from any tick written through shiftStart.
     */
    private static final EntityDataAccessor<Long> SHIFT_START =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_244073_);

    public long shiftStart() {
        return f_19804_.m_135370_(SHIFT_START);
    }

    public void shiftStart(long tick) {
        f_19804_.m_135381_(SHIFT_START, tick);
    }

    // ── Pause / resume the current animation around mobility moves. ────────
    public void pauseMobilityAnimation() {
        // Both pause and resume act only on the server and then re-read this entity's state from
        // the manager, so animationSeconds follows the paused or resumed timeline.
        if (m_9236_() instanceof ServerLevel server) {
            ServerAnimations.pause(server, animationKey());
            refreshAnimationState(server);
        }
    }

    public void resumeMobilityAnimation() {
        if (m_9236_() instanceof ServerLevel server) {
            ServerAnimations.resume(server, animationKey());
            refreshAnimationState(server);
        }
    }

    private void refreshAnimationState(ServerLevel server) {
        // Takes the first state whose target matches this entity's key; if none matches, the
        // previous reference is kept.
        for (SyncedAnimationState state : ServerAnimationManager.get(server.m_7654_()).states()) {
            if (state.target().equals(animationKey())) {
                animation = state;
                break;
            }
        }
    }

    public OrionEntity(EntityType<? extends OrionEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_274367_(1.2F);
        boss.m_8321_(false);
        // Set only on the server, to the boss bar's own id, so clients can match this entity to
        // that bar through hudBossId.
        if (!level.f_46443_)
            f_19804_.m_135381_(HUD_BOSS_ID, Optional.of(boss.m_18860_()));
        // Set last, so health writes made while the superclass constructor runs skip the m_21153_
        // filter.
        this.protectionReady = true;
    }

    public static AttributeSupplier.Builder attributes() {
        // The final attribute starts at 1.0, the same value m_7378_ restores for saves older than
        // version 4.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, TEST_HEALTH)
                .m_22268_(Attributes.f_22279_, TEST_SPEED)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, OrionTuning.ARMOR)
                .m_22268_(Attributes.f_22285_, OrionTuning.TOUGHNESS)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        // The only registered goal; all other behaviour comes from the finale, encounter and
        // combat ticks in m_8119_.
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    public AnimationTargetKey animationKey() {
        return AnimationTargetKey.entity(m_9236_(), m_20148_());
    }

    public String currentAnimation() {
        return clip;
    }

    public boolean manualAnimation() {
        return manual;
    }

    public double animationSeconds() {
        // Returns 0 on the client and before any clip has been played; otherwise the synced
        // state's time at the current server clock.
        return animation == null || !(m_9236_() instanceof ServerLevel server)
                ? 0.0D
                : animation.timeAt(ServerClock.get(server.m_7654_()).nowSeconds());
    }

    /** 서버 권한 animation 재생. 성공 시 이후 combat 선택을 중지한다. */
    public boolean play(String clip, boolean loop) {
        // Unknown clip names and client calls return false without touching combat; on success, a
        // non-looping manual clip is handed back to automatic() by m_8119_ once its defined length
        // has elapsed.
        if (!(m_9236_() instanceof ServerLevel) || OrionAnimations.find(clip) == null)
            return false;
        combat.suspend();
        manual = true;
        change(clip, loop);
        return true;
    }

    /** Explicitly relinquish manual ownership and return to the canonical presence clip. */
    public void automatic() {
        manual = false;
        change("Orion_Bow_Ready", true);
    }

    public void animate(String clip, boolean loop) {
        // Both this and animateAttack clear manual, so m_8119_ resumes turning the body;
        // animateAttack always plays once at the given rate.
        manual = false;
        change(clip, loop);
    }

    public void animateAttack(String clip, float rate) {
        manual = false;
        change(clip, false, rate);
    }

    public void animateIfChanged(String clip, boolean loop) {
        animateIfChanged(clip, loop, 1.0F);
    }

    public void animateIfChanged(String clip, boolean loop, float rate) {
        // Restarts only when clip, loop or rate differ; calling it every tick with the same
        // arguments keeps the clip running, while moving from rate 1.0 to 1.5 restarts it.
        if (!this.clip.equals(clip) || this.loop != loop
                || Float.compare(clipRate, rate) != 0) {
            manual = false;
            change(clip, loop, rate);
        }
    }

    private static final EntityDataAccessor<Optional<UUID>> HUD_BOSS_ID =
            SynchedEntityData.m_135353_(OrionEntity.class, EntityDataSerializers.f_135041_);

    public UUID hudBossId() {
        return f_19804_.m_135370_(HUD_BOSS_ID).orElse(null);
    }

    public boolean inCombat() {
        return combat.combat();
    }

    public void bossVisible(boolean visible) {
        boss.m_8321_(visible);
    }

    public void publishCombat(int action, boolean second, long start, int intro) {
        // The skill ordinal is read from combat here, not passed in; second true publishes PHASE
        // 2, false publishes 1.
        f_19804_.m_135381_(SKILL, combat.skill.ordinal());
        f_19804_.m_135381_(ACTION, action);
        f_19804_.m_135381_(PHASE, second ? 2 : 1);
        f_19804_.m_135381_(START, start);
        f_19804_.m_135381_(INTRO, intro);
    }

    public int action() {
        return f_19804_.m_135370_(ACTION);
    }

    public int phase() {
        return f_19804_.m_135370_(PHASE);
    }

    public int intro() {
        return f_19804_.m_135370_(INTRO);
    }

    public long actionStart() {
        return f_19804_.m_135370_(START);
    }

    @Override
    protected void m_8097_() {
        // Every synced key must be registered here with its default before any getter or setter
        // above can use it.
        super.m_8097_();
        f_19804_.m_135372_(PHASE_START, -1L);
        f_19804_.m_135372_(FINALE, 0);
        f_19804_.m_135372_(FINALE_START, 0L);
        f_19804_.m_135372_(HUD_BOSS_ID, Optional.empty());
        f_19804_.m_135372_(ENCOUNTER, 0);
        f_19804_.m_135372_(DAY_REST, false);
        f_19804_.m_135372_(DIALOGUE, -1);
        f_19804_.m_135372_(CHALLENGER, Optional.empty());
        f_19804_.m_135372_(INVITATION, Optional.empty());
        f_19804_.m_135372_(SHIFT_START, -1L);
        f_19804_.m_135372_(SKILL, 0);
        f_19804_.m_135372_(ACTION, 0);
        f_19804_.m_135372_(PHASE, 1);
        f_19804_.m_135372_(INTRO, 8);
        f_19804_.m_135372_(START, 0L);
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // The player is added to the boss bar here and removed in the next override, so bar
        // membership follows these two calls.
        boss.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        boss.m_6539_(player);
    }

    public boolean guardProtectionReady() {
        return protectionReady;
    }

    @Override
    public void m_20254_(int seconds) {
        /* Orion cannot be set on fire. */
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Always returns false without calling the superclass, so this path applies no damage.
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Encounter or finale protection refuses the hit for non-admins before any other work;
        // clients then return false.
        if ((encounter.protectedNow() || finale.protectedNow())
                && !SharedGuard.admin(this)) return false;
        if (m_9236_().f_46443_) return false;

        /* 갑옷, 축적 피해, 방어 애니메이션, knockback, target 할당보다 먼저 필터링한다. */
        BossCore.attacked(this, source, amount);
        // A null hit means the defense refused it; otherwise the finally block closes the hit even
        // if the superclass throws, and commitIncomingHealth, when reached during the superclass
        // call, finds this hit through defense.current().
        OrionDefense.Hit hit = defense.begin(source, amount);
        if (hit == null) return false;
        try {
            return super.m_6469_(source, amount);
        } finally {
            defense.end(hit);
        }
    }

    /** Commits one tightly scoped resolved-life write from the Mob vulnerability gate. */
    public void commitIncomingHealth(float requested) {
        // requested is the health value the caller would leave; for example with 300 health and
        // 280 requested, settle receives 20 and its result becomes the amount actually taken.
        if ((encounter.protectedNow() || finale.protectedNow())
                && !SharedGuard.admin(this)) return;
        OrionDefense.Hit hit = defense.current();
        if (hit == null || hit.committed) return;
        float before = GuardLife.health(this);
        float amount = defense.settle(before - requested);
        if (amount <= 0.0F) return;
        // Records the hit with m_21231_ before the write, using the settled amount rather than the
        // requested one.
        m_21231_().m_289194_(hit.source, amount);
        float value = Math.max(0.0F, before - amount);
        // The write goes straight to the superclass setter inside SharedGuard.commit, so it is not
        // filtered by this class's m_21153_.
        GuardBoundary.write(LIFE_WRITE,
                this,
                value,
                /* 최종 숫자는 internal write permission 안에서만 commit된다. */
                () -> SharedGuard.commit(this, value, () -> super.m_21153_(value)));
        // Loss is measured from the health after the write, so a blocked write gives 0 and skips
        // silencing and the phase check below.
        hit.loss = Math.max(0.0F, before - GuardLife.health(this));
        BossMaterialLedger.committed(this, hit.source, before, GuardLife.health(this));
        if (hit.loss <= 0.0F) return;
        if (hit.source instanceof ArtemisArrowDamageSource artemisArrow
                && artemisArrow.bowIdentity() != null)
            combat.silence();
        combat.observePhase();
    }

    @Override
    protected float m_21161_(DamageSource source, float amount) {
        /* Verified damage skips armor/enchantment reduction while a hit is being resolved. */
        return defense.bypass() && BossDamagePolicy.verifiedEx(source)
                ? amount : super.m_21161_(source, amount);
    }

    @Override
    protected float m_6515_(DamageSource source, float amount) {
        return defense.bypass() && BossDamagePolicy.verifiedEx(source)
                ? amount : super.m_6515_(source, amount);
    }

    @Override
    public void m_21153_(float health) {
        /* Blocked or abnormal health values are ignored once the guards are ready. */
        if (protectionReady && (SharedGuard.blockHealth(this, health)
                || !m_9236_().f_46443_ && DivineConfig.abnormal(health, m_21233_())))
            return;
        super.m_21153_(health);
    }

    @Override
    public void m_6074_() {
        /* Only an admin may kill Orion outright. */
        if (!SharedGuard.admin(this)) return;
        // The zero health is committed through SharedGuard before the death handler runs with a
        // source from m_269291_.
        SharedGuard.commit(this, 0.0F, () -> super.m_21153_(0.0F));
        m_6667_(m_269291_().m_287172_());
    }

    @Override
    public void m_6667_(DamageSource source) {
        /* Protected encounter phases and guarded deaths are ignored. */
        if (encounter.protectedNow() && !SharedGuard.admin(this)
                || SharedGuard.blockDeath(this))
            return;
        // Combat is stopped and the boss bar emptied before the superclass handler runs; growth
        // and encounter defeat are recorded only if m_21224_ reports true afterwards.
        if (!m_9236_().f_46443_) {
            combat.suspend();
            boss.m_7706_();
        }
        super.m_6667_(source);
        if (!m_9236_().f_46443_ && m_21224_()) {
            ForgeBossGrowth.won(this, source);
            encounter.defeated();
        }
    }

    @Override
    public boolean m_6094_() {
        // Both push overrides stay disabled through story phases and the whole finale.
        return !storyProtected() && !finale.active() && super.m_6094_();
    }

    @Override
    public void m_147240_(double force, double x, double z) {
        if (!storyProtected() && !finale.active()) super.m_147240_(force, x, z);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // During story phases server players are routed to the encounter and the superclass
        // handler is never reached.
        if (storyProtected()) {
            if (player instanceof ServerPlayer sp) encounter.interact(sp);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return super.m_6071_(player, hand);
    }

    private void change(String next, boolean nextLoop) {
        change(next, nextLoop, 1.0F);
    }

    private void change(String next, boolean nextLoop, float rate) {
        // Fields update on both sides, but only the server plays the clip and clears
        // publishPending.
        clip = next;
        loop = nextLoop;
        clipRate = rate;
        if (m_9236_() instanceof ServerLevel server) {
            /* Quick release and sped-up clips blend in faster. */
            animation = ServerAnimations.play(server,
                    animationKey(),
                    next,
                    rate,
                    nextLoop ? LoopMode.LOOP : LoopMode.ONCE,
                    next.equals("Orion_Quick_Release") ? 0.04D
                            : rate > 1.0F ? 0.08D : 0.18D);
            publishPending = false;
        }
    }

    @Override
    public void m_8119_() {
        m_20095_();
        super.m_8119_();

        // Clients stop after the superclass tick; everything below is server-driven.
        if (!(m_9236_() instanceof ServerLevel))
            return;

        /* Republish the current clip after creation or load. */
        if (publishPending)
            change(clip, loop);

        OrionAnimations.Clip definition = OrionAnimations.find(clip);
        // Only non-looping manual clips time out here; looping manual clips stay until automatic,
        // animate or another play call.
        if (manual && !loop && definition != null
                && animationSeconds() >= definition.seconds())
            automatic();

        // Triggers when the mob is more than 8 blocks below the level's minimum build height; with
        // a minimum of -64, that is below y -72.
        if (!finale.active() && m_20186_() < m_9236_().m_141937_() - 8) {
            /* Fallen into the void: return to the arena rest point if it is loaded, solid and free. */
            Vec3 safe = combat.arena.configured ? combat.arena.world(combat.arena.rest) : combat.arena.origin;
            BlockPos foot = BlockPos.m_274561_(safe.f_82479_, safe.f_82480_ - 0.2D, safe.f_82481_);
            // Requires the rest point's chunk to be loaded, a non-empty collision shape just below
            // it, and no collision for the box moved there; if any check fails nothing happens and
            // the next tick tries again.
            if (m_9236_().m_46805_(foot)
                    && !m_9236_().m_8055_(foot).m_60812_(m_9236_(), foot).m_83281_()
                    && m_9236_().m_45756_(this, m_20191_().m_82383_(safe.m_82546_(m_20182_())))) {
                combat.reset();
                m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
                m_20256_(Vec3.f_82478_);
            }
        }
        // Short-circuit order: an active finale tick skips the encounter and combat ticks, and an
        // active encounter tick skips combat.
        if (!finale.tick() && !encounter.tick())
            combat.tick();

        /* Turn at most 12 degrees per tick and keep body and head aligned. */
        if (!manual) {
            m_146922_(Mth.m_14148_(f_19859_, m_146908_(), 12.0F));
            f_20883_ = m_146908_();
            m_5616_(m_146908_());
        }
        boss.m_142711_(GuardLife.health(this) / m_21233_());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Version 5 is written on every save; m_7378_ compares it to apply attribute resets to
        // older data.
        tag.m_128405_("OrionMechanicsVersion", 5);
        tag.m_128365_("OrionFinale", finale.save());
        tag.m_128365_("OrionCombat", combat.save());
        tag.m_128359_("OrionClip", clip);
        tag.m_128379_("OrionLoop", loop);
        tag.m_128379_("OrionManual", manual);
        // The encounter block is written only when bound, and clipRate is not saved, so a reloaded
        // clip replays at rate 1.0.
        if (encounter.bound())
            tag.m_128365_("SleepingWoodEncounter", encounter.save());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // When SharedGuard refuses deserialization nothing from the tag is applied, including base
        // entity data.
        if (!SharedGuard.canDeserialize(this)) return;
        boolean restoring = protectionReady;
        // Cleared so the superclass can write the stored Health without the m_21153_ filter; the
        // finally block restores the previous value even if loading throws.
        protectionReady = false;
        try {
            /* Abnormal saved health is replaced with the full health value. */
            if (tag.m_128441_("Health")
                    && DivineConfig.abnormal(tag.m_128457_("Health"), (float) TEST_HEALTH)) {
                tag = tag.m_6426_();
                tag.m_128350_("Health", (float) TEST_HEALTH);
            }

            super.m_7378_(tag);
            m_20095_();
            if (tag.m_128451_("OrionMechanicsVersion") < 4)
                m_21051_(Attributes.f_22278_).m_22100_(1.0D);
            if (tag.m_128451_("OrionMechanicsVersion") < 3) {
                m_21051_(Attributes.f_22284_).m_22100_(10.0D);
                m_21051_(Attributes.f_22285_).m_22100_(10.0D);
            }
        } finally {
            protectionReady = restoring;
        }
        String stored = tag.m_128461_("OrionClip");
        // Only a looping, known clip is restored; a saved one-shot or unknown clip falls back to
        // Orion_Bow_Ready with manual off.
        if (tag.m_128471_("OrionLoop") && OrionAnimations.find(stored) != null) {
            clip = stored;
            loop = true;
            manual = tag.m_128471_("OrionManual");
        } else {
            clip = "Orion_Bow_Ready";
            loop = true;
            manual = false;
        }
        // Each sub-state loads only when its key exists, so missing blocks leave the constructor
        // defaults in place.
        if (tag.m_128441_("OrionCombat"))
            combat.load(tag.m_128469_("OrionCombat"));
        if (tag.m_128441_("SleepingWoodEncounter"))
            encounter.load(tag.m_128469_("SleepingWoodEncounter"));
        if (tag.m_128441_("OrionFinale"))
            finale.load(tag.m_128469_("OrionFinale"));
        // Makes the next server tick replay the restored clip through change.
        publishPending = true;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        /* Protected encounter phases refuse kill/discard unless an admin requests it;
           shared guards may block other removals. */
        if (encounter != null && encounter.protectedNow()
                && (reason == Entity.RemovalReason.KILLED
                        || reason == Entity.RemovalReason.DISCARDED)
                && !SharedGuard.admin(this))
            return;
        if (SharedGuard.blockRemoval(this, reason))
            return;
        // Projectiles, animation and boss-bar players are cleared before the superclass removal,
        // and only on the server.
        if (m_9236_() instanceof ServerLevel server) {
            /* Clear projectiles, stop the animation and drop the boss bar. */
            OrionBallistics.clear(this);
            ServerAnimations.stop(server, animationKey());
            boss.m_7706_();
        }
        super.m_142687_(reason);
    }
}
