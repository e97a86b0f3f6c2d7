/*
 * Runs a rideable mount whose movement, state and vitality are all driven from the server tick,
 * never from the usual travel path. The owner's client input is stored by input, and each tick
 * turns it into one of three motions: climbing, gliding along a persistent glide vector, or ground
 * and liquid-surface movement with a snap-down onto nearby floors. State, age, charge, owner,
 * trial id and titan tier live in synced entity data, and every state change records the age at
 * which it happened. Holding the bridle builds charge until heroic unseats the rider and launches
 * a dash that ends in vanish. A mount is dropped when its ledger entry, trial or owner no longer
 * checks out.
 */
package dev.belnerix.pegasus;

import dev.belnerix.ModItems;
import dev.belnerix.bulls.BullAfflictions;
import dev.belnerix.pegasus.trial.PeireneModule;
import dev.belnerix.pegasus.trial.PeireneTrials;
import dev.belnerix.titan.TitanPegasus;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.network.NetworkHooks;

/** Rideable pegasus bound to one owner: no AI, no gravity, one rider seat. */
public final class PegasusEntity extends PathfinderMob implements OwnableEntity {
    /**
     * Owner id; interaction, mounting and the ledger lookup in the tick all compare player ids
     * against this value.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
        SynchedEntityData.m_135353_(PegasusEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Present only for trial mounts; its presence is what isTrial tests, and it turns off titan
     * tier, damage and knockdown handling.
     */
    private static final EntityDataAccessor<Optional<UUID>> TRIAL =
        SynchedEntityData.m_135353_(PegasusEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Trial site id, kept only on the server and written to saved data next to the trial id.
     */
    private UUID trialSite;
    /**
     * Titan tier, always stored within 0..2 by titan(int); read through titan(), which reports 0
     * on trial mounts.
     */
    private static final EntityDataAccessor<Integer> TITAN =
        SynchedEntityData.m_135353_(PegasusEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ordinal of PegasusState; state() clamps it, so a stray value cannot index past the enum.
     */
    private static final EntityDataAccessor<Integer> STATE =
        SynchedEntityData.m_135353_(PegasusEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Age at which the current state was entered, so stateAge is time spent in that state.
     */
    private static final EntityDataAccessor<Integer> STATE_AT =
        SynchedEntityData.m_135353_(PegasusEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Copy of the server age counter, giving clients the same clock.
     */
    private static final EntityDataAccessor<Integer> AGE =
        SynchedEntityData.m_135353_(PegasusEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Dash charge from 0 to 40; heroic needs the full 40.
     */
    private static final EntityDataAccessor<Integer> CHARGE =
        SynchedEntityData.m_135353_(PegasusEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Ledger time at which the mount despawns; 0 or less means no time limit, since the tick only
     * checks it when positive.
     */
    public long expires;
    private int age;
    /**
     * Ticks left in the vanish fade; set to 8 and counted down once per tick before removal.
     */
    private int fade;
    /**
     * Set once by vanish; blocks input, mounting and healing, and sends the tick straight into the
     * fade.
     */
    private boolean ending;
    /**
     * Sticky flight flag: once set, the glide branch keeps running until ground or a liquid
     * surface clears it.
     */
    private boolean airborne;
    private float forward, strafe, inputYaw, inputPitch;
    private boolean ascend;
    private boolean sprint;
    /**
     * World time of the last accepted input; more than 10 ticks without input zeroes the movement
     * command.
     */
    private long lastInput;
    /**
     * Carried from tick to tick and reshaped by PegasusFlight.glide, so gliding keeps momentum
     * instead of following the look direction instantly.
     */
    private Vec3 glide = new Vec3(0, -0.1, 0.45);
    private Vec3 dashDirection = Vec3.f_82478_;
    /**
     * Distance covered so far in the current heroic dash, compared against
     * TitanPegasus.heroicDistance.
     */
    private double dashTravel;
    /**
     * Horizontal distance moved on the last tick; runningProtection compares it with its speed
     * threshold.
     */
    private double actualSpeed;
    private Vec3 dashOrigin = Vec3.f_82478_;
    /**
     * The rider's m_21233_ value taken when the dash starts, used for every hit the dash deals.
     */
    private float dashMaximum;
    /**
     * Targets already struck in this dash, so each one is hit at most once however many ticks it
     * stays in the corridor.
     */
    private final Set<UUID> dashHits = new HashSet<>();
    /**
     * Targets touched on the previous running tick; a running impact hits a target again only
     * after it has left contact.
     */
    private final Set<UUID> contacts = new HashSet<>();
    public int impacts;
    public int heroicHits;
    public double distanceMoved;

    public PegasusEntity(EntityType<? extends PegasusEntity> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_20242_(true);
        m_21530_();
        m_274367_(2.0F);
    }

    /**
     * Gives every synced key its starting value: no owner, no trial, and zero for tier, state,
     * age, state start and charge.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(TITAN, 0);
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(TRIAL, Optional.empty());
        f_19804_.m_135372_(STATE, 0);
        f_19804_.m_135372_(AGE, 0);
        f_19804_.m_135372_(STATE_AT, 0);
        f_19804_.m_135372_(CHARGE, 0);
    }

    public PegasusState state() {
        // Out-of-range stored values are clamped rather than rejected; for example, 99 reads as
        // the last enum value and -3 as the first.
        return PegasusState.values()[Mth.m_14045_(f_19804_.m_135370_(STATE), 0, PegasusState.values().length - 1)];
    }

    private void state(PegasusState next) {
        // Writing only on a real change keeps STATE_AT at the moment the state was entered, not at
        // the latest repeat call.
        if (state() != next) {
            f_19804_.m_135381_(STATE, next.ordinal());
            f_19804_.m_135381_(STATE_AT, age);
        }
    }

    public int titan() {
        return isTrial() ? 0 : f_19804_.m_135370_(TITAN);
    }

    public void titan(int tier) {
        // Clamps the tier, so 5 is stored as 2 and -1 as 0.
        f_19804_.m_135381_(TITAN, Mth.m_14045_(tier, 0, 2));
    }

    public boolean isTrial() {
        return f_19804_.m_135370_(TRIAL).isPresent();
    }

    public UUID trialId() {
        return f_19804_.m_135370_(TRIAL).orElse(null);
    }

    public UUID trialSite() {
        return trialSite;
    }

    /**
     * Sets the trial id, which switches on every isTrial branch, and gives the mount the trial's
     * translated component name.
     */
    public void markTrial(UUID id, UUID site) {
        f_19804_.m_135381_(TRIAL, Optional.of(id));
        trialSite = site;
        m_6593_(Component.m_237115_("entity.belnerix.pegasus_trial"));
    }

    /** Moves one step of the trial's return flight, facing along the horizontal step. */
    public void trialReturnStep(Vec3 step) {
        state(PegasusState.GLIDE);
        // Heading is updated only for a step above the 0.001 threshold; tiny steps keep the
        // previous facing and avoid atan2 on near-zero parts.
        if (step.m_165925_() > 0.001) {
            // atan2(-x, z) matches the flat vector used for climbing: a step of (0,0,1) gives 0
            // degrees and (1,0,0) gives -90 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
            m_146922_(yaw);
            f_20885_ = yaw;
            f_20883_ = yaw;
        }
        m_20256_(step);
        m_6478_(MoverType.SELF, step);
    }

    @Override
    public boolean m_6573_(Player player) {
        return !isTrial() && super.m_6573_(player);
    }

    /** Synced age on the client, the local counter on the server. */
    public int age() {
        return m_9236_().f_46443_ ? f_19804_.m_135370_(AGE) : age;
    }

    public int stateAge() {
        // Clamped at zero so a state start later than the current age, such as after a load resets
        // the counters, never yields a negative duration.
        return Math.max(0, age() - f_19804_.m_135370_(STATE_AT));
    }

    public int charge() {
        return f_19804_.m_135370_(CHARGE);
    }

    /**
     * Links the mount to the player, starts its heading and glide vector from the player's view,
     * and copies the player's vitality.
     */
    public void bind(ServerPlayer player) {
        f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_()));
        inputYaw = player.m_146908_();
        inputPitch = player.m_146909_();
        // The starting glide points along the player's yaw at 0.8 with a slight sink of 0.08.
        glide = Vec3.m_82498_(0.0F, inputYaw).m_82490_(0.8).m_82520_(0, -0.08, 0);
        m_146922_(inputYaw);
        f_20883_ = inputYaw;
        syncPool(player);
        // Also requires that no liquid surface lies within 0.4, so a mount bound over water starts
        // floating rather than gliding.
        if (m_9236_().m_45756_(this, m_20191_().m_82386_(0, -0.15, 0))
            && liquidSurface(m_20182_(), 0.4) == null) {
            // Nothing below: start out gliding.
            airborne = true;
            state(PegasusState.GLIDE);
        }
    }

    @Override
    public UUID m_21805_() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    @Override
    public LivingEntity m_269323_() {
        return owner();
    }

    public ServerPlayer owner() {
        // Resolves the owner only on a server level and only while that player is online;
        // otherwise returns null, which the tick treats as a reason to end the mount.
        return m_9236_() instanceof ServerLevel server && m_21805_() != null
            ? server.m_7654_().m_6846_().m_11259_(m_21805_()) : null;
    }

    /** Pegasus vitality is its rider's vitality. */
    public void syncPool(ServerPlayer player) {
        // Copies three rider attributes onto the mount and then the rider's health, so both share
        // one vitality pool.
        for (Attribute attr : List.of(Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22285_)) {
            AttributeInstance own = m_21051_(attr);
            if (own != null) {
                double value = player.m_21133_(attr);
                // Non-finite rider values are skipped and the mount keeps its previous value for
                // that attribute.
                if (Double.isFinite(value)) {
                    // Any entries reported by m_22122_ are cleared first, then the rider's value
                    // is set.
                    if (!own.m_22122_().isEmpty()) own.m_22132_();
                    own.m_22100_(value);
                }
            }
        }
        // Health is copied only from a living rider, so a dead owner never drives the mount to
        // zero here.
        if (player.m_6084_()) super.m_21153_(player.m_21223_());
        m_7911_(player.m_6103_());
    }

    public void input(ServerPlayer player, float f, float s, float yaw, float pitch,
        boolean ascendInput, boolean sprintInput) {
        // Input is accepted only from the owner while riding, and never during the fade or a
        // heroic dash.
        if (!m_20363_(player) || owner() != player || ending || state() == PegasusState.HEROIC_DASH) return;
        // Non-finite numbers would spread through the motion math, so the whole packet is dropped.
        if (!Float.isFinite(f) || !Float.isFinite(s) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
        if (BullAfflictions.stunned(player)) {
            // A stun clears the stored movement command instead of applying the new one.
            forward = strafe = 0f;
            sprint = ascend = false;
            return;
        }
        // Axes are clamped to -1..1 and pitch to -89..89 before they reach any movement math.
        forward = Mth.m_14036_(f, -1, 1);
        strafe = Mth.m_14036_(s, -1, 1);
        inputYaw = Mth.m_14177_(yaw);
        inputPitch = Mth.m_14036_(pitch, -89, 89);
        ascend = ascendInput;
        sprint = sprintInput;
        // Stamped with world time so the tick can drop stale input after 10 ticks.
        lastInput = m_9236_().m_46467_();
    }

    @Override
    public LivingEntity m_6688_() {
        return m_146895_() instanceof Player player ? player : null;
    }

    @Override
    public boolean m_6109_() {
        return !m_9236_().f_46443_;
    }

    @Override
    public void m_7023_(Vec3 ignored) {
        // Movement is driven from the tick instead.
    }

    protected void m_8099_() {
    }

    protected boolean m_7310_(Entity passenger) {
        // Only the owner can board, only one passenger fits, and no one can board during the fade.
        return !ending && m_20197_().isEmpty() && passenger.m_20148_().equals(m_21805_());
    }

    public boolean shouldRiderSit() {
        return true;
    }

    public double m_6048_() {
        return 1.48;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    public boolean m_203441_(FluidState fluid) {
        // Both fluid tags checked here count as surfaces for liquidSurface, not only water.
        return fluid.m_205070_(FluidTags.f_13131_) || fluid.m_205070_(FluidTags.f_13132_);
    }

    public boolean m_275843_() {
        return false;
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        return false;
    }

    public void m_147215_(MobEffectInstance effect, Entity source) {
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_7313_(Entity attacker) {
        // Any player can land an attack; other attackers fall back to the parent rule.
        return attacker instanceof Player || super.m_7313_(attacker);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Trial mounts and sources traced to a player are exempt outright.
        return isTrial() || PegasusBond.playerOrigin(source) || super.m_6673_(source);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is never applied to the mount itself: it reports success only when
        // PegasusBond.redirect accepts it, and never for trial mounts, client-side calls or
        // player-origin sources.
        return !isTrial() && !m_9236_().f_46443_ && !PegasusBond.playerOrigin(source) && PegasusBond.redirect(this, source, amount);
    }

    @Override
    public void m_5634_(float amount) {
        ServerPlayer player = owner();
        // Healing goes to the owner, then syncPool copies the result back; zero, negative and
        // non-finite amounts are ignored.
        if (isTrial() || player == null || m_9236_().f_46443_ || ending || !Float.isFinite(amount) || amount <= 0.0F) return;
        player.m_5634_(amount);
        syncPool(player);
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        // Knockback is skipped while running fast or during a heroic dash.
        if (!runningProtection() && state() != PegasusState.HEROIC_DASH) super.m_147240_(strength, x, z);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    public Vec3 m_7688_(LivingEntity player) {
        return PegasusService.safeDismount(this, player);
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Players other than the owner get PASS, so the interaction continues elsewhere.
        if (!player.m_20148_().equals(m_21805_())) return InteractionResult.PASS;
        // A trial mount only reacts to an empty hand or the trial saddle; any other item fails the
        // interaction.
        if (isTrial() && !player.m_21120_(hand).m_41619_()
            && !player.m_21120_(hand).m_150930_(PeireneModule.SADDLE.get())) return InteractionResult.FAIL;
        // The bridle recalls the pegasus while its owner is not riding.
        if (player.m_21120_(hand).m_150930_(ModItems.PEGASUS_BRIDLE.get())) {
            // Recall runs only on the server and only when the owner is not already riding; the
            // client still reports success.
            if (!m_9236_().f_46443_ && !m_20363_(player)) vanish(PegasusState.RECALL);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (!ending && !m_20160_()) {
            // Boarding happens on the server; the client's success result follows the side flag.
            if (!m_9236_().f_46443_) player.m_7998_(this, true);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        if (passenger instanceof ServerPlayer player) {
            PegasusService.fallGrace(player);
            // Mounting starts with an empty dash charge.
            f_19804_.m_135381_(CHARGE, 0);
        }
    }

    public boolean runningProtection() {
        // The threshold is 70% of sprint speed: 1.4229 × 0.7 = 0.99603, so only a near-full sprint
        // on a ridden, non-trial mount in a running state counts.
        return !isTrial() && state().running() && actualSpeed >= 0.9960299999999999 && m_20160_();
    }

    public boolean onLiquidSurface() {
        // A tighter tolerance than the 0.4 used by the tick.
        return liquidSurface(m_20182_(), 0.35) != null;
    }

    /**
     * Samples the four corners 0.42 from the centre at two heights, the current block and the one
     * below, which makes eight blocks in all. It keeps a block only when its fluid counts as a
     * surface and the block above is empty of fluid. It returns the highest top within tolerance,
     * or null. For example, at y 64.9 a water block at 64 with height 0.888 gives a top of 64.888,
     * which is 0.012 away and so is returned.
     */
    private Double liquidSurface(Vec3 at, double tolerance) {
        Double best = null;
        for (double ox : new double[] { -0.42, 0.42 }) for (double oz : new double[] { -0.42, 0.42 })
            for (int yo : new int[] { 0, -1 }) {
                BlockPos pos = BlockPos.m_274561_(at.f_82479_ + ox, at.f_82480_ + yo, at.f_82481_ + oz);
                FluidState fluid = m_9236_().m_6425_(pos);
                if (!m_203441_(fluid) || !m_9236_().m_6425_(pos.m_7494_()).m_76178_()) continue;
                double top = pos.m_123342_() + fluid.m_76155_(m_9236_(), pos);
                if (Math.abs(top - at.f_82480_) > tolerance) continue;
                if (best == null || top > best) best = top;
            }
        return best;
    }

    private Vec3 look() {
        return Vec3.m_82498_(inputPitch, inputYaw);
    }

    /**
     * Charging is refused on trial mounts and during the fade or a dash, and whenever the ledger
     * reports a nonzero heroicRemaining for the player.
     */
    public boolean canCharge(ServerPlayer player) {
        return !isTrial() && player == owner() && m_20363_(player) && !ending && state() != PegasusState.HEROIC_DASH
            && PegasusLedger.get(player.f_8924_).heroicRemaining(player) == 0;
    }

    public void charging(ServerPlayer player, int duration) {
        if (!canCharge(player)) return;
        // Charge follows the held duration, capped at 40, so a full charge needs 40 counted ticks.
        f_19804_.m_135381_(CHARGE, Mth.m_14045_(duration, 0, 40));
        state(PegasusState.DASH_CHARGE);
    }

    public void cancelCharge() {
        f_19804_.m_135381_(CHARGE, 0);
        // Leaving the charge state returns to GLIDE or MOUNTED_IDLE depending on the sticky
        // airborne flag.
        if (state() == PegasusState.DASH_CHARGE) state(airborne ? PegasusState.GLIDE : PegasusState.MOUNTED_IDLE);
    }

    public boolean heroic(ServerPlayer player) {
        // Needs full charge; returns false without side effects otherwise.
        if (!canCharge(player) || charge() < 40) return false;
        // Tier 2 and above record the use in the ledger, which then gates canCharge through
        // heroicRemaining.
        if (titan() >= 2) PegasusLedger.get(player.f_8924_).heroicUsed(player);
        syncPool(player);
        // Dash parameters are fixed here, once; later ticks only advance dashTravel along this
        // direction.
        dashMaximum = player.m_21233_();
        dashDirection = player.m_20154_().m_82541_();
        dashTravel = 0;
        dashOrigin = m_20182_();
        dashHits.clear();
        // The rider leaves the mount before the dash; fall grace covers the landing.
        Vec3 safe = PegasusService.safeDismount(this, player);
        player.m_8127_();
        player.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        PegasusService.fallGrace(player);
        state(PegasusState.HEROIC_DASH);
        // Charge is pinned at 40 for the duration of the dash.
        f_19804_.m_135381_(CHARGE, 40);
        f_19794_ = true;
        // Dash hits are tracked in dashHits, so running contacts from before the dash are dropped.
        contacts.clear();
        PegasusEffects.burst(this);
        m_5496_(SoundEvents.f_11886_, 1.0F, 0.65F);
        PegasusEffects.ring(this, 1.7, 32);
        return true;
    }

    public void vanish(PegasusState reason) {
        // Repeat calls are ignored, so the fade length and the dismount happen once.
        if (ending) return;
        ending = true;
        // With fade 8, the tick removes the mount on its eighth ending tick.
        fade = 8;
        state(reason);
        m_20256_(Vec3.f_82478_);
        ServerPlayer player = owner();
        // The owner is moved to a safe dismount point with fall grace before passengers are
        // cleared.
        if (player != null && m_20363_(player)) {
            Vec3 safe = PegasusService.safeDismount(this, player);
            player.m_8127_();
            player.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
            PegasusService.fallGrace(player);
        }
        m_20153_();
        PegasusEffects.ring(this, 1.1, 20);
        m_5496_(SoundEvents.f_276532_, 0.65F, 1.7F);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Non-trial mounts report their end to the ledger with owner and entity id before the
        // parent removal runs.
        if (!isTrial() && !m_9236_().f_46443_ && m_21805_() != null && m_9236_().m_7654_() != null) {
            PegasusLedger.get(m_9236_().m_7654_()).ended(m_21805_(), m_20148_(), m_9236_().m_7654_());
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All logic below runs on the server; clients only see synced data.
        if (m_9236_().f_46443_) return;
        age++;
        // Incremented before any early return, so the synced age advances during the fade too.
        f_19804_.m_135381_(AGE, age);
        m_20095_();
        f_19789_ = 0.0F;
        m_20301_(m_6062_());
        if (ending) {
            PegasusEffects.fade(this, fade);
            if (--fade <= 0) m_146870_();
            return;
        }
        ServerPlayer player = owner();
        if (isTrial()) {
            // A trial mount is removed at once, without the fade, when the trial no longer accepts
            // it or the owner is gone, dead or in another level.
            if (!PeireneTrials.valid(this) || player == null || !player.m_6084_() || player.m_9236_() != m_9236_()) {
                m_146870_();
                return;
            }
            // During the trial's return flight, PeireneTrials moves the mount and the rest of the
            // tick is skipped.
            if (PeireneTrials.returning(this)) {
                PeireneTrials.returnStep(this);
                return;
            }
        } else {
            PegasusLedger ledger = PegasusLedger.get(m_9236_().m_7654_());
            PegasusLedger.Entry entry = m_21805_() == null ? null : ledger.entry(m_21805_());
            // The mount must be the ledger's current entity for its owner; a second mount for the
            // same owner fails the id match and fades out.
            if (entry == null || !m_20148_().equals(entry.entity) || player == null || !player.m_6084_()
                || player.m_9236_() != m_9236_() || (expires > 0 && ledger.now(m_9236_().m_7654_()) >= expires)) {
                vanish(PegasusState.DESPAWN);
                return;
            }
        }
        // Vitality is re-copied from the owner every tick, before any movement.
        syncPool(player);
        // Spawn ring and sound on the first server tick only.
        if (age == 1) {
            PegasusEffects.ring(this, 1.7, 36);
            m_5496_(SoundEvents.f_11736_, 0.7F, 1.6F);
        }
        // A dash ignores rider input and runs on its own until it ends.
        if (state() == PegasusState.HEROIC_DASH) {
            dash(player);
            return;
        }
        if (!m_20363_(player)) {
            cancelCharge();
            state(PegasusState.DISMOUNTED_WAIT);
            actualSpeed = 0;
            contacts.clear();
            // A non-trial mount left waiting despawns once player.m_20280_(this) exceeds 100.
            if (!isTrial() && player.m_20280_(this) > 100) {
                vanish(PegasusState.DESPAWN);
                return;
            }
            // While waiting, sink slowly, or hold at the liquid surface.
            Vec3 waiting = new Vec3(0, -0.16, 0);
            Double water = liquidSurface(m_20182_(), 0.4);
            if (water != null) {
                // Lifted 0.01 above the surface and held there, instead of sinking by 0.16.
                m_6034_(m_20185_(), water + 0.01, m_20189_());
                waiting = Vec3.f_82478_;
            }
            Vec3 start = m_20182_();
            m_20256_(waiting);
            m_6478_(MoverType.SELF, waiting);
            if (isTrial()) PeireneTrials.motion(this, start, m_20182_());
            PegasusEffects.tick(this);
            return;
        }
        // After more than 10 ticks without input the rider's commands are zeroed, so a silent
        // client does not leave the mount moving.
        if (m_9236_().m_46467_() - lastInput > 10) {
            forward = strafe = 0;
            sprint = false;
            ascend = false;
        }
        // Keep the body level and facing the rider's input.
        m_146922_(inputYaw);
        f_20883_ = f_20885_ = inputYaw;
        m_146926_(0);
        player.f_19789_ = 0.0F;
        // Using the bridle while riding builds charge, holds the mount still and skips all
        // movement.
        if (!isTrial() && player.m_6117_() && player.m_21211_().m_150930_(ModItems.PEGASUS_BRIDLE.get())) {
            charging(player, Math.min(40, player.m_21252_()));
            m_20256_(Vec3.f_82478_);
            actualSpeed = 0;
            PegasusEffects.tick(this);
            return;
        }
        // Releasing the bridle before heroic fires drops any partial charge.
        if (charge() > 0) cancelCharge();
        Double liquid = liquidSurface(m_20182_(), 0.4);
        // Ground contact or a liquid surface within 0.4 counts as support.
        boolean supported = m_20096_() || liquid != null;
        Vec3 motion;
        // Climbing has priority over gliding and ground movement, and leaves the mount airborne.
        if (ascend) {
            airborne = true;
            state(PegasusState.ASCEND);
            // Forward input gives a horizontal speed of 0.75 while climbing; otherwise it drifts
            // at 0.15.
            double horizontal = forward > 0 ? 0.75 : 0.15;
            double y = 0.37500000000000006 * TitanPegasus.flightMultiplier(titan());
            Vec3 flat = new Vec3(-Math.sin(inputYaw * Math.PI / 180), 0, Math.cos(inputYaw * Math.PI / 180));
            // The climb keeps the input heading but does not inherit the current glide vector.
            motion = flat.m_82490_(horizontal).m_82520_(0, y, 0);
            // The glide vector is reset to face the input heading with a slight lift of 0.06, so
            // releasing the climb starts a fresh glide.
            glide = flat.m_82490_(0.8).m_82520_(0, 0.06, 0);
        } else if (!supported && (airborne
            || m_20184_().f_82480_ < -0.12 || !m_9236_().m_8055_(m_20183_().m_7495_()).m_280296_())) {
            airborne = true;
            state(PegasusState.GLIDE);
            glide = PegasusFlight.glide(glide, look(), inputPitch);
            // A non-finite glide is replaced with a gentle sink so motion never carries NaN.
            if (!PegasusFlight.finite(glide)) glide = new Vec3(0, -0.1, 0);
            motion = glide.m_82490_(TitanPegasus.flightMultiplier(titan()));
        } else {
            airborne = false;
            // Sprinting counts only with forward input: 1.4229 per tick, otherwise 0.35.
            double speed = forward > 0 && sprint ? 1.4228999999999998 : 0.35;
            // Strafe is scaled to 0.6 and the vector is normalised only when longer than 1; for
            // example forward 1 with strafe 1 gives (0.6, 0, 1), length² 1.36, which is
            // normalised.
            Vec3 local = new Vec3(strafe * 0.6, 0, forward);
            if (local.m_82556_() > 1) local = local.m_82541_();
            double r = inputYaw * Math.PI / 180;
            // Rotates the local vector by the yaw; at yaw 90 forward input gives (-1, 0, 0), the
            // same heading as the climb's flat vector.
            Vec3 flat = new Vec3(local.f_82479_ * Math.cos(r) - local.f_82481_ * Math.sin(r), 0,
                local.f_82481_ * Math.cos(r) + local.f_82479_ * Math.sin(r)).m_82490_(speed);
            motion = flat.m_82520_(0, -0.22, 0);
            if (liquid != null) {
                m_6034_(m_20185_(), liquid + 0.01, m_20189_());
                // On a liquid surface, move flat without the downward pull.
                motion = flat;
            }
            // State follows the flat speed: near zero is idle, a forward sprint is a fluid or
            // ground run, anything else is a walk.
            state(flat.m_82556_() < 0.001 ? PegasusState.MOUNTED_IDLE
                : sprint && forward > 0 ? (liquid != null ? PegasusState.FLUID_RUN : PegasusState.GROUND_RUN) : PegasusState.WALK);
        }
        Vec3 start = m_20182_();
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        // Applies only to ground movement off liquid with no upward motion.
        if (!airborne && !ascend && liquid == null && motion.f_82480_ <= 0) {
            // Snap down onto a floor within reach so walking down slopes stays grounded.
            double probe = 2.001;
            // Finds how far the box can move down, up to 2.001; a result equal to -probe means
            // nothing was found within reach and the mount is left where it is.
            double actual = Shapes.m_193135_(Direction.Axis.Y, m_20191_(),
                m_9236_().m_186434_(this, m_20191_().m_82363_(0, -probe, 0)), -probe);
            if (actual > -probe + 1.0e-6) {
                if (actual < -1.0e-5) m_6478_(MoverType.SELF, new Vec3(0, actual, 0));
                m_6853_(true);
                // Vertical motion is zeroed after the snap so the -0.22 pull does not carry into
                // the next tick.
                m_20334_(motion.f_82479_, 0, motion.f_82481_);
            }
        }
        // The wider 0.5 tolerance catches surfaces reached by this tick's move, settling a gliding
        // mount onto the liquid.
        Double settledLiquid = liquidSurface(m_20182_(), 0.5);
        if (settledLiquid != null && motion.f_82480_ <= 0) {
            m_6034_(m_20185_(), settledLiquid + 0.01, m_20189_());
            m_6853_(true);
            airborne = false;
            if (state() == PegasusState.GLIDE) state(PegasusState.MOUNTED_IDLE);
        }
        // Touching ground in any flying state ends flight unless the rider is still climbing.
        if (m_20096_() && state().flying() && !ascend) {
            airborne = false;
            state(PegasusState.MOUNTED_IDLE);
        }
        Vec3 step = m_20182_().m_82546_(start);
        // Only horizontal movement feeds the speed used by runningProtection; distanceMoved adds
        // the full 3D length.
        actualSpeed = Math.hypot(step.f_82479_, step.f_82481_);
        distanceMoved += step.m_82553_();
        if (isTrial()) PeireneTrials.motion(this, start, m_20182_());
        // Contacts are reset whenever the mount is not running fast, so the next sprint can hit
        // the same targets again.
        if (runningProtection()) impact(player, start, m_20182_()); else contacts.clear();
        if (titan() >= 2) PegasusFireTrail.walk(this, player, start, m_20182_());
        // A rider over a liquid surface has m_20095_ called on it each tick, the same call the
        // tick makes on the mount.
        if (onLiquidSurface()) player.m_20095_();
        PegasusEffects.tick(this);
    }

    private boolean legal(ServerPlayer player, LivingEntity target) {
        // Excludes the mount and its rider, dead targets, targets for which m_5833_ is true,
        // allies in either direction, other pegasi and anything the rider owns. Other players
        // count only when the server flag m_129799_ holds, the rider's m_7099_ accepts them and
        // their m_7500_ is false.
        return target != this && target != player && target.m_6084_() && !target.m_5833_()
            && !target.m_7307_(player) && !player.m_7307_(target) && !(target instanceof PegasusEntity)
            && !(target instanceof OwnableEntity owned && player.m_20148_().equals(owned.m_21805_()))
            && (!(target instanceof ServerPlayer other) || (player.f_8924_.m_129799_() && player.m_7099_(other) && !other.m_7500_()));
    }

    private List<LivingEntity> swept(ServerPlayer player, Vec3 start, Vec3 end) {
        // A broad box around the move selects candidates; the exact test then checks each target's
        // inflated box against the segment raised by 1.
        AABB box = new AABB(start, end).m_82377_(1.1, 1.9, 1.1);
        Vec3 s = start.m_82520_(0, 1, 0), e = end.m_82520_(0, 1, 0);
        // A target counts if its inflated box holds the start point or the segment clips it.
        return m_9236_().m_6443_(LivingEntity.class, box, target -> legal(player, target)
            && (target.m_20191_().m_82377_(0.65, 0.95, 0.65).m_82390_(s)
            || target.m_20191_().m_82377_(0.65, 0.95, 0.65).m_82371_(s, e).isPresent()));
    }

    private void impact(ServerPlayer player, Vec3 start, Vec3 end) {
        Set<UUID> now = new HashSet<>();
        for (LivingEntity target : swept(player, start, end)) {
            now.add(target.m_20148_());
            // Targets touched last tick are skipped; a failed PegasusDamage.impact does no
            // knockback or effect, but the target still enters contacts.
            if (contacts.contains(target.m_20148_()) || !PegasusDamage.impact(this, player, target)) continue;
            impacts++;
            // Knockback uses the mount-minus-target offset as its direction.
            target.m_147240_(1.2, m_20185_() - target.m_20185_(), m_20189_() - target.m_20189_());
            PegasusEffects.hit(this, target);
        }
        // Targets already in contacts stay there while they remain within 0.4 of the mount, even
        // if this tick's sweep missed them.
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(0.4),
            candidate -> legal(player, candidate))) if (contacts.contains(target.m_20148_())) now.add(target.m_20148_());
        contacts.clear();
        contacts.addAll(now);
    }

    /**
     * Returns targets in the slice of the dash corridor between distances start and end from the
     * origin, raised by 1.
     */
    private List<LivingEntity> heroicTargets(ServerPlayer player, double start, double end) {
        Vec3 s = dashOrigin.m_82549_(dashDirection.m_82490_(start)).m_82520_(0, 1, 0);
        Vec3 e = dashOrigin.m_82549_(dashDirection.m_82490_(end)).m_82520_(0, 1, 0);
        // The coarse box is half the corridor width plus 1 wide and 4 tall each way;
        // PegasusCorridor.intersects then tests the real corridor of the tier's width and height
        // 3.8.
        return m_9236_().m_6443_(LivingEntity.class, new AABB(s, e)
            .m_82377_(TitanPegasus.heroicWidth(titan()) / 2.0 + 1.0, 4.0, TitanPegasus.heroicWidth(titan()) / 2.0 + 1.0),
            target -> legal(player, target) && PegasusCorridor.intersects(target.m_20191_(),
                s, e, TitanPegasus.heroicWidth(titan()), 3.8));
    }

    private void dash(ServerPlayer player) {
        Vec3 start = m_20182_();
        // Steps at most 2.5 per tick; if heroicDistance gave 12, the dash would take 2.5 four
        // times and then 2, ending on the fifth tick.
        double amount = Math.min(2.5, TitanPegasus.heroicDistance(titan()) - dashTravel);
        Vec3 end = start.m_82549_(dashDirection.m_82490_(amount));
        // Set directly rather than moved through collisions.
        m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
        m_20256_(dashDirection.m_82490_(amount));
        dashTravel += amount;
        // Only the slice covered on this tick is searched.
        for (LivingEntity target : heroicTargets(player, dashTravel - amount, dashTravel)) {
            if (!dashHits.add(target.m_20148_())) continue;
            float damage = PegasusDamage.heroicAmount(dashMaximum, target.m_21233_());
            // heroicHits counts only hits where m_6469_ returned true; rejected targets still stay
            // in dashHits.
            if (target.m_6469_(new PegasusDamage.Heroic(this, player, target, damage), damage)) {
                heroicHits++;
                PegasusEffects.hit(this, target);
            }
        }
        PegasusEffects.tick(this);
        // The 0.001 tolerance absorbs rounding so the final step always ends the dash.
        if (dashTravel >= TitanPegasus.heroicDistance(titan()) - 0.001) vanish(PegasusState.DESPAWN);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The trial site is written only when set, and the pair is needed together on load.
        if (m_21805_() != null) tag.m_128362_("PegasusOwner", m_21805_());
        tag.m_128405_("PegasusTitan", titan());
        tag.m_128356_("PegasusExpires", expires);
        tag.m_128405_("PegasusAge", age);
        tag.m_128379_("PegasusEnding", ending);
        tag.m_128405_("PegasusFade", fade);
        if (isTrial()) {
            tag.m_128362_("PeireneTrial", trialId());
            if (trialSite != null) tag.m_128362_("PeireneSite", trialSite);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A trial is restored only when both the trial id and the site are saved; with only one,
        // the mount loads as a non-trial mount.
        if (tag.m_128403_("PeireneTrial") && tag.m_128403_("PeireneSite")) {
            f_19804_.m_135381_(TRIAL, Optional.of(tag.m_128342_("PeireneTrial")));
            trialSite = tag.m_128342_("PeireneSite");
        }
        if (tag.m_128403_("PegasusOwner")) f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("PegasusOwner")));
        // Goes through titan(int), so saved tiers outside 0..2 are clamped.
        titan(tag.m_128451_("PegasusTitan"));
        expires = tag.m_128454_("PegasusExpires");
        age = tag.m_128451_("PegasusAge");
        ending = tag.m_128471_("PegasusEnding");
        // At least 1, so a mount saved mid-fade, or with no saved fade, is still removed on its
        // next ending tick.
        fade = Math.max(1, tag.m_128451_("PegasusFade"));
        // A mount saved while ending resumes its fade in the DESPAWN state.
        if (ending) state(PegasusState.DESPAWN);
        m_21557_(true);
        m_20242_(true);
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
