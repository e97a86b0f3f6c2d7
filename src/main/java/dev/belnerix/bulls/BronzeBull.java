/*
 * Runs a two-bull boss fight as a server-side state machine that m_8119_ drives on each call. The
 * machine moves between approach, charge, flame, exhaustion, binding and rage. Target choice and
 * arena limits come from BossCore. Shared claims on charging and flaming, partner spacing and
 * chain anchors come from the BullTrials trial found through encounterId. Incoming damage passes
 * through BullDefense and SharedGuard before the superclass sees it. Each change of state or clip
 * is rebuilt into the synced VISUAL tag, which is the only way client copies learn the clip, rage
 * and state.
 */
package dev.belnerix.bulls;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.HashSet;
import java.util.Set;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.ForgeMod;

import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.ServerAnimations;

public final class BronzeBull extends PathfinderMob implements Enemy {
    /**
     * Synced tag holding the server's state, clip, counters and arena centre. On the client,
     * enraged() and currentClip() read it instead of the fields.
     */
    private static final EntityDataAccessor<CompoundTag> VISUAL =
            SynchedEntityData.m_135353_(BronzeBull.class, EntityDataSerializers.f_135042_);
    /**
     * Handles incoming damage: m_6469_ opens it with begin and closes it with end, and m_21161_
     * and m_6515_ ask it whether to pass damage through unreduced.
     */
    public final BullDefense defense = new BullDefense(this);
    private State state = State.IDLE;
    /**
     * Counts m_8119_ updates since the last change() reset it to 0. Windup, charge, recovery and
     * rage timings all compare against it.
     */
    private int age;
    /**
     * Countdown while EXHAUSTED, starting at 200. When it reaches 0, failBinding() runs.
     */
    private int exhausted;
    /**
     * Rage countdown set to 300 by failBinding(). enraged() is true on the server while it is
     * above 0.
     */
    private int rage;
    /**
     * Bitmask of health thresholds already crossed: bit 0 for 70% and bit 1 for 40% of m_21233_().
     * Only failBinding() clears it, so each threshold adds at most one pending flame per round.
     */
    private int thresholds;
    /**
     * Flames owed to the bull. While above zero, m_8119_ tries to break into a flame windup from
     * any state except the flame states and CHARGING.
     */
    private int pending;
    /**
     * Incremented each time the binding window expires; otherwise it is only saved and loaded.
     */
    private int round;
    /**
     * Cooldown, counted down only in IDLE and APPROACH, that must reach 0 before a new charge
     * windup may start.
     */
    private int rest = 25;
    private int channelTicks;
    private int pulseClock;
    /**
     * Set when a charge damages anyone; CHARGE_RECOVERY uses it to choose between APPROACH and
     * trying a flame.
     */
    private boolean chargeHit;
    /**
     * True when the current FLAME_WINDUP took one unit from pending. change() refunds it if the
     * windup ends any way other than channeling, exhaustion, binding or removal.
     */
    private boolean queuedFlame;
    private UUID flameTarget;
    /**
     * UUIDs already hit during the current charge, so one charge damages each entity at most once.
     * It is cleared on entering CHARGING.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Heading fixed at the end of CHARGE_WINDUP, so the charge runs straight even if the target
     * moves.
     */
    private Vec3 chargeDirection = Vec3.f_82478_;
    private String clip = "idle";
    private long clipStart;
    /**
     * Trial this bull belongs to. While it is null, m_8119_ tries to start a new trial around the
     * bull.
     */
    public UUID encounterId;
    /**
     * Index into the trial's bulls array. Loading clamps it to 0 or 1.
     */
    public int slot;
    /**
     * Published and saved with -1 as the default. Loading restores -1 when no value is stored.
     */
    public int boundChain = -1;
    public Vec3 arenaCenter;
    public final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.belnerix.colchian_bronze_bull"),
            BossEvent.BossBarColor.YELLOW,
            BossEvent.BossBarOverlay.PROGRESS
    );
    /**
     * Running totals, raised by successful charge strikes and by every flame pulse.
     */
    public long chargeHits;
    public long flamePulses;

    public BronzeBull(EntityType<? extends BronzeBull> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
        m_21530_();
    }

    /**
     * Base attribute values for the entity type; none of them change at runtime in this class.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 300.0)
                .m_22268_(Attributes.f_22284_, 20.0)
                .m_22268_(Attributes.f_22285_, 16.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22281_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22277_, 40.0);
    }

    @Override
    protected void m_8099_() {
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers VISUAL with an empty tag, so visual() returns a tag even before the first
        // publish().
        this.f_19804_.m_135372_(VISUAL, new CompoundTag());
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Fixed value returned for every pose, so poses never change it.
        return 2.684F;
    }

    public State state() {
        return this.state;
    }

    public int stateAge() {
        return this.age;
    }

    public int exhaustedTicks() {
        return this.exhausted;
    }

    public int rageTicks() {
        return this.rage;
    }

    public int pendingFlames() {
        return this.pending;
    }

    public int thresholdMask() {
        return this.thresholds;
    }

    public int round() {
        return this.round;
    }

    public boolean protectedPhase() {
        // EXHAUSTED and BOUND are the protected phases. In them, m_8119_ pins the bull in place,
        // m_6673_ ignores all damage, and acceptedHealth does nothing.
        return this.state == State.EXHAUSTED || this.state == State.BOUND;
    }

    public boolean channeling() {
        return this.state == State.FLAME_CHANNELING;
    }

    public boolean enraged() {
        // The client has no rage counter, so it reads the "Rage" value that publish() last synced.
        // The server uses the live field.
        return this.m_9236_().f_46443_ ? this.visual().m_128451_("Rage") > 0 : this.rage > 0;
    }

    public CompoundTag visual() {
        return this.f_19804_.m_135370_(VISUAL);
    }

    public AnimationTargetKey animationKey() {
        return AnimationTargetKey.entity(this.m_9236_(), this.m_20148_());
    }

    public String currentClip() {
        return this.m_9236_().f_46443_ ? this.visual().m_128461_("Clip") : this.clip;
    }

    public BullTrials.Trial trial() {
        // Returns null on the client or before an encounter is assigned, so every caller checks
        // for null before using the trial.
        return this.m_9236_() instanceof ServerLevel level && this.encounterId != null
                ? BullTrials.get(level).find(this.encounterId)
                : null;
    }

    public boolean legal(LivingEntity target) {
        // A target is valid when it is not another bull and BossCore allows it. When an arena
        // centre is set, its position must also give m_82557_ under 784 from that centre, so both
        // bulls ignore entities outside the arena.
        return target != null && !(target instanceof BronzeBull) && BossCore.legal(this, target)
                && (this.arenaCenter == null || target.m_20182_().m_82557_(this.arenaCenter) < 784.0);
    }

    public void face(Vec3 target, float limit) {
        // atan2 of the z and x differences gives the heading angle; subtracting 90 degrees
        // converts it into the yaw convention used with forward(). Mth.m_14148_ then applies limit
        // as the step from the current yaw, and the result is copied to the body and head.
        float desired = (float) Math.toDegrees(Math.atan2(target.f_82481_ - this.m_20189_(), target.f_82479_ - this.m_20185_())) - 90.0F;
        this.m_146922_(Mth.m_14148_(this.m_146908_(), desired, limit));
        this.f_20883_ = this.m_146908_();
        this.m_5616_(this.m_146908_());
    }

    public LivingEntity flameTarget() {
        // Resolves the stored UUID through the server level each time. It yields null if the
        // entity is gone, is not living, or this is the client.
        return this.m_9236_() instanceof ServerLevel level && this.flameTarget != null
                && level.m_8791_(this.flameTarget) instanceof LivingEntity living ? living : null;
    }

    public float aimError(LivingEntity target) {
        // Same heading formula as face(). The wrapped difference makes yaws such as 350 and 10
        // degrees differ by 20, not 340. FLAME_WINDUP waits until this value is 5 degrees or less.
        float desired = (float) Math.toDegrees(Math.atan2(target.m_20189_() - this.m_20189_(), target.m_20185_() - this.m_20185_())) - 90.0F;
        return Math.abs(Mth.m_14177_(desired - this.m_146908_()));
    }

    public Vec3 forward() {
        // Unit vector along the yaw, used as both the charge heading and the flame cone axis.
        return new Vec3(0.0, 0.0, 1.0).m_82524_((float) -Math.toRadians(this.m_146908_()));
    }

    public Vec3 mouth() {
        // Flame origin, 2.318 ahead of the bull. Its height is 1.22 in the protected phases and
        // 2.2326 otherwise.
        return this.m_20182_().m_82549_(this.forward().m_82490_(2.318)).m_82520_(0.0, this.protectedPhase() ? 1.22 : 2.2326, 0.0);
    }

    private void animate(String nextClip) {
        // Re-requesting the clip already playing is a no-op, so per-call animate() calls do not
        // restart it. While f_19797_ is at most 1, the first play is still sent.
        if (nextClip.equals(this.clip) && this.f_19797_ > 1) {
            return;
        }
        this.clip = nextClip;
        this.clipStart = this.m_9236_().m_46467_();
        if (this.m_9236_() instanceof ServerLevel level) {
            // The listed clips repeat; every other clip, such as windups, recovery and the
            // exhausted intro, plays once.
            ServerAnimations.play(
                    level,
                    this.animationKey(),
                    this.clip,
                    1.0F,
                    Set.of("idle", "walk", "aggro", "charge", "flame", "exhausted_loop", "bound")
                            .contains(this.clip) ? LoopMode.LOOP : LoopMode.ONCE,
                    0.1
            );
        }
        // publish() runs even without a level-side animation, so the synced tag always carries the
        // new clip name and start time.
        this.publish();
    }

    public void change(State next) {
        // Re-entering the current state does nothing, so no age reset, no sound and no trial
        // release happens.
        if (this.state == next) {
            return;
        }
        if (this.state == State.FLAME_CHANNELING) {
            BullSounds.stopFlame(this);
        }
        if (this.state == State.FLAME_WINDUP) {
            // A flame taken from pending but never channelled is given back, unless the bull went
            // exhausted, bound or removed. In those cases pending is being cleared or is
            // irrelevant.
            if (this.queuedFlame
                    && next != State.FLAME_CHANNELING
                    && next != State.EXHAUSTED
                    && next != State.BOUND
                    && next != State.REMOVED) {
                this.pending++;
            }
            this.queuedFlame = false;
        }
        if (next != State.FLAME_WINDUP && next != State.FLAME_CHANNELING) {
            // The locked flame target survives only from windup into channeling. Any other exit
            // drops it.
            this.flameTarget = null;
        }
        BullTrials.Trial trial = this.trial();
        // Every transition releases this bull's trial claims. Callers that need a claim in the new
        // state therefore call acquireCharge or acquireFlame again after change().
        if (trial != null) {
            trial.release(this);
        }
        this.state = next;
        this.age = 0;
        this.m_21573_().m_26573_();
        // Keeps only the vertical component of m_20184_(), so a bull never carries horizontal
        // drift into a new state.
        this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
        switch (next) {
            case CHARGE_WINDUP -> BullSounds.play(this, "charge_windup", 1.0F, 1.0F);
            case CHARGING -> {
                this.struck.clear();
                this.chargeHit = false;
                BullSounds.play(this, "charge", 1.0F, 1.0F);
            }
            case CHARGE_RECOVERY -> BullSounds.play(this, "recovery", 1.0F, 1.0F);
            case FLAME_WINDUP -> {
                // The flame target is fixed from the current m_5448_() at windup start, or left
                // null if that target is not legal. m_8119_ then retargets if needed.
                this.flameTarget = this.legal(this.m_5448_()) ? this.m_5448_().m_20148_() : null;
                BullSounds.play(this, "flame_windup", 1.0F, 1.0F);
            }
            case FLAME_CHANNELING -> {
                this.channelTicks = 0;
                this.pulseClock = 0;
                BullSounds.play(this, "flame", 1.0F, 1.0F);
            }
            case EXHAUSTED -> BullSounds.play(this, "exhausted", 1.4F, 1.0F);
            case BOUND -> BullSounds.play(this, "bound", 1.2F, 1.0F);
            case ENRAGED -> BullSounds.play(this, "enraged", 1.4F, 1.0F);
            default -> {
            }
        }
        this.publish();
    }

    public void acceptedHealth(float previous, float current) {
        // Thresholds and exhaustion are ignored while exhausted or bound, so damage in those
        // phases cannot re-trigger them.
        if (this.protectedPhase()) {
            return;
        }
        // The exhaustion cutoff is 20% of m_21233_(), plus a small tolerance so float rounding
        // still counts landing exactly on the line. With 300 the cutoff is 60. Exhaustion clears
        // pending flames and rage and starts the 200-update countdown.
        if (current <= this.m_21233_() * 0.2F + 0.0001F) {
            this.pending = 0;
            this.exhausted = 200;
            this.rage = 0;
            this.change(State.EXHAUSTED);
            this.m_6710_(null);
            BullTrials.Trial trial = this.trial();
            if (trial != null) {
                trial.announce("message.belnerix.bull.exhausted");
            }
            return;
        }
        // Index 0 is the 70% mark and index 1 the 40% mark. For example, with 300, a drop from 215
        // to 100 crosses both 210 and 120 in one hit, setting both bits and adding 2 to pending. A
        // later drop below 120 adds nothing more.
        for (int index = 0; index < 2; index++) {
            float threshold = this.m_21233_() * (index == 0 ? 0.7F : 0.4F);
            if (previous > threshold && current <= threshold && (this.thresholds & (1 << index)) == 0) {
                this.thresholds |= 1 << index;
                this.pending++;
            }
        }
    }

    public boolean bind(ServerPlayer player) {
        BullTrials.Trial trial = this.trial();
        // Binding needs all of the following: the EXHAUSTED state, time left on the countdown, an
        // active trial, m_20280_ to the player of at most 25, and a chain that the trial lets the
        // player consume. consumeChain is checked last, so no chain is consumed when an earlier
        // check fails.
        if (this.state != State.EXHAUSTED
                || this.exhausted <= 0
                || trial == null
                || this.m_20280_(player) > 25.0
                || !trial.consumeChain(player, this)) {
            return false;
        }
        // Counters are cleared before change(BOUND). Nothing pending can then pull the bull out of
        // BOUND, since m_8119_ returns before the flame check while bound.
        this.exhausted = 0;
        this.rage = 0;
        this.pending = 0;
        this.change(State.BOUND);
        this.m_6710_(null);
        trial.bound(this, player);
        return true;
    }

    public void writeHealth(float health) {
        // Calls the superclass setter directly, skipping any override in this class.
        super.m_21153_(health);
    }

    private void failBinding() {
        this.exhausted = 0;
        // The escaped exhaustion starts a new round. Threshold bits are cleared so the 70% and 40%
        // flames can be earned again, and the bull is set to 90% of m_21233_() through
        // SharedGuard.commit. It then rages for 300 updates.
        this.round++;
        this.pending = 0;
        this.thresholds = 0;
        float health = this.m_21233_() * 0.9F;
        SharedGuard.commit(this, health, () -> super.m_21153_(health));
        this.rage = 300;
        this.change(State.ENRAGED);
    }

    private boolean requestFlame() {
        // Needs a legal m_5448_() and, when a trial exists, a flame claim. If either fails, the
        // caller keeps its current state.
        if (!this.legal(this.m_5448_())) {
            return false;
        }
        BullTrials.Trial trial = this.trial();
        if (trial != null && !trial.acquireFlame(this)) {
            return false;
        }
        // Switching first matters: change() releases trial claims and may refund a queued flame.
        // queuedFlame is therefore only set once the new windup exists, and the claim is taken
        // again afterwards.
        this.change(State.FLAME_WINDUP);
        this.queuedFlame = this.pending > 0;
        if (this.queuedFlame) {
            this.pending--;
        }
        if (trial != null) {
            trial.acquireFlame(this);
        }
        return true;
    }

    @Override
    public void m_8119_() {
        this.m_20095_();
        // In the protected phases, navigation and velocity are stopped before the superclass
        // update runs, so the bull stays in place.
        if (this.protectedPhase()) {
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
            this.m_21570_(0.0F);
            this.m_21564_(0.0F);
        }
        super.m_8119_();
        // Everything below runs only on a live server entity.
        if (!(this.m_9236_() instanceof ServerLevel level) || !this.m_6084_()) {
            return;
        }
        if (this.encounterId == null) {
            // A bull without an encounter tries to start one at its position. If the trial
            // registry refuses with IllegalStateException, the bull is removed through
            // SharedGuard.administratorKill instead of living unmanaged.
            try {
                BullTrials.get(level).start(this.m_20183_(), this);
            } catch (IllegalStateException ignored) {
                SharedGuard.administratorKill(this);
                return;
            }
        }
        this.age++;
        if (this.rage > 0) {
            this.rage--;
        }
        // The bull removes itself when its trial vanished, was reset or failed, or no longer lists
        // this UUID in its slot. This stops orphaned or duplicated bulls from acting.
        if (this.encounterId != null && (this.trial() == null
                || this.trial().status == BullTrials.Status.RESET
                || this.trial().status == BullTrials.Status.FAILED
                || !this.m_20148_().equals(this.trial().bulls[this.slot]))) {
            SharedGuard.administratorKill(this);
            return;
        }
        if (this.state == State.BOUND) {
            // BOUND is terminal here. The bull only holds its pose and hides its bar.
            this.animate("bound");
            this.bar.m_7706_();
            if (this.f_19797_ % 10 == 0) {
                this.publish();
            }
            return;
        }
        if (this.state == State.EXHAUSTED) {
            // The first 20 updates play the one-shot "exhausted" clip, then the looping variant.
            // The countdown is checked on every update, and failBinding() runs when it reaches
            // zero.
            this.animate(this.age < 20 ? "exhausted" : "exhausted_loop");
            if (--this.exhausted <= 0) {
                this.failBinding();
            }
            this.updateBar();
            if (this.f_19797_ % 5 == 0) {
                this.publish();
            }
            return;
        }
        if (this.state == State.ENRAGED) {
            this.animate("enraged");
            // Rage opens with a 22-update roar before the bull resumes approaching.
            if (this.age >= 22) {
                this.change(State.APPROACH);
            }
            this.updateBar();
            return;
        }
        // When m_21525_() is true, the bull only idles and skips all target and attack logic.
        if (this.m_21525_()) {
            this.animate("idle");
            this.updateBar();
            return;
        }
        LivingEntity target;
        if (this.state == State.FLAME_WINDUP || this.state == State.FLAME_CHANNELING) {
            target = this.flameTarget();
            // During windup, a lost target is replaced from BossCore.target. age is reset, so the
            // replacement gets the full 30-update aim period. Channeling does not retarget and
            // falls back to IDLE with a 20-update rest instead.
            if (!this.legal(target) && this.state == State.FLAME_WINDUP) {
                target = BossCore.target(this);
                if (this.legal(target)) {
                    this.flameTarget = target.m_20148_();
                    this.age = 0;
                }
            }
            if (!this.legal(target)) {
                this.rest = 20;
                this.change(State.IDLE);
                this.animate("idle");
                this.updateBar();
                return;
            }
        } else {
            target = BossCore.target(this);
        }
        if (!this.legal(target)) {
            if (this.state != State.IDLE) {
                this.change(State.IDLE);
            }
            this.animate("idle");
            this.updateBar();
            return;
        }
        this.m_6710_(target);
        // Owed flames take priority over walking, charge windup and recovery. A charge in progress
        // is never interrupted.
        if (this.pending > 0
                && this.state != State.FLAME_CHANNELING
                && this.state != State.FLAME_WINDUP
                && this.state != State.CHARGING
                && this.requestFlame()) {
            this.updateBar();
            return;
        }
        switch (this.state) {
            case IDLE, APPROACH -> {
                if (this.rest > 0) {
                    this.rest--;
                }
                this.face(target.m_20182_(), 12.0F);
                this.animate("walk");
                Vec3 offset = Vec3.f_82478_;
                BullTrials.Trial trial = this.trial();
                BronzeBull partner = trial == null ? null : trial.partner(this);
                // When the partner bull gives m_20280_ under 10, the destination is pushed 3
                // blocks away from the partner, along the line between them, so the two bulls do
                // not stack on the same spot.
                if (partner != null && this.m_20280_(partner) < 10.0) {
                    offset = this.m_20182_().m_82546_(partner.m_20182_()).m_82541_().m_82490_(3.0);
                }
                Vec3 destination = target.m_20182_().m_82549_(offset);
                // Paths are recomputed only when f_19797_ is a multiple of 10, not on every
                // update.
                if (this.f_19797_ % 10 == 0) {
                    this.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.05);
                }
                // A charge needs the rest cooldown spent, the target giving m_20280_ under 484,
                // and, in a trial, the charge claim. The claim is taken again after change()
                // releases it.
                if (this.rest <= 0 && this.m_20280_(target) < 484.0 && (trial == null || trial.acquireCharge(this))) {
                    this.change(State.CHARGE_WINDUP);
                    if (trial != null) {
                        trial.acquireCharge(this);
                    }
                }
            }
            case CHARGE_WINDUP -> {
                this.animate("charge_windup");
                // The bull tracks the target at 12 degrees a step for the first 13 updates, then
                // its turning is frozen. The heading read by forward() at update 18 is the one it
                // charges along.
                this.face(target.m_20182_(), this.age < 13 ? 12.0F : 0.0F);
                if (this.age >= 18) {
                    this.chargeDirection = this.forward();
                    this.change(State.CHARGING);
                    BullTrials.Trial trial = this.trial();
                    if (trial != null) {
                        trial.acquireCharge(this);
                    }
                }
            }
            case CHARGING -> {
                this.animate("charge");
                this.m_21573_().m_26573_();
                Vec3 before = this.m_20182_();
                // Each update moves one unit along the locked heading, or 1.3 when enraged.
                // Vertical motion is kept from m_20184_().
                Vec3 delta = this.chargeDirection.m_82490_(this.enraged() ? 1.3 : 1.0);
                this.m_6478_(MoverType.SELF, new Vec3(delta.f_82479_, this.m_20184_().f_82480_, delta.f_82481_));
                Vec3 after = this.m_20182_();
                this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
                // The bull's box is stretched over the distance just travelled and widened.
                // Entities passed through within one update are found even if the bull moved past
                // them.
                AABB sweep = this.m_20191_().m_82369_(before.m_82546_(after)).m_82377_(0.65, 0.1, 0.65);
                for (LivingEntity entity : this.m_9236_().m_6443_(LivingEntity.class, sweep, this::legal)) {
                    if (this.struck.contains(entity.m_20148_())) {
                        continue;
                    }
                    AABB reach = entity.m_20191_().m_82377_(1.5, 0.1, 1.5);
                    // A hit needs the entity's box, grown by 1.5 horizontally, either to contain
                    // the start point raised by 1 or to be crossed by the raised movement segment.
                    // Being inside the sweep alone is not enough.
                    if (reach.m_82390_(before.m_82520_(0.0, 1.0, 0.0))
                            || reach.m_82371_(before.m_82520_(0.0, 1.0, 0.0), after.m_82520_(0.0, 1.0, 0.0)).isPresent()) {
                        this.struck.add(entity.m_20148_());
                        if (BullDamage.strike(this, entity, false)) {
                            this.chargeHit = true;
                            this.chargeHits++;
                        }
                    }
                }
                if (this.age % 3 == 0) {
                    BullSounds.play(this, "hoof", 0.5F, 0.9F);
                }
                // The charge ends on f_19862_, after 22 updates, or when before.m_82557_(after)
                // falls below 0.04, meaning the bull barely moved.
                if (this.f_19862_ || this.age >= 22 || before.m_82557_(after) < 0.04) {
                    this.change(State.CHARGE_RECOVERY);
                }
            }
            case CHARGE_RECOVERY -> {
                this.animate("recovery");
                // After 14 updates, a charge that hit rests 30 updates. A miss tries a flame
                // instead; if that is refused, the state stays CHARGE_RECOVERY and the attempt
                // repeats on every later update.
                if (this.age >= 14) {
                    if (this.chargeHit) {
                        this.rest = 30;
                        this.change(State.APPROACH);
                    } else if (!this.requestFlame()) {
                        this.animate("aggro");
                    }
                }
            }
            case FLAME_WINDUP -> {
                this.animate("flame_windup");
                this.face(target.m_20182_(), 12.0F);
                // Channeling needs at least 30 updates of windup and an aim error of 5 degrees or
                // less. A target the bull cannot line up within 90 updates cancels the flame.
                if (this.age >= 30 && this.aimError(target) <= 5.0F) {
                    this.change(State.FLAME_CHANNELING);
                    BullTrials.Trial trial = this.trial();
                    if (trial != null) {
                        trial.acquireFlame(this);
                    }
                } else if (this.age >= 90) {
                    this.rest = 20;
                    this.change(State.APPROACH);
                }
            }
            case FLAME_CHANNELING -> {
                this.animate("flame");
                this.face(target.m_20182_(), 2.5F);
                this.channelTicks++;
                this.pulseClock++;
                // Over the 80 updates of channeling, a 10-update interval gives 8 pulses. An
                // enraged 6-update interval pulses at 6, 12 and so on up to 78, giving 13 pulses.
                int interval = this.enraged() ? 6 : 10;
                if (this.pulseClock >= interval) {
                    this.pulseClock = 0;
                    this.flamePulse();
                }
                if (this.channelTicks >= 80) {
                    this.rest = 35;
                    this.change(State.APPROACH);
                }
            }
            default -> {
            }
        }
        if (this.f_19797_ % 6 == 0 && (this.state == State.APPROACH || this.state == State.IDLE)) {
            BullSounds.play(this, "hoof", 0.4F, 0.85F);
        }
        if (this.f_19797_ % 180 == 0) {
            BullSounds.play(this, "idle", 0.8F, 0.9F);
        }
        this.updateBar();
        if (this.f_19797_ % 5 == 0) {
            this.publish();
        }
    }

    public boolean inFlame(LivingEntity entity) {
        AABB box = entity.m_20191_();
        Vec3 center = box.m_82399_();
        // dx and dz are the horizontal gaps from the bull's x and z to the nearest edge of the
        // entity's box, and are 0 when the bull's coordinate lies inside the box.
        double dx = Math.max(0.0, Math.max(box.f_82288_ - this.m_20185_(), this.m_20185_() - box.f_82291_));
        double dz = Math.max(0.0, Math.max(box.f_82290_ - this.m_20189_(), this.m_20189_() - box.f_82293_));
        // Near test: within 3.25 horizontally (10.5625 is 3.25 squared) and overlapping the band
        // from 0.5 below to 2.8 above the bull's y. For example, a box starting 2 blocks away
        // along x gives 4, which passes.
        boolean mouth = dx * dx + dz * dz <= 10.5625
                && box.f_82292_ >= this.m_20186_() - 0.5
                && box.f_82289_ <= this.m_20186_() + 2.8;
        // Anything missing the near test can still be hit if its box centre lies inside the cone
        // ahead of the mouth.
        return mouth || inFlame(this.mouth(), this.forward(), center);
    }

    public void flamePulse() {
        this.flamePulses++;
        Vec3 root = this.mouth();
        Vec3 forward = this.forward();
        // The search region covers the cone's full length plus its widest radius, combined with
        // the bull's box grown by 3.25 horizontally. Entities caught only by the near test are
        // therefore also candidates.
        AABB search = new AABB(root, root.m_82549_(forward.m_82490_(20.0)))
                .m_82377_(7.0, 3.0, 7.0)
                .m_82367_(this.m_20191_().m_82377_(3.25, 0.5, 3.25));
        for (LivingEntity entity : this.m_9236_().m_6443_(LivingEntity.class, search, this::legal)) {
            if (this.inFlame(entity)) {
                BullDamage.strike(this, entity, true);
            }
        }
    }

    // Cone test: the point must lie up to 20 blocks ahead of the mouth, within a radius that widens with distance.
    public static boolean inFlame(Vec3 mouth, Vec3 direction, Vec3 point) {
        Vec3 offset = point.m_82546_(mouth);
        double axial = offset.m_82526_(direction);
        // Points behind the mouth or more than 20 ahead along the axis are outside the cone.
        if (axial < 0.0 || axial > 20.0) {
            return false;
        }
        // The radius grows from 0.75 at the mouth by 0.17 per block. At 10 blocks ahead it is
        // 2.45, so the squared distance from the axis must be at most 6.0025.
        double radius = 0.75 + axial * 0.17;
        return offset.m_82546_(direction.m_82490_(axial)).m_82556_() <= radius * radius;
    }

    private void updateBar() {
        // Progress is the GuardLife value divided by m_21233_(), clamped to between 0 and 1.
        this.bar.m_142711_(Math.max(0.0F, Math.min(1.0F, GuardLife.health(this) / this.m_21233_())));
        // White marks the protected phases, red marks rage, and yellow is used otherwise.
        this.bar.m_6451_(this.protectedPhase() ? BossEvent.BossBarColor.WHITE : this.enraged() ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
        this.bar.m_6456_(Component.m_237110_(
                "boss.belnerix.bull",
                this.slot + 1,
                Component.m_237115_("phase.belnerix.bull." + (this.state == State.EXHAUSTED ? "exhausted" : this.state == State.BOUND ? "bound" : this.enraged() ? "enraged" : "active")),
                this.state == State.EXHAUSTED ? (this.exhausted + 19) / 20 : 0
        ));
    }

    public void publish() {
        // Only the server publishes; clients read the tag it sends.
        if (this.m_9236_().f_46443_) {
            return;
        }
        // A new tag is built each time rather than editing the stored one, so the data tracker
        // sees a new value to sync.
        CompoundTag visual = new CompoundTag();
        visual.m_128359_("State", this.state.name());
        visual.m_128356_("PublishedAt", this.m_9236_().m_46467_());
        visual.m_128359_("Clip", this.clip);
        visual.m_128356_("ClipStart", this.clipStart);
        visual.m_128405_("Age", this.age);
        visual.m_128405_("Rage", this.rage);
        visual.m_128405_("Exhausted", this.exhausted);
        visual.m_128405_("Slot", this.slot);
        visual.m_128405_("BoundChain", this.boundChain);
        if (this.arenaCenter != null) {
            visual.m_128347_("CX", this.arenaCenter.f_82479_);
            visual.m_128347_("CY", this.arenaCenter.f_82480_);
            visual.m_128347_("CZ", this.arenaCenter.f_82481_);
        }
        this.f_19804_.m_135381_(VISUAL, visual);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // Effects in the HARMFUL category are refused outright; all others fall through to the
        // superclass check.
        return effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL && super.m_7301_(effect);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // An administrator action from SharedGuard bypasses the bull's immunities.
        if (SharedGuard.admin(this)) {
            return super.m_6673_(source);
        }
        // The bull ignores all damage while exhausted or bound, damage sources with the
        // DamageTypeTags tag, and the three listed DamageTypes.
        return this.protectedPhase()
                || source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268612_)
                || super.m_6673_(source);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) {
            // On the client, no damage is applied.
            return false;
        }
        // BossCore is told of every attempt before BullDefense can reject it, so rejected hits are
        // still reported.
        BossCore.attacked(this, source, amount);
        if (!this.defense.begin(source, amount)) {
            return false;
        }
        // end() runs in finally, so each successful begin() is always closed, even if the
        // superclass throws.
        try {
            return super.m_6469_(source, amount);
        } finally {
            this.defense.end();
        }
    }

    @Override
    protected float m_21161_(DamageSource source, float amount) {
        // When BullDefense allows a bypass and BossDamagePolicy verifies the source, the amount is
        // returned unchanged. Otherwise the superclass reduction applies.
        return this.defense.bypass()
                && BossDamagePolicy.verifiedEx(source)
                ? amount
                : super.m_21161_(source, amount);
    }

    @Override
    protected float m_6515_(DamageSource source, float amount) {
        // Same bypass rule as above, applied at the second reduction step.
        return this.defense.bypass()
                && BossDamagePolicy.verifiedEx(source)
                ? amount
                : super.m_6515_(source, amount);
    }

    @Override
    public float m_6143_() {
        return 1.0F;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    public void m_20254_(int ticks) {
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // On the client, the interaction is reported as handled without doing anything; all
        // decisions happen on the server.
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer server)) {
            return InteractionResult.PASS;
        }
        // Binding takes precedence; anchor forwarding is tried only if binding fails.
        if (this.bind(server)) {
            return InteractionResult.CONSUME;
        }
        if (this.protectedPhase()) {
            // Forward the click to a chain anchor the player is looking at, if nothing closer blocks it.
            double reach = server.m_21133_(ForgeMod.BLOCK_REACH.get());
            Vec3 eye = server.m_146892_();
            Vec3 look = server.m_20154_();
            Vec3 end = eye.m_82549_(look.m_82490_(reach));
            BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(
                    eye,
                    end,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    server
            ));
            // Distances stay squared throughout. A miss sets the limit at reach squared. The tiny
            // 1.0E-5 lets an anchor hit at the same point the block ray stopped at still win.
            double blockDistance = blockHit.m_6662_() == HitResult.Type.MISS
                    ? reach * reach
                    : eye.m_82557_(blockHit.m_82450_()) + 1.0E-5;
            BlockHitResult selected = null;
            BullTrials.Trial trial = this.trial();
            if (trial != null) {
                // Both trial anchors are tested. Each must still be a ChainAnchor block, and the
                // nearest anchor shape hit within the current limit is kept.
                for (int index = 0; index < 2; index++) {
                    BlockPos anchor = trial.anchor(index);
                    BlockState state = this.m_9236_().m_8055_(anchor);
                    if (!(state.m_60734_() instanceof ChainAnchor)) {
                        continue;
                    }
                    BlockHitResult shapeHit = state.m_60651_(
                            this.m_9236_(),
                            anchor,
                            CollisionContext.m_82750_(server)
                    ).m_83220_(eye, end, anchor);
                    if (shapeHit != null && eye.m_82557_(shapeHit.m_82450_()) <= blockDistance) {
                        selected = shapeHit;
                        blockDistance = eye.m_82557_(shapeHit.m_82450_());
                    }
                }
            }
            if (selected != null) {
                // The click is passed on as if the player had used the anchor block directly.
                return this.m_9236_().m_8055_(selected.m_82425_()).m_60664_(this.m_9236_(), server, hand, selected);
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // A bound bull's bar stays hidden from newly tracking players.
        if (this.state != State.BOUND) {
            this.bar.m_6543_(player);
        }
        if (this.m_9236_() instanceof ServerLevel level) {
            // Newly tracking players are sent the current clip at once, so they do not wait for
            // the next clip change.
            ServerAnimations.play(level, this.animationKey(), this.clip, 1.0F, LoopMode.LOOP, 0.1);
        }
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bar.m_6539_(player);
    }

    @Override
    public void m_6074_() {
        // Does nothing unless SharedGuard reports an administrator action. In that case, the value
        // goes to 0 through SharedGuard.commit, the superclass death handler runs, and the bull is
        // removed as KILLED.
        if (SharedGuard.admin(this)) {
            SharedGuard.commit(this, 0.0F, () -> super.m_21153_(0.0F));
            super.m_6667_(this.m_269291_().m_287172_());
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // SharedGuard can veto the death handling.
        if (!SharedGuard.blockDeath(this)) {
            super.m_6667_(source);
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // A removal vetoed by SharedGuard leaves the bull in place with its bar and animation
        // intact.
        if (SharedGuard.blockRemoval(this, reason)) {
            return;
        }
        if (this.m_9236_() instanceof ServerLevel level) {
            this.bar.m_7706_();
            ServerAnimations.stop(level, this.animationKey());
            // Only KILLED and DISCARDED removals notify the trial. Other reasons just clean up the
            // bar and animation.
            if (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED) {
                BullTrials.Trial trial = this.trial();
                if (trial != null) {
                    trial.removed(this);
                }
            }
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        this.defense.save(tag);
        tag.m_128359_("BullState", this.state.name());
        tag.m_128405_("Age", this.age);
        tag.m_128405_("Exhausted", this.exhausted);
        tag.m_128405_("Rage", this.rage);
        tag.m_128405_("Thresholds", this.thresholds);
        // queuedFlame is not saved, and a reload resumes as APPROACH. A flame reserved for the
        // current windup is therefore written back into Pending so it is not lost.
        tag.m_128405_("Pending", this.pending + (this.queuedFlame ? 1 : 0));
        tag.m_128405_("Round", this.round);
        tag.m_128405_("Slot", this.slot);
        tag.m_128405_("BoundChain", this.boundChain);
        if (this.encounterId != null) {
            tag.m_128362_("BullTrial", this.encounterId);
        }
        if (this.arenaCenter != null) {
            tag.m_128347_("CX", this.arenaCenter.f_82479_);
            tag.m_128347_("CY", this.arenaCenter.f_82480_);
            tag.m_128347_("CZ", this.arenaCenter.f_82481_);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // SharedGuard can forbid loading, leaving every field at its current value.
        if (!SharedGuard.canDeserialize(this)) {
            return;
        }
        super.m_7378_(tag);
        this.defense.load(tag);
        try {
            // A missing or unknown state name falls back to IDLE, and the check below then turns
            // that into APPROACH.
            this.state = State.valueOf(tag.m_128461_("BullState"));
        } catch (Exception ignored) {
            this.state = State.IDLE;
        }
        this.age = tag.m_128451_("Age");
        this.exhausted = tag.m_128451_("Exhausted");
        this.rage = tag.m_128451_("Rage");
        this.thresholds = tag.m_128451_("Thresholds");
        this.pending = tag.m_128451_("Pending");
        this.round = tag.m_128451_("Round");
        // Clamped to 0 or 1 because slot indexes the trial's bulls array in m_8119_.
        this.slot = Math.max(0, Math.min(1, tag.m_128451_("Slot")));
        this.boundChain = tag.m_128441_("BoundChain") ? tag.m_128451_("BoundChain") : -1;
        if (tag.m_128403_("BullTrial")) {
            this.encounterId = tag.m_128342_("BullTrial");
        }
        if (tag.m_128441_("CX")) {
            this.arenaCenter = new Vec3(tag.m_128459_("CX"), tag.m_128459_("CY"), tag.m_128459_("CZ"));
        }
        // Only exhausted and bound states survive a reload; other states resume as approach.
        if (this.state != State.BOUND && this.state != State.EXHAUSTED) {
            this.state = State.APPROACH;
            this.age = 0;
        }
        // Clients receive the restored state straight away.
        this.publish();
    }

    /**
     * Phases of the fight. The attack states run in order from approach through charge or flame
     * back to approach. The EXHAUSTED, BOUND and ENRAGED states are entered from damage, binding
     * and a failed binding.
     */
    public enum State {
        IDLE,
        APPROACH,
        CHARGE_WINDUP,
        CHARGING,
        CHARGE_RECOVERY,
        FLAME_WINDUP,
        FLAME_CHANNELING,
        EXHAUSTED,
        BOUND,
        ENRAGED,
        REMOVED
    }
}
