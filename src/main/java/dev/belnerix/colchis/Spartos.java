/*
 * A hostile pathfinding mob that fights players inside a field site in one of several roles,
 * driven by a server-side state machine over Action values. Each server tick runs, in order:
 * emergence wait, stun hold, discord gathering, melee windup and impact, bow draw and fire, shield
 * raise, ready and block, and otherwise approach. Damage takes a staged path: m_6469_ filters the
 * source and pushes it on frames, m_21153_ accepts a health loss only while a frame is open, and
 * m_6667_ runs only after such a loss. configure binds the unit to a site. Clients get state
 * through the synced VISUAL tag, which publish writes, and through AIM_YAW.
 */
package dev.belnerix.colchis;

import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.combat.GuardianStealth;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.heracles.HeraclesCopperBurst;
import dev.belnerix.kyknoscombat.ArtifactSources;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.mirror.rite.RiteOutput;
import dev.belnerix.pegasus.PegasusDamage;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.ServerAnimations;

public final class  Spartos extends PathfinderMob implements Enemy {
    /**
     * Snapshot tag written by publish on the server; on the client, visual, currentClip and
     * enraged read their values from it.
     */
    private static final EntityDataAccessor<CompoundTag> VISUAL =
        SynchedEntityData.m_135353_(Spartos.class, EntityDataSerializers.f_135042_);
    /**
     * Written only by face for archers and read by facingYaw for archers, so an archer's aim can
     * differ from its body yaw.
     */
    private static final EntityDataAccessor<Float> AIM_YAW =
        SynchedEntityData.m_135353_(Spartos.class, EntityDataSerializers.f_135029_);
    public final TeethModule.Role role;
    /**
     * field and attempt identify the bound site and its attempt; both stay null until configure
     * runs, and while field is null the unit behaves as unbound.
     */
    public UUID field, attempt;
    /**
     * slot indexes site.units and must be 0–11 for registered to pass; shieldBlocks counts blocks
     * since the last stun recovery, and the third one starts a stun.
     */
    public int slot = -1, shieldBlocks, shots;
    /**
     * attacks, impacts and blocks only ever grow; immuneUntil and stunUntil are level game times
     * compared against the current time.
     */
    public long attacks, impacts, blocks, immuneUntil, stunUntil;
    /**
     * Start of the 40-tick emergence wait checked by emerged; configure and loading both reset it,
     * which restarts the wait.
     */
    private long born;
    private Action action = Action.EMERGE;
    /**
     * age counts ticks since the last change call and drives every per-action timer; rest is the
     * countdown before the next attack may start.
     */
    private int age, rest = 15;
    private String clip = "emerge";
    private long clipStart;
    private UUID victim;
    /**
     * Facing direction captured during windup; impact measures the hit against it, not against the
     * current facing.
     */
    private Vec3 locked = Vec3.f_82478_;
    /**
     * initialized stays false through the super constructor so early health writes pass straight
     * through; writing marks this class's own health write; legalDeath is set once a loss has been
     * accepted.
     */
    private boolean initialized, writing, legalDeath;
    /**
     * Game time of the last successful block; knockback is skipped on that tick only.
     */
    private long blockedAt = -1;
    /**
     * Stack of damage sources currently being handled, so nested hits each see their own source
     * through peek.
     */
    private final ArrayDeque<DamageSource> frames = new ArrayDeque<>();
    /**
     * Insertion-ordered so the oldest UUIDs are removed first once more than 64 are held.
     */
    private final Set<UUID> blockedProjectiles = new LinkedHashSet<>();
    /**
     * Client-only values that ease the displayed archer aim toward the synced AIM_YAW.
     */
    private float clientAimYaw, previousAimYaw;

    public enum Action { EMERGE, IDLE, WALK, SPEAR, SWORD, BOW, RECOVER, RAISE, READY, BLOCK, STUN, DISCORD, DEATH }

    public Spartos(EntityType<? extends Spartos> type, Level level, TeethModule.Role role) {
        super(type, level);
        this.role = role;
        m_21530_();
        m_274367_(1.0F);
        born = level.m_46467_();
        initialized = true;
        // Spear and sword units raise the f_22279_ base value from the default 0.255 to 0.34.
        if (role == TeethModule.Role.SPEAR || role == TeethModule.Role.SWORD) {
            m_21051_(Attributes.f_22279_).m_22100_(0.34D);
        }
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 150D)
            .m_22268_(Attributes.f_22284_, 16D)
            .m_22268_(Attributes.f_22285_, 12D)
            .m_22268_(Attributes.f_22278_, 0.80D)
            .m_22268_(Attributes.f_22279_, 0.255D)
            .m_22268_(Attributes.f_22277_, 32D)
            .m_22268_(Attributes.f_22281_, 16D);
    }

    protected void m_8099_() {}

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced values must be defined here before publish or face can write them.
        f_19804_.m_135372_(VISUAL, new CompoundTag());
        f_19804_.m_135372_(AIM_YAW, 0.0F);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Same height for every pose and size.
        return 1.85F;
    }

    public CompoundTag visual() { return f_19804_.m_135370_(VISUAL); }
    public AnimationTargetKey animationKey() { return AnimationTargetKey.entity(m_9236_(), m_20148_()); }
    public Action action() { return action; }
    public int age() { return age; }
    /**
     * The client has no up-to-date clip field of its own, so it reads the published one.
     */
    public String currentClip() { return m_9236_().f_46443_ ? visual().m_128461_("Clip") : clip; }

    /**
     * Must run before the unit counts as bound; it restarts the emergence wait and publishes the
     * new slot.
     */
    public void configure(FieldSite site, int newSlot) {
        field = site.id;
        attempt = site.attempt;
        slot = newSlot;
        born = m_9236_().m_46467_();
        publish();
    }

    public FieldSite site() {
        // Null when unbound, on the client, or when FieldData no longer holds the site.
        return field == null || !(m_9236_() instanceof ServerLevel level) ? null : FieldData.get(level).sites.get(field);
    }

    /**
     * A unit left over from an earlier attempt, or one whose slot was reassigned, fails here; the
     * tick then discards it.
     */
    public boolean registered(FieldSite site) {
        return attempt != null && attempt.equals(site.attempt) && slot >= 0 && slot < 12
            && m_20148_().equals(site.units[slot]);
    }

    public boolean emerged() {
        FieldSite site = site();
        // Unbound units only wait the 40 ticks; bound ones also wait until their site enters
        // COMBAT.
        return m_9236_().m_46467_() - born >= 40 && (site == null || site.state == FieldSite.State.COMBAT);
    }

    public boolean enraged() {
        if (m_9236_().f_46443_) return visual().m_128471_("Enraged");
        FieldSite site = site();
        // Discord suppresses rage even while the site is enraged.
        return site != null && site.enraged && !site.discord(m_9236_().m_46467_());
    }

    public void announceRage() {
        publish();
        cue("spear_windup", 0.55F);
    }

    public boolean distracted() {
        FieldSite site = site();
        return site != null && site.discord(m_9236_().m_46467_());
    }

    public boolean stunned() { return m_9236_().m_46467_() < stunUntil; }

    public boolean legalTarget(LivingEntity target) {
        // Rejects missing, non-living and other Spartos targets, plus any target matching m_5833_.
        if (target == null || !target.m_6084_() || target instanceof Spartos || target.m_5833_()) return false;
        if (target instanceof Player player && (player.m_7500_() || GuardianStealth.hidden(player))) return false;
        FieldSite site = site();
        // Unbound units accept any player; bound units accept only a ServerPlayer that is listed
        // as a participant and stands inside the site.
        return site == null ? target instanceof Player
            : target instanceof ServerPlayer member && site.participants.contains(member.m_20148_()) && site.contains(member.m_20182_());
    }

    public float facingYaw() { return role == TeethModule.Role.ARCHER ? f_19804_.m_135370_(AIM_YAW) : m_146908_(); }
    public float renderYaw(float partialTick) {
        // Archers interpolate the locally eased aim; other roles interpolate between f_19859_ and
        // the current yaw.
        return role == TeethModule.Role.ARCHER ? Mth.m_14189_(partialTick, previousAimYaw, clientAimYaw)
            : Mth.m_14189_(partialTick, f_19859_, m_146908_());
    }
    public Vec3 forward() { return new Vec3(0, 0, 1).m_82524_((float) -Math.toRadians(facingYaw())); }
    public void face(Vec3 target, float speed) {
        // The atan2 angle is shifted by -90° so it matches forward: a target at dx 0, dz +1 gives
        // atan2(1, 0) = 90°, then 0°, and forward at yaw 0 is (0, 0, 1).
        float desired = (float) Math.toDegrees(Math.atan2(target.f_82481_ - m_20189_(), target.f_82479_ - m_20185_())) - 90F;
        // speed is passed straight to the turn step; callers use 180 for archers and 8–15 for the
        // other roles.
        float yaw = Mth.m_14148_(facingYaw(), desired, speed);
        // Archers turn only their synced aim; other roles turn the whole body.
        if (role == TeethModule.Role.ARCHER) {
            f_19804_.m_135381_(AIM_YAW, yaw);
            m_5616_(yaw);
        } else {
            m_146922_(yaw);
            f_20883_ = yaw;
            m_5616_(yaw);
        }
    }

    public boolean front(DamageSource source) {
        // Starts from the source's reported position, which may be null.
        Vec3 origin = source.m_7270_();
        if (source.m_7640_() instanceof Projectile) {
            Vec3 velocity = source.m_7640_().m_20184_();
            // For a moving projectile, the point one velocity step behind this unit stands in for
            // where the shot came from, so a fast arrow's own position does not decide the side.
            if (velocity.m_165925_() > 1.0E-5D) origin = m_20182_().m_82546_(velocity);
        }
        if (origin == null) return false;
        // Only the horizontal offset counts, so height differences never change the result.
        Vec3 direction = origin.m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // Frontal means within 70° of forward, that is a dot product of at least about 0.342; a
        // source at zero horizontal distance or with no position is not frontal.
        return direction.m_82556_() > 1.0E-8D
            && forward().m_82526_(direction.m_82541_()) >= Math.cos(Math.toRadians(70.0D)) - 1.0E-7D;
    }

    private void animate(String newClip) {
        // Replaying the same clip is skipped unless f_19797_ is at most 1, so a freshly spawned
        // unit still sends its first clip.
        if (newClip.equals(clip) && f_19797_ > 1) return;
        clip = newClip;
        clipStart = m_9236_().m_46467_();
        if (m_9236_() instanceof ServerLevel level) {
            // idle, walk, ready and discord loop; every other clip plays once; 0.08 is the blend
            // value passed to ServerAnimations.
            ServerAnimations.play(level, animationKey(), clip, 1.0F,
                Set.of("idle", "walk", "ready", "discord").contains(clip) ? LoopMode.LOOP : LoopMode.ONCE, 0.08D);
        }
        publish();
    }

    public void change(Action newAction) {
        // Re-entering the current action neither resets age nor replays the clip.
        if (action == newAction) return;
        action = newAction;
        age = 0;
        m_21573_().m_26573_();
        String newClip = switch (newAction) {
            case SPEAR -> "spear";
            case SWORD -> "sword";
            case BOW -> "bow_draw";
            case RAISE -> "shield_raise";
            case READY -> "ready";
            case BLOCK -> "shield_block";
            case STUN -> "stun";
            case DISCORD -> "discord";
            case DEATH -> "death";
            // IDLE, WALK and EMERGE fall to the default and use their lower-case names; RECOVER
            // shows the release clip only for archers.
            case RECOVER -> role == TeethModule.Role.ARCHER ? "bow_release" : "idle";
            default -> newAction.name().toLowerCase();
        };
        animate(newClip);
    }

    private void publish() {
        // Only the server writes the synced tag.
        if (m_9236_().f_46443_) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Action", action.name());
        tag.m_128359_("Clip", clip);
        tag.m_128356_("ClipStart", clipStart);
        tag.m_128356_("PublishedAt", m_9236_().m_46467_());
        tag.m_128405_("Age", age);
        tag.m_128405_("Slot", slot);
        tag.m_128405_("Blocks", shieldBlocks);
        tag.m_128405_("Shots", shots);
        // Rage is recomputed at each publish, so clients see a change only once something
        // publishes.
        tag.m_128379_("Enraged", enraged());
        f_19804_.m_135381_(VISUAL, tag);
    }

    public void distract() {
        victim = null;
        m_6710_(null);
        m_21573_().m_26573_();
        // A stunned unit keeps its stun; the tick switches it to DISCORD once the stun ends.
        if (!stunned()) change(Action.DISCORD);
    }

    private void freeze() {
        m_21573_().m_26573_();
        // Vertical velocity is kept so a frozen unit still falls.
        m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        m_21570_(0.0F);
        m_21564_(0.0F);
    }

    private void cue(String name, float pitch) {
        if (m_9236_() instanceof ServerLevel level) TeethSounds.play(level, m_20182_(), name, 0.7F, pitch);
    }

    public boolean block(DamageSource source, float amount) {
        // Sources with the f_276146_ tag and arrows with a positive m_36796_ value are never
        // blocked.
        if (source.m_269533_(DamageTypeTags.f_276146_)
            || source.m_7640_() instanceof AbstractArrow arrow && arrow.m_36796_() > 0) return false;
        // Blocking needs a frontal, non-heroic hit on an emerged, undistracted, unstunned shield
        // unit standing READY, and a positive amount.
        if (!(front(source) && !PegasusDamage.heroic(source)) || role != TeethModule.Role.SHIELD || action != Action.READY
            || distracted() || stunned() || !emerged() || amount <= 0.0F) return false;
        // Each projectile can be blocked only once.
        Entity projectile = source.m_7640_();
        if (projectile instanceof Projectile && !blockedProjectiles.add(projectile.m_20148_())) return false;
        while (blockedProjectiles.size() > 64) blockedProjectiles.remove(blockedProjectiles.iterator().next());
        shieldBlocks++;
        blocks++;
        // Ten ticks of immunity follow each block, so m_6469_ rejects hits in that window.
        immuneUntil = m_9236_().m_46467_() + 10L;
        blockedAt = m_9236_().m_46467_();
        // Pitch drops 0.08 per block: 0.92 after the first and 0.84 after the second.
        cue("shield_block", 1.0F - shieldBlocks * 0.08F);
        // The third block stuns for 100 ticks and does not play the block animation; shieldBlocks
        // is reset only when the tick leaves STUN.
        if (shieldBlocks == 3) {
            stunUntil = m_9236_().m_46467_() + 100L;
            change(Action.STUN);
            cue("shield_crack", 0.7F);
            cue("shield_stun", 0.8F);
        } else {
            change(Action.BLOCK);
        }
        publish();
        return true;
    }

    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The client never processes damage.
        if (m_9236_().f_46443_) return false;
        // f_286979_ sources discard the unit at once and report no damage.
        if (source.m_276093_(DamageTypes.f_286979_)) { m_146870_(); return false; }
        if (!Float.isFinite(amount) || amount <= 0.0F || !m_6084_() || !emerged()) return false;
        // Rejection order matters: the immunity window, the f_268745_ tag, three specific damage
        // types, and attacks from other Spartos all come before the site check.
        if (m_9236_().m_46467_() < immuneUntil || source.m_269533_(DamageTypeTags.f_268745_)
            || source.m_276093_(DamageTypes.f_268722_) || source.m_276093_(DamageTypes.f_268612_)
            || source.m_276093_(DamageTypes.f_268671_) || source.m_7639_() instanceof Spartos) return false;
        FieldSite site = site();
        if (site != null) {
            LivingEntity owner = RiteOutput.owner(source);
            // On a bound unit, only a participating player who owns the source counts, and only
            // while the site is active and this unit is still registered.
            if (!(owner instanceof ServerPlayer player && site.active() && registered(site)
                && site.participants.contains(player.m_20148_()))) return false;
        }
        // Opening a frame is what lets m_21153_ accept a loss; the finally block pops it even when
        // the base call throws.
        frames.push(source);
        f_19802_ = 0;
        try { return super.m_6469_(source, amount); }
        finally { f_19802_ = 0; frames.pop(); }
    }

    @Override
    public void m_21153_(float health) {
        // Writes during construction and this class's own corrected write skip all gating.
        if (!initialized || writing) { super.m_21153_(health); return; }
        float previous = m_21223_();
        if (!Float.isFinite(health)) return;
        // Gains and unchanged values pass through; only losses are gated below.
        if (health >= previous) { super.m_21153_(health); return; }
        // Health loss is only accepted while a legal hit is being processed, and only once per hit:
        // the hit's accepted loss starts the 10-tick immunity.
        if (frames.isEmpty() || !emerged() || m_9236_().m_46467_() < immuneUntil) return;
        DamageSource source = frames.peek();
        float requested = previous - health;
        if (!(requested > 0.0F)) return;
        DamagePolicy policy = ArtifactSources.policy(source, this);
        // Sources that SpartosDamage does not treat as true, and Artemis arrows with any magic
        // fraction, go through ordinary reduction.
        if (!SpartosDamage.trueSource(source)
            || source instanceof ArtemisArrowDamageSource artemis && artemis.magicFraction() > 0.0F) {
            // Physical sources use a 0.5 multiplier and others 0.7, both passed through
            // BowCombatEvents before settlement.
            double multiplier = SpartosDamage.physical(source) ? 0.50D : 0.7F;
            requested = TrueDamageSettlement.reduceOrdinary(
                this, source, requested, BowCombatEvents.typedMultiplier(this, source, multiplier, 0.7F));
            // A frontal hit on a shield unit is reduced a second time at 0.5.
            if (role == TeethModule.Role.SHIELD && front(source)) {
                requested = TrueDamageSettlement.reduceOrdinary(this, source, requested, 0.50D);
            }
        }
        // The floor is the policy minimum, but never more than the raw loss: with a raw loss of
        // 30, a minimum of 5 and a reduced loss of 2, the unit loses 5.
        float immuneFloor = Math.min(previous - health, policy.minimumHealthDamage());
        requested = Math.max(requested, immuneFloor);
        // A single hit takes at most a tenth of max health.
        if (!HeraclesCopperBurst.uncapped(source)) requested = Math.min(m_21233_() * 0.1F, requested);
        writing = true;
        try { super.m_21153_(Math.max(0.0F, previous - requested)); }
        finally { writing = false; }
        // Immunity and legalDeath are set only when health actually fell, so a loss reduced to
        // zero starts no immunity window.
        if (m_21223_() < previous) {
            immuneUntil = m_9236_().m_46467_() + 10L;
            legalDeath = true;
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Death is honoured only after an accepted loss and while a hit is still being handled, so
        // a death from any other path is ignored.
        if (!legalDeath || frames.isEmpty()) return;
        super.m_6667_(source);
        // The follow-up runs only if the base call set f_20890_, so FieldController hears about
        // each death once per accepted kill.
        if (f_20890_) {
            change(Action.DEATH);
            freeze();
            cue("death", 0.7F);
            FieldController.killed(this, source);
        }
    }

    @Override
    protected void m_6153_() {
        // The body is removed 35 counts after death, and only on the server.
        f_20919_++;
        if (f_20919_ >= 35 && !m_9236_().f_46443_) m_142687_(RemovalReason.KILLED);
    }

    @Override
    public void m_147240_(double power, double x, double z) {
        // The hit that was just blocked pushes the unit back no further.
        if (m_9236_().m_46467_() != blockedAt) super.m_147240_(power, x, z);
    }

    @Override public boolean m_7327_(Entity entity) { return false; }
    @Override public void m_6074_() { m_146870_(); }
    @Override public boolean m_142535_(float fall, float scale, DamageSource source) { return false; }
    /**
     * Bound units never pass this check.
     */
    @Override public boolean m_142391_() { return field == null && super.m_142391_(); }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Shots", shots); }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A negative or missing Shots value loads as 0, so the every-third-shot cycle starts
        // fresh.
        shots = Math.max(0, tag.m_128451_("Shots"));
        if (role == TeethModule.Role.SPEAR || role == TeethModule.Role.SWORD) {
            // Keeps the spear and sword raise even if the saved base value was lower.
            m_21051_(Attributes.f_22279_).m_22100_(Math.max(0.34D, m_21051_(Attributes.f_22279_).m_22115_()));
        }
        // Restarts the emergence wait after loading.
        born = m_9236_().m_46467_();
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Replays the current clip with the same loop rule as animate for the given player.
        if (m_9236_() instanceof ServerLevel level) ServerAnimations.play(level, animationKey(), clip, 1.0F,
            Set.of("idle", "walk", "ready", "discord").contains(clip) ? LoopMode.LOOP : LoopMode.ONCE, 0.08D);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Stops the server animation before removal so clients don't keep playing it.
        if (m_9236_() instanceof ServerLevel level) ServerAnimations.stop(level, animationKey());
        super.m_142687_(reason);
    }

    private LivingEntity choose() {
        FieldSite site = site();
        // Unbound units search the level within 28 blocks; bound units let FieldController pick.
        return site == null ? m_9236_().m_45930_(this, 28.0D)
            : FieldController.target((ServerLevel) m_9236_(), site, this);
    }

    private LivingEntity victim() {
        // The stored UUID is re-resolved and re-checked with legalTarget each time, so a target
        // that leaves the site between windup and impact is not hit.
        return victim != null && m_9236_() instanceof ServerLevel level
            && level.m_8791_(victim) instanceof LivingEntity entity && legalTarget(entity) ? entity : null;
    }

    public boolean clearLine(LivingEntity target) {
        Vec3 start = m_146892_();
        Vec3 end = target.m_20191_().m_82399_();
        // Line of sight runs from the eyes to the centre of the target's box, and only block
        // colliders block it.
        return m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    public boolean allyInLine(LivingEntity target) {
        Vec3 start = m_146892_(), end = target.m_20191_().m_82399_();
        // Candidates come from the box spanning eye and target centre grown by 0.5; each living
        // ally's box, grown by 0.15, counts if it holds the start or crosses the segment.
        for (Spartos unit : m_9236_().m_45976_(Spartos.class, new AABB(start, end).m_82400_(0.5D))) {
            if (unit == this || !unit.m_6084_()) continue;
            if (unit.m_20191_().m_82400_(0.15D).m_82390_(start)
                || unit.m_20191_().m_82400_(0.15D).m_82371_(start, end).isPresent()) return true;
        }
        return false;
    }

    private void impact() {
        LivingEntity target = victim();
        if (target == null || distracted() || stunned()) return;
        double range = role == TeethModule.Role.SPEAR ? 5.0D : 3.0D;
        // Range is compared squared: 25 for spears and 9 for swords.
        if (m_20280_(target) > range * range || !clearLine(target)) return;
        boolean hit;
        if (role == TeethModule.Role.SPEAR) {
            Vec3 start = m_20182_().m_82520_(0.0D, 1.15D, 0.0D);
            Vec3 end = start.m_82549_(locked.m_82490_(5.0D));
            // The spear thrusts 5 blocks along the locked direction from 1.15 above the feet, and
            // the target box is widened by 0.24 sideways and 0.45 vertically.
            hit = target.m_20191_().m_82377_(0.24D, 0.45D, 0.24D).m_82371_(start, end).isPresent();
        } else {
            Vec3 direction = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            // The sword hits within 55° of the locked direction, or when the target is almost
            // directly on top of the unit.
            hit = direction.m_82556_() < 1.0E-6D || locked.m_82526_(direction.m_82541_())
                >= Math.cos(Math.toRadians(55.0D));
        }
        if (!hit) return;
        impacts++;
        SpartosDamage.strike(this, target, role == TeethModule.Role.SPEAR ? "spear" : "sword");
        cue(role == TeethModule.Role.SPEAR ? "spear_hit" :
            target.m_21230_() >= m_21230_() ? "sword_true" : "sword_swing", 1.0F);
    }

    private void fire() {
        LivingEntity target = victim();
        // Firing re-checks line of sight and allies at release, so a shot blocked since the draw
        // is skipped.
        if (target == null || distracted() || stunned() || !clearLine(target) || allyInLine(target)) return;
        DragonArrow arrow = new DragonArrow(TeethModule.ARROW.get(), m_9236_());
        arrow.m_5602_(this);
        arrow.attempt = attempt;
        // Every third shot is special.
        arrow.special((shots + 1) % 3 == 0);
        // The arrow starts 0.45 ahead of the eyes along facing.
        arrow.m_146884_(m_146892_().m_82549_(forward().m_82490_(0.45D)));
        Vec3 delta = target.m_20191_().m_82399_().m_82546_(arrow.m_20182_());
        // Aim is lifted by 0.018 per block of horizontal distance, 0.36 at 20 blocks; speed is 1.7
        // with no spread.
        arrow.m_6686_(delta.f_82479_, delta.f_82480_ + delta.m_165924_() * 0.018D, delta.f_82481_, 1.7F, 0.0F);
        // shots grows only if the level accepted the arrow, so a failed spawn does not advance the
        // special cycle.
        if (m_9236_().m_7967_(arrow)) {
            shots++;
            cue(arrow.special() ? "arrow_special" : "bow_shoot", 1.0F);
            publish();
        }
    }

    private Vec3 positionAround(LivingEntity target, double distance) {
        // Three lanes 120° apart; unbound units use their m_19879_ value. Slot 4 gives lane 1, an
        // offset of 120°.
        int lane = slot < 0 ? m_19879_() % 3 : slot % 3;
        double angle = lane * Math.PI * 2.0D / 3.0D;
        Vec3 forward = target.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // A target looking nearly straight up or down has almost no horizontal look, so +Z is used
        // as the base.
        if (forward.m_82556_() < 0.1D) forward = new Vec3(0, 0, 1);
        double base = Math.atan2(forward.f_82481_, forward.f_82479_);
        // Swords shift their ring by 135° so they don't share positions with spears at the same
        // lane.
        if (role == TeethModule.Role.SWORD) base += (Math.PI * 3.0D / 4.0D);
        return target.m_20182_().m_82520_(Math.cos(base + angle) * distance, 0.0D,
            Math.sin(base + angle) * distance);
    }

    private void navigate(Vec3 destination, double speed) {
        // Units repath on staggered ticks.
        if (f_19797_ % 12 == Math.floorMod(slot, 12)
            || m_21573_().m_26571_()) {
            m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
        }
    }

    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            previousAimYaw = clientAimYaw;
            // The client covers half of the remaining gap to the synced aim each tick.
            clientAimYaw = Mth.m_14189_(0.5F, clientAimYaw, f_19804_.m_135370_(AIM_YAW));
        }
        // Freezing happens before the super call so that this tick's movement already uses the
        // zeroed velocity.
        if (!m_9236_().f_46443_ && (!emerged() || stunned())) freeze();
        m_20095_();
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_()) return;
        age++;
        FieldSite site = site();
        // A bound unit whose site is gone, inactive, or no longer lists it is discarded.
        if (field != null && (site == null || !site.active() || !registered(site))) { m_146870_(); return; }
        if (!emerged()) {
            animate("emerge");
            // Particles appear every 8 ticks and the tag is republished every 10 while emerging.
            if (f_19797_ % 8 == 0) level.m_8767_(ParticleTypes.f_123759_,
                m_20185_(), m_20186_() + 0.1D, m_20189_(), 3, 0.3D, 0.08D, 0.3D, 0.02D);
            if (f_19797_ % 10 == 0) publish();
            return;
        }
        if (stunned()) { change(Action.STUN); freeze(); return; }
        // Runs on the first tick after the stun expires: the block count resets and the unit
        // raises its shield again, or joins discord.
        if (action == Action.STUN) {
            shieldBlocks = 0;
            cue("shield_recover", 1.0F);
            change(distracted() ? Action.DISCORD : Action.RAISE);
        }
        if (distracted()) {
            if (action != Action.DISCORD) change(Action.DISCORD);
            m_6710_(null);
            victim = null;
            Vec3 center = site.discord.m_252807_();
            // Twelve positions 30° apart; slots 0–5 stand 1.1 from the centre and slots 6–11 stand
            // 1.9, all 0.5 below it.
            double angle = Math.floorMod(slot, 12) * Math.PI / 6.0D;
            Vec3 goal = center.m_82520_(Math.cos(angle) * (1.1D + slot / 6 * 0.8D), -0.5D,
                Math.sin(angle) * (1.1D + slot / 6 * 0.8D));
            face(center, 12.0F);
            navigate(goal, 1.05D);
            // Stops once within about 0.71 blocks of the goal (squared distance 0.5).
            if (m_20238_(goal) < 0.5D) freeze();
            return;
        }
        if (action == Action.EMERGE || action == Action.DISCORD) {
            change(role == TeethModule.Role.SHIELD ? Action.RAISE : Action.IDLE);
            // Staggers the first attack by slot: slot 3 gives 8 + 21 mod 19 = 10 ticks.
            rest = 8 + Math.floorMod(slot * 7, 19);
        }
        if (m_21525_()) return;
        LivingEntity target = choose();
        m_6710_(legalTarget(target) ? target : null);
        target = m_5448_();
        if (target == null) {
            if (role != TeethModule.Role.SHIELD) change(Action.IDLE);
            m_21573_().m_26573_();
            return;
        }
        if (action == Action.SPEAR || action == Action.SWORD) {
            freeze();
            // Direction locks during the first half of the windup (ages 0–6 for spear, 0–3 for
            // sword); the hit lands at age 12 or 7 and recovery starts at 20 or 15.
            int windup = action == Action.SPEAR ? 12 : 7;
            if (age <= windup / 2) { face(target.m_20182_(), 15.0F); locked = forward(); }
            if (age == windup) impact();
            if (age >= windup + 8) { victim = null; change(Action.RECOVER); rest = 18; }
            return;
        }
        if (action == Action.BOW) {
            freeze();
            face(target.m_20182_(), 180.0F);
            if (age == 12) fire();
            if (age >= 16) {
                victim = null;
                change(Action.RECOVER);
                // Recovery rest is 22, 25 or 28 ticks depending on slot mod 3, which spreads out
                // volleys.
                rest = 22 + Math.floorMod(slot, 3) * 3;
            }
            return;
        }
        if (role == TeethModule.Role.SHIELD) {
            // A block holds for 20 ticks and a raise for 8 before the shield is READY; the shield
            // branch returns before the attack code, so shield units start no attack here.
            if (action == Action.BLOCK) { freeze(); if (age >= 20) change(Action.RAISE); return; }
            if (action == Action.RAISE) {
                freeze();
                face(target.m_20182_(), 10.0F);
                if (age == 1) cue("shield_raise", 1.0F);
                if (age >= 8) change(Action.READY);
                return;
            }
            if (action != Action.READY) change(Action.RAISE);
            face(target.m_20182_(), 8.0F);
            navigate(positionAround(target, 1.75D), 0.84D);
            return;
        }
        face(target.m_20182_(), role == TeethModule.Role.ARCHER ? 180.0F : 12.0F);
        // rest counts down only on this approach path, so it pauses while a unit is attacking,
        // guarding, distracted or without a target.
        if (rest > 0) rest--;
        boolean ranged = role == TeethModule.Role.ARCHER;
        double distance = m_20270_(target);
        double attackRange = ranged ? 22.0D
            : role == TeethModule.Role.SPEAR ? 5.0D : 3.0D;
        // Archers attack between 6 and 22 blocks with a clear line and no ally in the way; spears
        // attack within 5 and swords within 3.
        if (rest == 0 && distance <= attackRange
            && (!ranged || distance >= 6.0D) && clearLine(target)
            && (!ranged || !allyInLine(target))) {
            victim = target.m_20148_();
            locked = forward();
            change(ranged ? Action.BOW : role == TeethModule.Role.SPEAR ? Action.SPEAR : Action.SWORD);
            attacks++;
            cue(ranged ? "bow_draw" : role == TeethModule.Role.SPEAR ? "spear_windup" : "sword_swing", 0.9F);
            return;
        }
        Vec3 goal = positionAround(target, ranged ? 11.0D : role == TeethModule.Role.SPEAR ? 3.8D : 1.85D);
        // Archers back away from targets that get too close.
        if (ranged && distance < 7.0D) {
            // Retreat ignores the lane and aims 4 blocks straight away from the target,
            // horizontally.
            Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            goal = m_20182_().m_82549_(away.m_82490_(4.0D));
        }
        // Walks while more than 1 block from the goal and idles otherwise.
        if (m_20238_(goal) > 1.0D) { navigate(goal, ranged ? 0.92D : 1.0D); change(Action.WALK); }
        else { m_21573_().m_26573_(); change(Action.IDLE); }
        // A step sound plays every 18 ticks while moving horizontally; the tag is republished
        // every 10 ticks so clients catch up on drift.
        if (f_19797_ % 18 == 0 && m_20184_().m_165925_() > 1.0E-3D) cue("step", 0.8F);
        if (f_19797_ % 10 == 0) publish();
    }

}
