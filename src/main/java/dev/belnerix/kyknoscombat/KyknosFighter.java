/*
 * Runs a boss mob's melee combat as a sequence of catalogued actions and routes all incoming
 * damage, health writes, death and removal through a guard layer. Its combat state is packed into
 * one synced tag so the client can rebuild poses. Each server tick runs the intro, stage and tide
 * helpers, then an AI step that picks between rage, slash, mobility, an ongoing action or plain
 * chasing. It then sweeps a sampled blade through the active hit windows and settles damage once
 * per victim per window. The helper objects are built from this entity and read its state, and
 * publish must follow any change the pose rebuild reads. While any presentation protection holds,
 * most movement, targeting and damage hooks do nothing.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.bosscore.BossEnvironment;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class KyknosFighter extends PathfinderMob {
  /**
   * Token issued once for this class and passed to GuardBoundary.write in commitIncomingHealth as
   * the key for the guarded health write.
   */
  private static final Object LIFE_WRITE = GuardBoundary.issue(KyknosFighter.class, "guard$write");
    /**
     * One whole CompoundTag, replaced by publish and read by poseState and by every client-side
     * accessor below; TRACE is a separate synced boolean behind trace().
     */
    private static final EntityDataAccessor<CompoundTag> STATE = SynchedEntityData.m_135353_(KyknosFighter.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> TRACE = SynchedEntityData.m_135353_(KyknosFighter.class, EntityDataSerializers.f_135035_);
    /**
     * These helpers receive this during field initialisation and are null until the superclass
     * constructor returns, which is why several overrides below check them for null before use.
     */
    public final BossActionController actions = new BossActionController();
    public final DivineDefense defense = new DivineDefense(this);
    public final TideMobility mobility = new TideMobility(this);
    public final TideSlash slash = new TideSlash(this);
    public final RoyalIntro royal = new RoyalIntro(this);
    public final TidalRage rage = new TidalRage(this);
    public final TideStages stages = new TideStages(this);
    /**
     * Serial of the action whose bonus set is current; -1 makes the first melee settle clear
     * bonusVictims.
     */
    private int bonusSerial = -1;
    /**
     * UUIDs of victims that already lost health to melee during the action with serial
     * bonusSerial; only those are denied the max-health bonus.
     */
    private final Set<UUID> bonusVictims = new HashSet<>();
    /**
     * Offset the pose tilts the sword by, eased toward the target's feet height relative to this
     * mob and published in the state tag.
     */
    private float swordHeight;
    // Horizontal distance only; vertical reach is checked separately.
    public double meleeDistance(LivingEntity target) {
        // Example: positions (0,64,0) and (3,70,4) give 5.0 even though they are six blocks apart
        // vertically.
        return m_20182_().m_82546_(target.m_20182_()).m_165924_();
    }

    /**
     * Needs a vertical gap under 1.6, a horizontal gap under 3.8 (1.65 for a fallback weapon) and
     * line of sight; a target 3.0 away and 1.0 higher passes with the signature profile but fails
     * with a fallback one.
     */
    public boolean meleeReachable(LivingEntity target) {
        return Math.abs(target.m_20186_() - m_20186_()) < 1.6
                && meleeDistance(target) < (weaponProfile().fallback() ? 1.65 : 3.8) && m_142582_(target);
    }
    /**
     * Writes its own keys into the state tag in publish; when its update returns true during tick,
     * the tag is republished.
     */
    private final TideAnimationMotion tideMotion = new TideAnimationMotion();
    /**
     * Set together with tideVisualTime from entity events 70 to 74 in m_7822_.
     */
    public int tideVisualEvent;
    public long tideVisualTime;
    public Vec3 contactPoint;
    /**
     * Holds the blade or slash contact point only while a settle is running; both callers clear it
     * in finally, so it is null at any other time.
     */
    Vec3 tideHitPoint;
    public final TideAuthority tide = new TideAuthority(this);
    public final HurtRegion[] regions = HurtRegions.create(this);

    /**
     * True once the constructor has finished, and false again while m_7378_ loads a tag, so health
     * writes at those times skip the guard checks in m_21153_.
     */
    private boolean protectionReady;
    /**
     * Gates m_6667_ and m_142687_; set by a guarded write that takes health to zero with a real
     * loss, by the administrator kill, or by loading a tag whose health is zero or less.
     */
    private boolean lawfulDeath;
    /**
     * Raised only for the duration of guardAdministratorKill or administrativeRemove and restored
     * in finally, so nested calls keep the outer value.
     */
    private boolean administrative;
    private CombatPose rig;
    private final CombatAim aim = new CombatAim();
    /**
     * Zero means uninitialised; the first AI step stores the current game time here, and loading
     * resets it to zero.
     */
    private long epoch;
    /**
     * Decisions are throttled: each one moves nextDecision two ticks ahead.
     */
    private long walkStart, nextDecision;
    /**
     * Extended to now + 20 when a target within 3 blocks has f_20911_ set, and to now + 45 when a
     * living attacker hurts this mob.
     */
    public long pressureUntil;
    private float walkFrom, walkTo, heading;
    private boolean manual;
    /**
     * Cleared by request so the miss and whoosh sounds fire once per action after its active
     * frames end.
     */
    private boolean missEmitted;

    public Vec3 observedTargetVelocity() { return aim.velocity(); }

    public double engagementDistance() {
        // The AI chases when the horizontal gap exceeds this, so a fallback weapon closes to 1.10
        // blocks and the signature profile to 2.15.
        return weaponProfile().fallback() ? 1.10D : 2.15D;
    }
    private ItemStack previousWeapon = ItemStack.f_41583_;
    private float previousHeading;
    /**
     * Game time until which a parry counter may still be spent; after it passes, the AI step drops
     * the pending counter.
     */
    private long counterUntil;
    /**
     * trueRoll is cached per action serial, so every victim struck by one action shares a single
     * tide.roll() result.
     */
    private int trueRollSerial = -1;
    private boolean trueRoll;
    public int strongLocks;
    public int validPlayerContacts;
    public boolean strongLocked() { return actions.isStrongAttack(); }
    /**
     * The client reads the synced string, while the server derives it from the controller; a slash
     * is never reported as strong here.
     */
    public String strongPhase() {
        return m_9236_().f_46443_
                ? f_19804_.m_135370_(STATE).m_128461_("strong")
                : strongLocked() ? "strike" : "none";
    }
    /**
     * Per-action start counts filled in by request; the plain int fields below are running tallies
     * of the same kind.
     */
    public final EnumMap<ActionCatalog.Action, Integer> uses = new EnumMap<>(ActionCatalog.Action.class);
    public String lastIncoming = "none";
    public int hits;
    public int blocks;
    public int misses;
    public int counters;
    public int thrusts;
    public int sweeps;
    public int guards;
    /**
     * Stays -1 until the first hit, then holds the action-relative sample age at which the last
     * hit landed.
     */
    public double lastHitAge = -1;
    public UUID lastVictim;
    private long confiscationUntil;
    /**
     * Counts consecutive server ticks spent below the 20% health cap; reset whenever health is at
     * or above it.
     */
    private int lowHealthRecoveryTicks;
    public KyknosFighter(EntityType<? extends KyknosFighter> type, Level world) {
        super(type, world);
        m_274367_(1.0F);
        m_21573_().m_7008_(true);
        m_21530_();
        m_21553_(false);
        m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        // Sets a per-slot value of 0F for every equipment slot after clearing the main hand.
        for (EquipmentSlot slot : EquipmentSlot.values()) m_21409_(slot, 0F);
        // Set last, so health writes made while constructing bypass the guard checks in m_21153_.
        protectionReady = true;
        // Also re-run on tick 1 and every 20 ticks by m_8119_.
        CallOfTheTide.maintain(this);
    }

    /**
     * Health, knockback, armor and toughness come from DivineConfig; f_22281_ is the base that
     * strikeVictim multiplies and that old saves reset to 10.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, DivineConfig.HEALTH)
                .m_22268_(Attributes.f_22281_, 10.0)
                .m_22268_(Attributes.f_22279_, 0.34)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22278_, DivineConfig.KNOCKBACK)
                .m_22268_(Attributes.f_22284_, DivineConfig.ARMOR)
                .m_22268_(Attributes.f_22285_, DivineConfig.TOUGHNESS);
    }

    /**
     * FloatGoal at priority 0 is the only registered goal; all other behaviour runs in the
     * overridden AI step.
     */
    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults are an empty tag and false; poseState supplies its own defaults for keys the
        // empty tag lacks.
        f_19804_.m_135372_(STATE, new CompoundTag());
        f_19804_.m_135372_(TRACE, false);
    }

    public boolean trace() { return f_19804_.m_135370_(TRACE); }
    public void trace(boolean value) { f_19804_.m_135381_(TRACE, value); }

    public WeaponProfile weaponProfile() {
        // An empty main hand always uses the SIGNATURE profile; anything else is resolved from the
        // held stack.
        return m_21205_().m_41619_() ? WeaponProfile.SIGNATURE : WeaponProfile.resolve(m_21205_());
    }

    // Client-side pose reconstruction from the synced state tag.
    public CombatPose.State poseState() {
        CompoundTag s = f_19804_.m_135370_(STATE);
        // Clamps the synced ordinal into the catalogue range, so an out-of-range id such as 99
        // maps to the last action instead of throwing.
        int id = Mth.m_14045_(s.m_128451_("action"), 0, ActionCatalog.Action.values().length - 1);
        List<BossActionController.Snapshot> previous = new ArrayList<>();
        // Type 10 selects compound entries, the same shape publish writes for each snapshot.
        ListTag list = s.m_128437_("previous", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag v = list.m_128728_(i);
            previous.add(new BossActionController.Snapshot(ActionCatalog.Action.values()[Mth.m_14045_(v.m_128451_("action"), 0, ActionCatalog.Action.values().length - 1)], v.m_128459_("age"), v.m_128451_("side"), v.m_128457_("weight")));
        }
        // speed and side default to 1 when absent, and the tide pose falls back to the mobility
        // and mobilityStart keys that publish always writes.
        return new CombatPose.State(ActionCatalog.Action.values()[id], s.m_128454_("start"), s.m_128451_("serial"), s.m_128454_("epoch"), s.m_128457_("walkFrom"), s.m_128457_("walkTo"), s.m_128454_("walkStart"), s.m_128457_("heading"), s.m_128441_("speed") ? s.m_128457_("speed") : 1F, s.m_128441_("side") ? s.m_128451_("side") : 1, List.copyOf(previous), s.m_128454_("transitionStart"), s.m_128441_("tidePose") ? s.m_128451_("tidePose") : s.m_128451_("mobility"), s.m_128441_("tidePoseStart") ? s.m_128454_("tidePoseStart") : s.m_128454_("mobilityStart"), s.m_128457_("tideVy"), s.m_128457_("tideForward"), s.m_128457_("tideSide"), s.m_128471_("tideGround"), s.m_128457_("swordHeight"), s.m_128451_("rage"), s.m_128454_("rageStart"), s.m_128451_("rageDuration"), s.m_128451_("rageSerial"), s.m_128451_("royalPhase"), s.m_128454_("royalStart"), s.m_128471_("stage20"), s.m_128454_("stage20Start"));
    }

    public Vec3 tideVisualAnchor() {
        CompoundTag s = f_19804_.m_135370_(STATE);
        // The anchor is used only when some writer put tideAnchorX into the tag; otherwise the
        // current position stands in.
        return s.m_128441_("tideAnchorX")
                ? new Vec3(s.m_128459_("tideAnchorX"), s.m_128459_("tideAnchorY"), s.m_128459_("tideAnchorZ"))
                : m_20182_();
    }
    /**
     * Server-side helpers call this so a mobility phase change reaches the client straight away.
     */
    public void mobilityChanged() { if (!m_9236_().f_46443_) publish(); }
    public Vec3 rageCenter() {
        CompoundTag s = f_19804_.m_135370_(STATE);
        return new Vec3(s.m_128459_("rageX"), s.m_128459_("rageY"), s.m_128459_("rageZ"));
    }
    public long confiscationUntil() { return m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("membraneUntil") : confiscationUntil; }
    /**
     * Shows the membrane for 12 ticks from now; on the client confiscationUntil() reads the
     * published membraneUntil.
     */
    public void confiscationVisual() { confiscationUntil = m_9236_().m_46467_() + 12L; publish(); }
    public boolean secondPhase() { return m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128471_("secondPhase") : stages.halfSeen(); }
    public boolean rageProtected() {
        // Null checks let this run from publish or from hooks before every helper field exists;
        // the server is protected while the half-health stage is pending or rage forces it.
        return stages != null && rage != null && (m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128471_("rageProtected") : stages.halfPending() || rage.forcedProtected());
    }


    /**
     * Builds a new tag on every call and replaces STATE whole. Helper keys go in first, so any
     * core key below with the same name wins, and an active slash then overrides the action fields
     * last.
     */
    private void publish() {
        CompoundTag s = new CompoundTag();
        s.m_128356_("membraneUntil", confiscationUntil);
        s.m_128379_("rageProtected", rageProtected());
        royal.visual(s); stages.visual(s); rage.write(s); tideMotion.write(s);
        s.m_128405_("mobility", mobility.phase().ordinal());
        s.m_128356_("mobilityStart", mobility.started());
        s.m_128405_("action", actions.action().ordinal());
        s.m_128356_("start", actions.started());
        s.m_128405_("serial", actions.serial());
        s.m_128359_("strong", strongPhase());
        s.m_128356_("epoch", epoch);
        s.m_128350_("walkFrom", walkFrom);
        s.m_128350_("walkTo", walkTo);
        s.m_128356_("walkStart", walkStart);
        s.m_128350_("heading", m_146908_());
        s.m_128350_("speed", actions.speed());
        s.m_128405_("side", actions.side());
        s.m_128356_("transitionStart", actions.transitionStart());
        ListTag list = new ListTag();
        for (BossActionController.Snapshot v : actions.previous()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("action", v.action().ordinal());
            t.m_128347_("age", v.age());
            t.m_128405_("side", v.side());
            t.m_128350_("weight", v.weight());
            list.add(t);
        }
        s.m_128365_("previous", list);
        s.m_128350_("swordHeight", swordHeight);
        // An active slash is shown as a thrust pose.
        if (slash.active()) {
            s.m_128405_("action", ActionCatalog.Action.THRUST.ordinal());
            s.m_128356_("start", slash.started());
            // Action age advances by speed per tick, so speed = activeStart / 6 reaches the
            // thrust's active start six ticks after the slash began; an activeStart of 9 gives
            // speed 1.5.
            s.m_128350_("speed", ActionCatalog.THRUST.activeStart() / 6F);
            // Serial -1 and an empty previous list keep the slash pose from blending with earlier
            // action snapshots.
            s.m_128405_("serial", -1);
            s.m_128365_("previous", new ListTag());
        }
        f_19804_.m_135381_(STATE, s);
    }

    /**
     * Publishes only when the walk target flips; walkFrom first becomes the blend value reached so
     * far, so a reversal continues smoothly from there.
     */
    private void walking(boolean moving, long now) {
        float target = moving ? 1F : 0F;
        if (target == walkTo) return;
        // Example: blending 0 to 1 that started 2 ticks ago takes smooth(0.5) of the way before
        // the new target is set.
        walkFrom += (walkTo - walkFrom) * ActionCatalog.smooth((now - walkStart) / 4D);
        walkTo = target;
        walkStart = now;
        publish();
    }

    public float angleTo(LivingEntity e) {
        // The 90-degree shift turns atan2's angle into yaw with 0 facing +z: a target straight
        // along +z gives 0, one along +x gives -90.
        return (float) Math.toDegrees(Math.atan2(e.m_20189_() - m_20189_(), e.m_20185_() - m_20185_())) - 90F;
    }

    private void face(LivingEntity e, float degrees) {
        float yaw = Mth.m_14148_(m_146908_(), angleTo(e), degrees);
        m_146922_(yaw); f_20883_ = yaw; f_20885_ = yaw;
    }

    public boolean request(ActionCatalog.Action action) {
        // Refuses while any protection or the low-health stage is pending, on the client, when
        // dead, during mobility, slash or rage, or when the weapon profile lacks the action.
        if (presentationProtected() || stages.lowPending() || m_9236_().f_46443_ || !m_6084_() || mobility.active() || slash.active() || rage.active() || !weaponProfile().supports(action)) return false;
        long now = m_9236_().m_46467_();
        int side = 1;
        // Dodge against the target's sideways motion, flipping if that side is blocked.
        if (action == ActionCatalog.Action.DODGE && m_5448_() != null) {
            LivingEntity target = m_5448_();
            Vec3 right = new Vec3(1, 0, 0).m_82524_((float) -Math.toRadians(m_146908_()));
            double movement = target.m_20184_().m_82526_(right);
            // Dodges away from the target's sideways motion: along right at 0.05 gives side -1,
            // while anything under 0.010 picks a side at random.
            side = Math.abs(movement) > .010D ? movement > 0 ? -1 : 1 : m_217043_().m_188499_() ? 1 : -1;
            Vec3 delta = right.m_82490_(side * 1.08D);
            // If the box shifted 1.08 blocks to that side is not free, the other side is used
            // without checking it.
            if (!m_9236_().m_45756_(this, m_20191_().m_82383_(delta))) side = -side;
        }
        // When the controller refuses, nothing else changes and no state is published.
        if (!actions.start(action, now, weaponProfile().speed(), side)) return false;
        if (actions.isStrongAttack()) { strongLocks++; m_5496_(SoundEvents.f_12009_, .85F, .7F); }
        mobility.attacked(now);
        heading = m_146908_(); m_21573_().m_26573_(); missEmitted = false;
        uses.merge(action, 1, Integer::sum);
        if (action == ActionCatalog.Action.THRUST) thrusts++;
        if (action == ActionCatalog.Action.SWEEP) sweeps++;
        if (action == ActionCatalog.Action.GUARD) guards++;
        // A pending counter is spent only by an action the catalogue marks as an attack.
        if (actions.counterPending() && ActionCatalog.get(action).attack()) { counters++; actions.consumeCounter(); }
        publish();
        m_5496_(SoundEvents.f_12010_, .65F, action == ActionCatalog.Action.HEAVY ? .60F : 1.15F);
        // Diagnostic output only when the kyknos.combat.qa system property is set.
        if (Boolean.getBoolean("kyknos.combat.qa")) System.out.println("COMBAT_ACTION entity=" + m_19879_() + " serial=" + actions.serial() + " action=" + action + " tick=" + now);
        return true;
    }

    /**
     * Switching modes always resets mobility and stops the navigator, even when the value does not
     * change.
     */
    public void manual(boolean manual) { this.manual = manual; mobility.reset("manual_mode"); m_21573_().m_26573_(); }
    public boolean manual() { return manual; }
    /**
     * The rig is built on first use and then reused for every blade sample.
     */
    public CombatPose serverRig() { if (rig == null) rig = new CombatPose(CombatAssets.get()); return rig; }

    @Override
    protected void m_8024_() {
        // Intro and stage protection stop the navigator and skip the whole step, including the
        // superclass call.
        if (openingProtected() || phaseProtected()) { m_21573_().m_26573_(); return; }
        long now = m_9236_().m_46467_();
        // Health-triggered rage runs before anything else, even memory pruning and target checks.
        if (rage.source() == TidalRage.Source.HEALTH50 && rage.active()) { rage.tick(m_5448_(), now, manual); walking(false, now); return; }
        if (stages.lowPending()) { m_21573_().m_26573_(); return; }
        super.m_8024_();
        // Keeps memory entries only for ids that still resolve to a living entity that is alive
        // and passes the same exclusions used for targets.
        actions.memory.prune(id -> ((ServerLevel) m_9236_()).m_8791_(id) instanceof LivingEntity l && l.m_6084_() && !l.m_5833_() && !(l instanceof Player p && p.m_7500_()));
        // First step after spawning or loading: stamps the epoch and snapshots the weapon for the
        // change check below.
        if (epoch == 0L) { epoch = now; previousWeapon = m_21205_().m_41777_(); publish(); }
        // A weapon change cancels any busy action so no half-played action runs with the new
        // profile.
        if (!ItemStack.m_150942_(previousWeapon, m_21205_())) { previousWeapon = m_21205_().m_41777_(); if (actions.busy()) actions.cancel(now); weaponProfile(); publish(); }
        if (actions.tick(now)) publish();
        if (now > counterUntil) actions.consumeCounter();
        if (!m_6084_()) return;

        if (!manual) BossCore.target(this);
        LivingEntity target = m_5448_();
        // Drops a target that is in another level, dead or excluded, so everything below sees null
        // instead.
        if (target != null && (target.m_9236_() != m_9236_() || !target.m_6084_() || target.m_5833_() || target instanceof Player p && p.m_7500_())) { m_6710_(null); target = null; }
        aim.observe(target, now);
        // Order matters: an active rage runs first, then an active slash, then rage may start; any
        // of them returning true ends the step with walking off.
        if (rage.active() && rage.tick(target, now, manual)) { walking(false, now); return; }
        if (slash.active() && slash.tickAI(target, now, manual)) { walking(false, now); return; }
        if (rage.tick(target, now, manual)) { walking(false, now); return; }

        // Box centre minus half height is the target's feet, so this is the feet-height difference
        // clamped to ±1.5: a target standing 1 block higher gives 1.0, and 3 blocks higher gives
        // 1.5.
        float wanted = target == null ? 0F : (float) Mth.m_14008_(target.m_20191_().m_82399_().f_82480_ - m_20186_() - target.m_20206_() * .5D, -1.5D, 1.5D);
        ActionCatalog.Definition currentDef = ActionCatalog.get(actions.action());
        // The sword height only eases outside active frames, so it stays fixed during a swing.
        if (currentDef == null || !currentDef.active(actions.elapsed(now))) {
            float h = Mth.m_14121_(swordHeight, wanted, .15F);
            if (h != swordHeight) { swordHeight = h; publish(); }
        }
        // A second slash check here lets a slash start after rage has declined.
        if (slash.tickAI(target, now, manual)) { walking(false, now); return; }
        if (mobility.tick(target, now, manual)) { walking(false, now); return; }
        if (target != null && m_20270_(target) < 3F && target.f_20911_) pressureUntil = now + 20L;
        ActionCatalog.Definition def = ActionCatalog.get(actions.action());
        if (def != null) {
            double age = actions.elapsed(now);
            if (!manual && target != null) aim.track(this, target, def, age);
            heading = m_146908_();
            float movement = def.moveAt(age);
            // Chases only when the action's move curve is positive and the target is beyond
            // engagement distance; otherwise the navigator is stopped.
            if (!manual && target != null && movement > 0 && meleeDistance(target) > engagementDistance())
                mobility.chase(target, movement, now);
            else m_21573_().m_26573_();
            // During active attack frames horizontal velocity is cut to a quarter while vertical
            // velocity is kept.
            if (def.active(age) && def.attack())
                m_20256_(m_20184_().m_82542_(.25D, 1D, .25D));
            // Takes the advance covered during this tick's slice of age. A strong attack adds 10%,
            // and the advance is capped so the mob stops 1.80 blocks short: with an advance of 0.5
            // and a target 2.0 away it moves 0.2, at 1.5 away it does not move.
            double advance = def.advanceAt(age) - def.advanceAt(age - actions.speed());
            if (actions.isStrongAttack()) advance *= 1.10D;
            if (target != null) advance = Math.min(advance, Math.max(0D, meleeDistance(target) - 1.80D));
            if (advance > 0) step(0, advance);
            if (actions.action() == ActionCatalog.Action.DODGE) {
                m_21573_().m_26573_();
                m_20256_(m_20184_().m_82542_(.20D, 1D, .20D));
                // Age 3 to 9 spans six units, and age grows by speed each tick, so the per-tick
                // steps add up to about 1.08 blocks, the distance request checked for space.
                if (age >= 3 && age < 9) step(actions.side() * 1.08D / 6D * actions.speed(), 0);
            }
            walking(!m_21573_().m_26571_(), now);
            // While an action runs, a new decision is sought only for non-strong actions, and for
            // attacks only while no player miss is recorded or a player contact exists;
            // actions.start decides whether it may replace the current one.
            if (!manual && target != null && Math.abs(target.m_20186_() - m_20186_()) < 1.6D
                    && !actions.isStrongAttack()
                    && (!def.attack() || actions.playerMisses() < 1 || actions.playerContacts() != 0)) {
                if (target != null && now >= nextDecision) { nextDecision = now + 2; ActionCatalog.Action chosen = CombatDecision.choose(this, target, now); if (ActionCatalog.get(chosen) != null) request(chosen); }
            }
            return;
        }
        if (manual) { m_21573_().m_26573_(); walking(false, now); return; }
        // Without a target the mob patrols, and the locomotion action is republished only when it
        // changes.
        if (target == null) { boolean patrol = mobility.patrol(now); walking(patrol, now); ActionCatalog.Action previous = actions.action(); actions.locomotion(patrol); if (previous != actions.action()) publish(); return; }
        aim.track(this, target, null, 0D);
        double dist = meleeDistance(target), desired = engagementDistance();
        // Signature profile: a gap of 3 chases, 1.8 holds and 1.2 backs off 0.8 blocks. Fallback
        // profile: 1.2 already chases, so only gaps of 1.10 or less back off.
        if (dist > desired || Math.abs(target.m_20186_() - m_20186_()) >= 1.6D) mobility.chase(target, 1.42D, now);
        else if (dist < 1.5D) { Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(.8D); m_21573_().m_26519_(m_20185_() + away.f_82479_, m_20186_(), m_20189_() + away.f_82481_, .8D); }
        else m_21573_().m_26573_();
        boolean moving = !m_21573_().m_26571_(); walking(moving, now); ActionCatalog.Action old = actions.action(); actions.locomotion(moving); if (old != actions.action()) publish();
        if (Math.abs(target.m_20186_() - m_20186_()) < 1.6D && now >= nextDecision) { nextDecision = now + 2; ActionCatalog.Action chosen = CombatDecision.choose(this, target, now); if (ActionCatalog.get(chosen) != null) request(chosen); }
    }

    // Moves relative to the facing, stopping short of other living entities in the way.
    private void step(double sideways, double forward) {
        // The offset is in facing space, so forward follows the current yaw.
        Vec3 v = new Vec3(sideways, 0, forward).m_82524_((float) -Math.toRadians(m_146908_()));
        double fraction = 1;
        for (LivingEntity other : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82369_(v).m_82400_(.05D),
                e -> e != this && e.m_6084_() && !e.m_5833_())) {
            // Grows each blocker by half this mob's width plus 0.025, so the blocker box can be
            // tested against this mob's centre line.
            AABB box = other.m_20191_().m_82377_(m_20205_() * .5D + .025D, 0, m_20205_() * .5D + .025D);
            Vec3 start = m_20182_().m_82520_(0, Math.min(m_20206_() * .5D, other.m_20206_() * .5D), 0);
            // When already overlapping, the step is blocked only if it would move closer to the
            // blocker's centre; stepping out is allowed.
            if (box.m_82390_(start)) { if (start.m_82549_(v).m_82557_(box.m_82399_()) < start.m_82557_(box.m_82399_())) fraction = 0D; continue; }
            Optional<Vec3> hit = box.m_82371_(start, start.m_82549_(v));
            // Stops 1% short of the first contact: a 0.5-block step that hits at 0.3 moves a
            // fraction of 0.59.
            if (hit.isPresent() && v.m_82556_() > 0D) fraction = Math.min(fraction, Math.max(0D, start.m_82554_(hit.get()) / v.m_82553_() - .01D));
        }
        m_6478_(MoverType.SELF, v.m_82490_(fraction));
    }

    /**
     * Below 20% of max health, every 20 consecutive ticks restores 2 health, never past the cap:
     * with max 400 the cap is 80, and 50 becomes 52.
     */
    public void recoverLowHealth() {
        if (m_9236_().f_46443_ || !m_6084_() || lawfulDeath
                || m_213877_() || f_20919_ > 0) return;
        float cap = m_21233_() * .20F;
        if (GuardLife.health(this) >= cap) {
            lowHealthRecoveryTicks = 0;
            return;
        }
        if (++lowHealthRecoveryTicks >= 20) {
            lowHealthRecoveryTicks = 0;
            SharedGuard.recover(this, Math.min(cap, GuardLife.health(this) + 2F));
        }
    }

    @Override
    public void m_8119_() {
        // Intro and stages tick before the superclass tick; previousHeading is captured first so
        // turn limiting and blade yaw use the start-of-tick yaw.
        if (!m_9236_().f_46443_) { royal.tick(); stages.tick(); }
        previousHeading = m_146908_();
        if (!m_9236_().f_46443_) tide.updateAttributes();
        super.m_8119_();
        if (!m_9236_().f_46443_) recoverLowHealth();
        if (!m_9236_().f_46443_) slash.tickProjectiles();
        if (!m_9236_().f_46443_ && tideMotion.update(this)) publish();
        if (!m_9236_().f_46443_) { tide.tick(); if (f_19797_ == 1 || f_19797_ % 20 == 0) CallOfTheTide.maintain(this); }
        if (m_6084_()) HurtRegions.update(this);
        // Every 20 ticks strips harmful effects, iterating a copy so removals do not alter the
        // collection being walked.
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0)
            for (MobEffectInstance effect : new ArrayList<>(m_21220_()))
                if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                    m_21195_(effect.m_19544_());
        // Protections pin the mob in place and skip turning and damage for this tick.
        if (openingProtected()) { royal.pin(); return; }
        if (phaseProtected()) { stages.pin(); return; }
        if (stages.lowPending()) return;
        if (m_9236_().f_46443_ || !m_6084_()) return;
        ActionCatalog.Definition def = ActionCatalog.get(actions.action());
        if (def != null) {
            // Turns from the start-of-tick yaw toward the action's locked heading by at most the
            // rate CombatAim gives for this age.
            float limit = CombatAim.turnRate(this, def, actions.elapsed(m_9236_().m_46467_()));
            m_146922_(Mth.m_14148_(previousHeading, heading, limit));
        }
        f_20883_ = m_146908_(); f_20885_ = m_146908_();
        if (def == null || !def.attack()) return;
        double age = actions.elapsed(m_9236_().m_46467_());
        // Sweep each hit window over the part of it covered since the last tick.
        if (weaponProfile().supports(actions.action())) for (int i=0;i<def.windows().length;i++) { ActionCatalog.HitWindow w=def.windows()[i]; double from=Math.max(w.start(), age-actions.speed()); double to=Math.min(w.end()-1e-6D, age); if (to >= from) sweepDamage(def, from, to, i, w.multiplier()); }
        // Once per action after the active frames end, a miss is counted and sounded if no hit
        // succeeded; a whoosh always plays.
        if (age >= def.activeEnd() && !missEmitted) { missEmitted = true; if (actions.successfulHits() == 0) { misses++; m_5496_(SoundEvents.f_12315_, .7F, .8F); } m_5496_(SoundEvents.f_12010_, .30F, .70F); }
    }

    // Samples the blade along the swing and strikes each entity it touches once per window.
    private void sweepDamage(ActionCatalog.Definition def, double from, double to, int strike, float multiplier) {
        // Candidates lie within 4.5 blocks, exclude self, dead, excluded and creative entities,
        // and drop anyone this window index has already claimed.
        actions.memory.scanned();
        WeaponProfile profile = weaponProfile(); Vec3 old = new Vec3(f_19854_, f_19855_, f_19856_), current = m_20182_(); double age=actions.elapsed(m_9236_().m_46467_()); List<LivingEntity> candidates=m_9236_().m_6443_(LivingEntity.class,m_20191_().m_82400_(4.5D),v->v!=this&&v.m_6084_()&&!v.m_5833_()&&!m_7307_(v)&&!(v instanceof Player p&&p.m_7500_())); candidates.removeIf(v->actions.alreadyClaimed(strike, v.m_20148_()));
        // Takes 129 samples from from to to. Each one is mapped back to a game tick and an in-tick
        // fraction, blending position and yaw: at age 5 and speed 1.5, sample 4 gives fraction 1 -
        // 1/1.5 ≈ 0.33.
        if (candidates.isEmpty()) return; CombatPose.State pose = poseState(); for (int step=0; step<=128; step++) { double sample = from + (to - from) * step / 128D; double tick = actions.started() + sample / actions.speed(); float fraction = (float) Math.max(0D, Math.min(1D, 1D - (age - sample) / actions.speed())); Vec3 origin = old.m_165921_(current, fraction); float yaw = Mth.m_14189_(fraction, previousHeading, m_146908_()); WeaponSocket.Blade blade = WeaponSocket.worldBlade(serverRig().world(pose, tick), origin, yaw, profile); BlockHitResult obstruction=m_9236_().m_45547_(new ClipContext(blade.heel(),blade.tip(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this));
            // A blade blocked by terrain is cut off at the first block hit, so it cannot reach
            // through walls.
            if(obstruction.m_6662_() != HitResult.Type.MISS) blade=new WeaponSocket.Blade(blade.heel(),obstruction.m_82450_());
            for (LivingEntity victim : candidates) if (m_142582_(victim))
                if (BladeCollision.intersects(blade, victim.m_20191_(), profile.radius()) && actions.claimVictim(strike, victim.m_20148_())) {
                    if(victim instanceof Player p&&!p.m_7500_()&&!p.m_5833_()) { actions.playerContact(p.m_20148_()); validPlayerContacts++; }
                    // Records whether the player was using a shield before the strike; a heavy
                    // action then calls m_36384_(true) on that player whether or not the strike
                    // was accepted.
                    boolean shield=victim instanceof Player p&&p.m_21254_();
                    // Contact point is where the blade segment enters the victim box, or its
                    // centre if the segment starts inside.
                    tideHitPoint = victim.m_20191_().m_82371_(blade.heel(), blade.tip()).orElse(victim.m_20191_().m_82399_());
                    boolean struck;
                    // finally clears the hit point and reports the contact to rage even if the
                    // strike throws.
                    try { struck = strikeVictim(victim, def, multiplier, profile); }
                    finally { tideHitPoint = null; rage.contact(victim); }
                    // Counts as a hit only when the damage call accepted it; heavy actions push
                    // harder (0.45 instead of 0.22) and sound lower.
                    if(struck) { hits++; actions.hit(); lastVictim = victim.m_20148_(); lastHitAge = sample; victim.m_147240_(def.action()==ActionCatalog.Action.HEAVY?.45D:.22D, m_20185_()-victim.m_20185_(), m_20189_()-victim.m_20189_()); m_5496_(SoundEvents.f_12316_, .80F, def.action()==ActionCatalog.Action.HEAVY?.65F:1.05F); if (Boolean.getBoolean("kyknos.combat.qa")) System.out.println("COMBAT_HIT entity=" + m_19879_() + " serial=" + actions.serial() + " action=" + actions.action() + " strike=" + strike + " age=" + sample + " victim=" + victim.m_19879_()); }
                    if(shield&&def.action()==ActionCatalog.Action.HEAVY) ((Player)victim).m_36384_(true); }
        }
    }

    public boolean strikeVictim(LivingEntity victim, ActionCatalog.Definition def, float multiplier, WeaponProfile profile) {
        tide.updateAttributes();
        // Only the first victim of a new action serial triggers a new roll.
        if (trueRollSerial != actions.serial()) { trueRollSerial = actions.serial(); trueRoll = tide.roll(); }
        // Damage scales the f_22281_ value by def.damage()/7, the window multiplier and the
        // profile factor before difficulty: 10 × 14/7 × 1.5 × 1 gives 30.
        float physical = CombatDamage.scale(m_9236_().m_46791_(), (float)m_21133_(Attributes.f_22281_) * (def.damage() / 7F) * multiplier * profile.damageFactor());
        boolean piercing = actions.memory.piercing(victim.m_20148_());
        return settleOutgoing(victim, physical, piercing, trueRoll, actions.isStrongAttack(), true);
    }

    public boolean slashVictim(LivingEntity victim, Vec3 point) {
        tideHitPoint = point;
        // A slash always deals a flat 10 before difficulty scaling, is never true or strong, and,
        // not being melee, always carries the max-health bonus.
        try { return settleOutgoing(victim, CombatDamage.scale(m_9236_().m_46791_(), 10F), actions.memory.piercing(victim.m_20148_()), false, false, false); }
        finally { tideHitPoint = null; }
    }

    // Melee adds a max-health bonus only on the first damaging hit per victim per action.
    private boolean settleOutgoing(LivingEntity victim, float physical, boolean piercing, boolean trueStrike, boolean strong, boolean melee) {
        if (melee && bonusSerial != actions.serial()) { bonusSerial = actions.serial(); bonusVictims.clear(); }
        // The bonus is 1% of this mob's max health (4 at 400); melee withholds it only from
        // victims that already lost health during this action.
        float bonus = melee && bonusVictims.contains(victim.m_20148_()) ? 0F : m_21233_() * .01F;
        AfterimageDamageSource source = new AfterimageDamageSource(this, victim, physical, piercing, trueStrike, strong, bonus);
        float before = GuardLife.health(victim), max = victim.m_21233_();
        // Loss is measured from guarded health before and after, since acceptance and actual loss
        // can differ.
        boolean accepted = victim.m_6469_(source, physical);
        float loss = Math.max(0F, before - GuardLife.health(victim));
        if (loss > 0F) { if (melee) bonusVictims.add(victim.m_20148_()); TideSignals.hit(this, victim); }
        if (victim.m_6084_()) {
            // Memory records melee hits that were accepted or caused loss, and piercing hits only
            // when they caused loss; a victim that died is forgotten instead.
            if ((melee && (accepted || loss > 0F)) || (piercing && loss > 0F)) actions.memory.damage(victim.m_20148_(), loss, max, piercing && loss > 0F);
            if (victim instanceof Player player && loss > 0F) TideErosion.apply(player);
        } else actions.memory.forget(victim.m_20148_());
        if (Boolean.getBoolean("kyknos.afterimage.qa")) System.out.println("AFTERIMAGE_DAMAGE melee=" + melee + " serial=" + actions.serial() + " target=" + victim.m_20148_() + " input=" + physical + " strong=" + strong + " piercing=" + piercing + " true=" + trueStrike + " loss=" + loss + " accepted=" + accepted);
        // Returns acceptance, not loss, so callers count hits by what the damage call reported.
        return accepted;
    }

    @Override
    public void m_6710_(LivingEntity next) {
        // New targets are refused while protected; clearing the target is still allowed.
        if (next != null && presentationProtected()) return;
        LivingEntity old = m_5448_();

        // Runs only on the server and only when the target's UUID really changes. Rage resets
        // unless it is forced protected, the slash and any busy action are cancelled, and memory
        // switches target.
        if (actions != null && !m_9236_().f_46443_
                && !Objects.equals(old == null ? null : old.m_20148_(), next == null ? null : next.m_20148_())) {
            if (rage != null && !rage.forcedProtected()) rage.reset();
            if (mobility != null) mobility.targetChanged();
            if (slash != null) slash.cancel();
            if (actions.busy()) { actions.cancel(m_9236_().m_46467_()); publish(); }
            actions.memory.target(next != null ? next.m_20148_() : null);
        }

        super.m_6710_(next);
        // Rage is told of the new target only after the superclass has stored it.
        if (rage != null && !m_9236_().f_46443_
                && !Objects.equals(old == null ? null : old.m_20148_(), next == null ? null : next.m_20148_())) rage.targetChanged(next);
    }

    @Override
    public void m_7822_(byte event) {
        // Events 70 to 74 are kept for tide visuals and never reach the superclass; 74 is the one
        // restoreOceanHealth broadcasts.
        if (event >= 70 && event <= 74) { tideVisualEvent = event; tideVisualTime = m_9236_().m_46467_(); return; }
        super.m_7822_(event);
    }
    public int royalBranch() {
        // The client clamps the synced branch to 0..2.
        return m_9236_().f_46443_ ? Mth.m_14045_(f_19804_.m_135370_(STATE).m_128451_("royalBranch"), 0, 2) : royal.branch();
    }

    public boolean phaseProtected() {
        return stages != null && (m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128471_("stage20") : stages.active());
    }

    public boolean presentationProtected() {
        return openingProtected() || phaseProtected() || rageProtected();
    }
    public boolean openingProtected() {
        // On the client only royal phases 1 to 6 count as protected.
        return royal != null && (m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128451_("royalPhase") > 0 && f_19804_.m_135370_(STATE).m_128451_("royalPhase") < 7 : royal.protectedNow());
    }

    @Override public boolean m_6673_(DamageSource source) {
        // Any source is treated as blocked while a presentation protection holds; the hooks below
        // likewise ignore knockback, pushes and movement input.
        return presentationProtected() || super.m_6673_(source);
    }
    @Override public void m_147240_(double strength, double x, double z) { if (!presentationProtected()) super.m_147240_(strength, x, z); }
    @Override public void m_5997_(double x, double y, double z) { if (!presentationProtected()) super.m_5997_(x, y, z); }
    @Override public void m_7334_(Entity other) { if (!presentationProtected()) super.m_7334_(other); }
    @Override public boolean m_6094_() { return !presentationProtected() && super.m_6094_(); }
    @Override public boolean m_6063_() { return !presentationProtected() && super.m_6063_(); }
    @Override public void m_7023_(Vec3 input) { if (!presentationProtected()) super.m_7023_(input); }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Returns false for sources of type DamageTypes.f_268671_ and defers every other source to
        // the superclass.
        return !source.m_276093_(DamageTypes.f_268671_) && super.m_142535_(distance, multiplier, source);
    }

    public boolean m_5825_() { return false; }
    @Override
    public void m_20254_(int seconds) {
        // Ignores the requested seconds and calls m_20095_ instead.
        m_20095_();
    }
    @Override
    public void m_7311_(int ticks) {
        // Forwards at most zero, whatever positive value is requested.
        super.m_7311_(Math.min(0, ticks));
    }

    /**
     * Heals by amount up to max health through SharedGuard and broadcasts event 74; skipped on the
     * client, when dead, during a lawful death, or once removed or dying.
     */
    public void restoreOceanHealth(float amount) {
        if (!m_9236_().f_46443_ && m_6084_() && !lawfulDeath
                && !m_213877_() && f_20919_ == 0) {
            SharedGuard.recover(this, Math.min(m_21233_(), GuardLife.health(this) + amount));
            m_9236_().m_7605_(this, (byte) 74);
        }
    }

    /**
     * Order matters: protection and environment immunity reject first, then BossCore is told of
     * the attack, and defense.begin may veto by returning null.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (presentationProtected()) return false;
        if(m_9236_().f_46443_||!m_6084_()||BossEnvironment.immune(this,source)) return false;
        BossCore.attacked(this,source,amount);
        DivineDefense.Hit h=defense.begin(source,amount);
        if(h==null) { contactPoint=null; return false; }
        try {
            Entity attacker=source.m_7639_();
            // Only a living attacker other than this mob extends pressure, and only a legal one
            // gains threat and becomes the target.
            if(attacker instanceof LivingEntity living&&living!=this) { pressureUntil=m_9236_().m_46467_()+45L; if(BossCore.legal(this,living)) { BossCore.of(this).threat(living,0D,"attack"); m_6710_(living); } }
            return super.m_6469_(source,amount);
        } finally { defense.end(h); contactPoint=null; }
    }

    public void acceptParry(DamageSource source, float amount) {
        // A parry opens a 30-tick window in which the next attacking action counts as a counter.
        blocks++; actions.parried(); counterUntil = m_9236_().m_46467_() + 30L;
        m_5496_(SoundEvents.f_12346_, .90F, 1.2F);
    }

    @Override protected float m_21161_(DamageSource source, float amount) {
        // A verified ex source under ex defense returns the amount unchanged, skipping the
        // superclass adjustment; m_6515_ below does the same.
        return defense.ex() && BossDamagePolicy.verifiedEx(source) ? amount : super.m_21161_(source, amount);
    }

    @Override protected float m_6515_(DamageSource source, float amount) {
        return defense.ex() && BossDamagePolicy.verifiedEx(source) ? amount : super.m_6515_(source, amount);
    }

    @Override public boolean m_7301_(MobEffectInstance effect) {
        // Harmful effects are always refused; others still go through the superclass check.
        return effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL && super.m_7301_(effect);
    }

    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return regions; }
    @Override public void m_20234_(int id) {
        super.m_20234_(id);
        // Parts take consecutive ids after the entity's own: id 100 gives parts 101, 102 and so
        // on.
        if (regions != null) for (int i = 0; i < regions.length; i++) regions[i].m_20234_(id + i + 1);
    }


    public boolean guardProtectionReady() { return protectionReady; }

    public boolean guardAdministrative() { return administrative; }
    /**
     * Only an admin-approved call may kill: health goes straight to the superclass, lawfulDeath is
     * set, then death runs while administrative is raised.
     */
    public void guardAdministratorKill() {
        if (!SharedGuard.admin(this)) return;
        boolean old = administrative; administrative = true;
        try { super.m_21153_(0F); lawfulDeath = true; m_6667_(m_269291_().m_287172_()); }
        finally { administrative = old; }
    }
    /**
     * Ignored unless an administrative path is running.
     */
    @Override public void m_6074_() {
        if (administrative) super.m_6074_();
    }

    // Applies the pending hit through the guard boundary instead of a direct health write.
    public final void commitIncomingHealth(float requestedHealth) {
        if (presentationProtected()) return;
        DivineDefense.Hit hit=defense.current();
        if(hit!=null&&!hit.committed) {
            // defense.settle turns the requested drop into an allowed amount: with health 300 and
            // 280 requested, 20 is offered, and nothing happens if 0 or less comes back.
            float before=GuardLife.health(this), amount=defense.settle(hit.source,before-requestedHealth);
            // Marking the hit committed first means a second write during the same hit is not
            // applied again.
            hit.committed=true; if(amount<=0F) return;
            m_21231_().m_289194_(hit.source, amount);
            float finalHealth = Math.max(0F, before - amount);
            // The value reaches the superclass setter only through GuardBoundary with this class's
            // token and then SharedGuard.commit.
            GuardBoundary.write(LIFE_WRITE, this, finalHealth, () -> SharedGuard.commit(this, finalHealth, () -> super.m_21153_(finalHealth)));
            // Loss is re-read after the guarded write, since the guard may have changed the
            // result; only a real loss down to zero makes the death lawful.
            hit.healthLost=Math.max(0F,before-GuardLife.health(this));
            if(GuardLife.health(this)<=0F&&hit.healthLost>0F) lawfulDeath=true;
            tide.updateAttributes(); stages.observe();
        }
    }
    @Override
    public void m_21153_(float value) {
        // While protected, lowering health is refused unless administrative; raising it is still
        // allowed.
        if (presentationProtected() && !administrative && value < GuardLife.health(this)) return;
        // After construction, server writes with abnormal values or ones the shared guard blocks
        // are dropped silently.
        if (protectionReady && !m_9236_().f_46443_ && (DivineConfig.abnormal(value, m_21233_()) || SharedGuard.blockHealth(this, value))) return;
        super.m_21153_(value);
        if (protectionReady && !m_9236_().f_46443_ && GuardLife.health(this) <= 0F
                && SharedGuard.state(this).lawfulDeath) lawfulDeath = true;
        if (tide != null && !m_9236_().f_46443_) tide.updateAttributes();
        if (stages != null && protectionReady && !m_9236_().f_46443_) stages.observe();
    }

    @Override public void m_142687_(Entity.RemovalReason reason) {
        // Removal of KILLED or DISCARDED kinds is refused on the server unless the death was
        // lawful or an administrative path is running; other reasons pass straight through.
        if (SharedGuard.blockRemoval(this, reason)) return;
        if (protectionReady && !m_9236_().f_46443_
                && !administrative && !SharedGuard.admin(this)
                && !lawfulDeath && (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED)) return;
        // Helper state is torn down only when removal actually goes ahead.
        if (stages != null) stages.removed();
        if (rage != null) rage.clear();
        if (mobility != null) mobility.reset("removed");
        if (slash != null) slash.clear();
        super.m_142687_(reason);
    }
    public void administrativeRemove() {
        if (!SharedGuard.admin(this)) return;
        boolean old=administrative; administrative=true;
        try { m_146870_(); } finally { administrative=old; }
    }
    // Parries only during the guard's active frames and within 65 degrees of the facing.
    public boolean canParry(DamageSource source) {
        // Only during GUARD's active frames, with a profile that supports guarding.
        if (!m_6084_() || actions.action() != ActionCatalog.Action.GUARD || !ActionCatalog.GUARD.active(actions.elapsed(m_9236_().m_46467_())))
            return false;
        if (!weaponProfile().supports(ActionCatalog.Action.GUARD)) return false;
        // Sources carrying tag DamageTypeTags.f_276146_ can never be parried.
        if (source.m_269533_(DamageTypeTags.f_276146_)) return false;
        Vec3 sourcePosition = source.m_7270_();
        if (sourcePosition == null || source.m_7640_() == null) return false;
        Vec3 d = sourcePosition.m_82546_(m_20182_());
        // An attacker exactly above or below gives no horizontal direction, so it is not parried.
        if (d.m_165925_() < 1.0e-8D) return false;
        Vec3 forward = new Vec3(0, 0, 1).m_82524_((float) -Math.toRadians(m_146908_()));
        // cos 65° is about 0.42; an attacker straight ahead gives 1 and one directly beside gives
        // 0, which fails.
        return forward.m_82526_(new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_()) >= Math.cos(Math.toRadians(65.0D));
    }
    /**
     * Returns the hitbox grown by 2 horizontally and 1 vertically.
     */
    @Override public AABB m_6921_() { return m_20191_().m_82377_(2.0D, 1.0D, 2.0D); }
    @Override protected void m_6153_() {
        ++this.f_20919_;
        // At 46 ticks the server broadcasts event 60 and requests KILLED removal, which still
        // passes the removal guard above.
        if (this.f_20919_ >= 46 && !this.m_9236_().f_46443_ && !m_213877_()) {
            this.m_9236_().m_7605_(this, (byte)60);
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }
    @Override
    public void m_6667_(DamageSource source) {
        // Death is refused on the server unless it is lawful or administrative; when it proceeds,
        // all combat state is cleared and republished before the superclass runs.
        if (SharedGuard.blockDeath(this)) return;
        if (!m_9236_().f_46443_ && !lawfulDeath && !administrative) return;
        if (!m_9236_().f_46443_) {
            stages.removed(); rage.clear(); mobility.reset("death"); slash.clear(); actions.cancel(m_9236_().m_46467_()); actions.memory.clear(); tide.reset(); publish();
        }
        super.m_6667_(source);
        // Growth counts a win only for a non-administrative death that the m_21224_ check
        // confirms.
        if (!m_9236_().f_46443_ && m_21224_() && !administrative)
            ForgeBossGrowth.won(this, source);
    }
    @Override protected boolean m_6125_() { return false; }

    /**
     * Always saves version 6, which the load checks below compare against.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); royal.save(tag); stages.save(tag); mobility.save(tag); slash.save(tag); tag.m_128379_("CombatPrototypeManual", manual); tag.m_128405_("CombatPrototypeVersion", 6); }
    @Override public void m_7378_(CompoundTag tag) {
        if (!SharedGuard.canDeserialize(this)) return;
        // Guard checks are off while the superclass applies the tag, so its health write is not
        // blocked, and the old flag comes back in finally.
        boolean ready=protectionReady; protectionReady=false;
        try {
            // An abnormal stored health is replaced with 400 in a copy of the tag, leaving the
            // caller's tag untouched.
            if(tag.m_128441_("Health")&&DivineConfig.abnormal(tag.m_128457_("Health"),400F)) {
                tag=tag.m_6426_(); tag.m_128350_("Health",400F);
            }
            // Older saves are migrated to the current format.
            if(tag.m_128441_("KyknosAnimation")&&!tag.m_128441_("CombatPrototypeVersion")) {
                tag=tag.m_6426_(); tag.m_128473_("Attributes"); tag.m_128350_("Health", 400F); tag.m_128473_("KyknosAnimation"); tag.m_128405_("CombatPrototypeVersion",6);
            }
            super.m_7378_(tag);
            // Versions below 6 reset the f_22281_ base to 10.
            if (tag.m_128451_("CombatPrototypeVersion") < 6)
                m_21051_(Attributes.f_22281_).m_22100_(10D);
            if (Boolean.getBoolean("kyknos.v05.qa") && m_8077_())
                System.out.println("KYKNOS_LOAD " + m_7755_().getString()
                        + " tagHealth=" + tag.m_128457_("Health")
                        + " version=" + tag.m_128451_("CombatPrototypeVersion")
                        + " hp=" + GuardLife.health(this)
                        + " max=" + m_21233_());
            // Saves older than version 4 holding Items.f_42383_ lose it from the main hand.
            if (tag.m_128451_("CombatPrototypeVersion") < 4
                    && m_21205_().m_150930_(Items.f_42383_))
                m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        } finally { protectionReady=ready; }
        // A loaded mob at zero health counts as lawfully dead, so later death and removal are not
        // blocked.
        lawfulDeath=GuardLife.health(this) <= 0F;
        for (MobEffectInstance effect : new ArrayList<>(m_21220_()))
            if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                m_21195_(effect.m_19544_());
        rage.clear(); mobility.load(tag); slash.load(tag); manual = tag.m_128471_("CombatPrototypeManual");
        // Transient combat state is reset and the epoch zeroed so the next AI step re-initialises;
        // the bonus tracking starts fresh.
        actions.cancel(m_9236_().m_46467_()); actions.memory.clear(); tide.reset(); epoch = 0L; royal.load(tag); stages.load(tag); bonusVictims.clear(); bonusSerial=-1;
    }
}
