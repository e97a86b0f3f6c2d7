/*
 * A large multipart boss mob, animated with GeckoLib, that syncs its current action, action age,
 * drowsy countdown, beam end and beam aim to clients. It keeps a 64-slot ring of past yaws,
 * readable through bodyYaw, and relocates its ten DragonRegion parts each tick. Combat runs
 * through DragonCombat, incoming damage passes through DragonDefense, and movement and
 * repositioning are filtered by DragonGrounding, which is called before the inherited tick and,
 * while alive, at its end. On the server each tick also drives a boss bar, slow regeneration, the
 * drowsy countdown and the resumption of an encounter saved mid-fight.
 */
package dev.belnerix.dragon;

import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.bosshud.BossHudVisibility;
import dev.belnerix.bosshud.TrialBossBars;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ColchianDragon extends PathfinderMob implements GeoEntity {
    /**
     * Ordinal of the current DragonAction, written only by change().
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(ColchianDragon.class, EntityDataSerializers.f_135028_);
    /**
     * Ticks since the last change(); the server adds one each tick, even while dead.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(ColchianDragon.class, EntityDataSerializers.f_135028_);
    /**
     * Remaining drowsy ticks, kept at zero or above by setDrowsy; any positive value counts as
     * drowsy.
     */
    private static final EntityDataAccessor<Integer> DROWSY = SynchedEntityData.m_135353_(ColchianDragon.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Vector3f> BEAM = SynchedEntityData.m_135353_(ColchianDragon.class, EntityDataSerializers.f_268676_);
    /**
     * Beam aim as a unit vector, starting at +Z; near-zero directions are never stored.
     */
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.m_135353_(ColchianDragon.class, EntityDataSerializers.f_268676_);
    /**
     * Client-side smoothing pair: beamDirection interpolates from previousAim to visualAim by the
     * partial tick.
     */
    private Vec3 previousAim = new Vec3(0.0, 0.0, 1.0);
    private Vec3 visualAim = new Vec3(0.0, 0.0, 1.0);
    private boolean visualBeam;
    /**
     * Eased 0..1 measure of horizontal movement per tick, with the prior value kept for
     * partial-tick interpolation.
     */
    private float motionWeight;
    private float previousMotionWeight;
    /**
     * Ever-growing phase driven by distance moved.
     */
    private double stride;
    private double previousStride;
    public final DragonDefense defense = new DragonDefense(this);
    private final DragonCombat combat = new DragonCombat(this);
    public final DragonGrounding grounding = new DragonGrounding(this);
    /**
     * Ring buffer of yaw samples; headIndex points at the newest one.
     */
    private final float[] heading = new float[64];
    private int headIndex;
    /**
     * Counts ticks up to 20 between regeneration steps.
     */
    private int regen;
    public UUID court;
    public UUID trialAttempt;
    /**
     * Set when a save recorded an active encounter; consumed on the first live server tick.
     */
    private boolean restoreEncounter;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    public final ServerBossEvent bar = new ServerBossEvent(net.minecraft.network.chat.Component.m_237115_("entity.belnerix.colchian_dragon"), BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Ten parts whose entity ids follow the dragon's own id in sequence (see m_20234_).
     */
    public final DragonRegion[] regions = {
            new DragonRegion(this, 0, 1.2),
            new DragonRegion(this, 3, 1.0),
            new DragonRegion(this, 6, 0.9),
            new DragonRegion(this, 9, 0.85),
            new DragonRegion(this, 14, 0.9),
            new DragonRegion(this, 18, 0.8),
            new DragonRegion(this, 22, 0.7),
            new DragonRegion(this, 26, 0.6),
            new DragonRegion(this, 30, 0.45),
            new DragonRegion(this, 34, 0.25)};
    /**
     * Arena centre; captured from the current position on the first server tick if no saved value
     * exists.
     */
    public Vec3 home;
    /**
     * Cached animation and the action it was built for, so the controller rebuilds only when the
     * action changes.
     */
    private RawAnimation playing;
    private DragonAction played;

    public DragonCombat getCombat() {
        return this.combat;
    }

    public boolean drowsy() {
        return this.f_19804_.m_135370_(DROWSY) > 0;
    }

    public int drowsyTicks() {
        return this.f_19804_.m_135370_(DROWSY);
    }

    public void setDrowsy(int ticks) {
        this.f_19804_.m_135381_(DROWSY, Math.max(0, ticks));
    }

    public void applyPotion() {
        if (!this.m_9236_().f_46443_ && this.m_6084_()) {
            this.setDrowsy(1200);
            ((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(), 35, 2.0, 1.0, 2.0, 0.02);
        }
    }

    public void setBeam(Vec3 end) {
        this.f_19804_.m_135381_(BEAM, end.m_252839_());
    }

    public Vec3 beamEnd() {
        return new Vec3(this.f_19804_.m_135370_(BEAM));
    }

    public void setBeamDirection(Vec3 direction) {
        if (direction.m_82556_() > 1.0E-8) {
            this.f_19804_.m_135381_(AIM, direction.m_82541_().m_252839_());
        }
    }

    public Vec3 beamDirection(float partial) {
        Vec3 value = new Vec3(this.f_19804_.m_135370_(AIM));
        // The client returns the smoothed, renormalized aim with the partial clamped to 0..1; the
        // server returns the raw synced value.
        return this.m_9236_().f_46443_ ? this.previousAim.m_165921_(this.visualAim, Mth.m_14036_(partial, 0.0F, 1.0F)).m_82541_() : value;
    }

    public float motionWeight(float partial) {
        return Mth.m_14179_(partial, this.previousMotionWeight, this.motionWeight);
    }

    public double stride(float partial) {
        return Mth.m_14139_(partial, this.previousStride, this.stride);
    }

    public float bodyYaw(int ago) {
        // ago is capped at 63 and the index wraps with floorMod, e.g. headIndex 2 and ago 5 read
        // slot 61.
        return this.heading[Math.floorMod(this.headIndex - Math.min(63, ago), 64)];
    }

    public boolean contains(Vec3 at) {
        // A server-side dragon with a court defers to DragonTrial; without a home every point
        // counts as inside; otherwise the squared distance from home must be at most 1024 (radius
        // 32) and the height difference at most 22.
        if (this.court != null && !this.m_9236_().f_46443_) return DragonTrial.contains(this, at);
        if (this.home == null) return true;
        return at.m_82546_(this.home).m_165925_() <= 32.0 * 32.0 && Math.abs(at.f_82480_ - this.home.f_82480_) <= 22.0;
    }

    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        return this.regions;
    }

    public void m_20234_(int id) {
        super.m_20234_(id);
        // The null check covers calls made before this class's field initializers have run.
        if (this.regions != null)
            for (int i = 0; i < this.regions.length; i++) this.regions[i].m_20234_(id + i + 1);
    }

    public ColchianDragon(EntityType<? extends ColchianDragon> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_274367_(1.25F);
        this.m_21573_().m_7008_(false);
        // Replaces the inherited move control with DragonMoveControl.
        this.f_21342_ = new DragonMoveControl(this);
    }

    /**
     * The body rotation control copies m_146908_ into both f_20883_ and f_20885_ every time it
     * runs, so neither lags behind it.
     */
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            public void m_8121_() {
                ColchianDragon.this.f_20883_ = ColchianDragon.this.m_146908_();
                ColchianDragon.this.f_20885_ = ColchianDragon.this.m_146908_();
            }
        };
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 500.0).m_22268_(Attributes.f_22284_, 16.0).m_22268_(Attributes.f_22285_, 12.0).m_22268_(Attributes.f_22279_, 0.6).m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22281_, 20.0).m_22268_(Attributes.f_22278_, 1.0);
    }

    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, 0);
        this.f_19804_.m_135372_(AGE, 0);
        this.f_19804_.m_135372_(DROWSY, 0);
        this.f_19804_.m_135372_(BEAM, new Vector3f());
        this.f_19804_.m_135372_(AIM, new Vector3f(0.0F, 0.0F, 1.0F));
    }

    public DragonAction action() {
        // The synced ordinal is clamped into range, so a negative value reads as IDLE and an
        // oversized one as DEATH.
        return DragonAction.values()[Math.max(0, Math.min(DragonAction.values().length - 1, this.f_19804_.m_135370_(ACTION)))];
    }

    public int actionAge() {
        return this.f_19804_.m_135370_(AGE);
    }

    public void change(DragonAction next) {
        this.f_19804_.m_135381_(ACTION, next.ordinal());
        this.f_19804_.m_135381_(AGE, 0);
        // Only CHASE and RESET keep the navigator's path; every other action clears it through
        // m_26573_.
        if (next != DragonAction.CHASE && next != DragonAction.RESET) this.m_21573_().m_26573_();
    }

    public void m_8119_() {
        if (this.m_9236_().f_46443_) {
            Vec3 targetAim = new Vec3(this.f_19804_.m_135370_(AIM));
            boolean beam = DragonBeamPose.active(this);
            this.previousAim = this.visualAim;
            // When a beam starts, both aim values snap to the target so the beam does not swing in
            // from a stale direction. Otherwise the aim moves halfway each tick: from (0,0,1)
            // toward (1,0,0) it becomes (0.5,0,0.5), then normalized to about (0.707,0,0.707).
            if (beam && !this.visualBeam) {
                this.visualAim = targetAim;
                this.previousAim = targetAim;
            } else this.visualAim = this.visualAim.m_165921_(targetAim, 0.5).m_82541_();
            this.visualBeam = beam;
        }
        this.previousMotionWeight = this.motionWeight;
        this.previousStride = this.stride;
        Vec3 beforeMove = this.m_20182_();
        if (!this.m_9236_().f_46443_) this.grounding.beforeTick();
        super.m_8119_();
        // Horizontal distance moved during the inherited tick, measured against the position saved
        // before it.
        double distance = this.m_20182_().m_82546_(beforeMove).m_165924_();
        // Eases 22% of the way toward distance/0.22 capped at 1: moving 0.11 per tick sets a
        // target of 0.5, so from 0 the weight becomes 0.11.
        this.motionWeight = Mth.m_14179_(0.22F, this.motionWeight, (float) Math.min(1.0, distance / 0.22));
        // Each tick adds at most 2.0 to the stride (0.8 × 2.5).
        this.stride += Math.min(0.8, distance) * 2.5;
        // Seeds every slot with the current yaw on the first ticks, so the parts never read zeros.
        if (this.f_19797_ <= 1) this.resetHeading();
        this.headIndex = (this.headIndex + 1) % 64;
        this.heading[this.headIndex] = this.m_146908_();
        for (DragonRegion region : this.regions) region.locate();
        if (this.m_9236_().f_46443_) return;
        // Everything from here on runs only on the server.
        DragonCorrosion.register(this);
        // Resumes an encounter restored from a save: combat state is cleared, health is refilled
        // and the dragon switches to RESET.
        if (this.restoreEncounter && this.m_6084_()) {
            this.restoreEncounter = false;
            this.combat.reset();
            SharedGuard.recover(this, this.m_21233_());
            this.change(DragonAction.RESET);
        }
        if (this.home == null) this.home = this.m_20182_();
        this.f_19804_.m_135381_(AGE, this.actionAge() + 1);
        // Progress is GuardLife health over max health, floored at zero.
        this.bar.m_142711_(Math.max(0.0F, GuardLife.health(this) / this.m_21233_()));
        this.bar.m_6456_(this.drowsy() ? net.minecraft.network.chat.Component.m_237115_("entity.belnerix.colchian_dragon")
                .m_130946_(" · ")
                .m_7220_(net.minecraft.network.chat.Component.m_237110_("status.belnerix.dragon_drowsy", (this.drowsyTicks() + 19) / 20))
                : net.minecraft.network.chat.Component.m_237115_("entity.belnerix.colchian_dragon"));
        this.bar.m_6451_(this.drowsy() ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.GREEN);
        TrialBossBars.send((ServerLevel) this.m_9236_(), this.bar, 2, this.drowsy(), BossHudVisibility.engaged(this), new float[]{GuardLife.health(this)}, new float[]{this.m_21233_()});
        // A dead dragon stops here, so it gets no drowsy countdown, regeneration or combat.
        if (!this.m_6084_()) return;
        if (this.drowsy()) {
            this.setDrowsy(this.drowsyTicks() - 1);
            // Only during the first 40 ticks of a full 1200-tick drowsiness, every fourth tick: 12
            // dust points 30° apart spin 0.1 rad per tick, alternating between two colours. The
            // radius grows 0.035 per tick from 2.0, e.g. 2.7 at 1180 ticks left.
            if (this.drowsyTicks() > 1160 && this.f_19797_ % 4 == 0) {
                double radius = 2.0 + (1200 - this.drowsyTicks()) * 0.035;
                for (int i = 0; i < 12; i++) {
                    double angle = Math.PI * i / 6.0 + this.f_19797_ * 0.1;
                    ((ServerLevel) this.m_9236_()).m_8767_(new DustParticleOptions(new Vector3f(i % 2 == 0 ? 0.65F : 0.45F, i % 2 == 0 ? 0.42F : 0.10F, i % 2 == 0 ? 0.12F : 0.60F), 0.85F), this.m_20185_() + Math.cos(angle) * radius, this.m_20186_() + 1.3, this.m_20189_() + Math.sin(angle) * radius, 1, 0.0, 0.1, 0.0, 0.0);
                }
            }
        }
        if (++this.regen >= 20) {
            this.regen = 0;
            // Health above half heals 2 per second, capped at max health; at or below half it
            // heals 4, capped at half. With max 500, 240 becomes 244 and 248 becomes 250.
            // Drowsiness pauses regeneration.
            if (!this.drowsy())
                SharedGuard.recover(this, Math.min(GuardLife.health(this) > this.m_21233_() * 0.5F ? this.m_21233_() : this.m_21233_() * 0.5F, GuardLife.health(this) + (GuardLife.health(this) > this.m_21233_() * 0.5F ? 2 : 4)));
        }
        // Combat ticks only while m_21525_ is false.
        if (!this.m_21525_()) this.combat.tick();
        // Parts are relocated again because combat may have moved or turned the body since the
        // first pass.
        for (DragonRegion region : this.regions) region.locate();
        this.grounding.afterTick();
    }

    public void resetHeading() {
        Arrays.fill(this.heading, this.m_146908_());
        this.headIndex = 0;
    }

    public void m_147240_(double force, double x, double z) {
    }

    public boolean m_6094_() {
        return false;
    }

    public void m_7334_(Entity other) {
    }

    protected void m_6135_() {
        this.m_6862_(false);
    }

    public void m_6034_(double x, double y, double z) {
        // On the server, once grounding and home exist, a target outside grounding.inside is
        // refused and velocity is zeroed instead. Client calls and early calls made before those
        // fields are set pass straight through.
        if ((this.m_9236_() == null || this.m_9236_().f_46443_) || (this.grounding == null || this.home == null) || this.grounding.inside(new Vec3(x, y, z)))
            super.m_6034_(x, y, z);
        else this.m_20256_(Vec3.f_82478_);
    }

    public void m_6478_(MoverType type, Vec3 motion) {
        // Server-side motion is first reshaped by grounding.movement.
        super.m_6478_(type, this.m_9236_().f_46443_ || this.grounding == null ? motion : this.grounding.movement(motion));
    }

    /**
     * Refills health and clears combat before moving. If the box shifted onto home passes
     * m_45756_, the dragon teleports there; otherwise grounding resets where it stands and the
     * action becomes RESET, overriding the IDLE just set.
     */
    public void resetAtHome() {
        this.combat.reset();
        SharedGuard.recover(this, this.m_21233_());
        this.change(DragonAction.IDLE);
        if (this.home != null && this.m_9236_().m_45756_(this, this.m_20191_().m_82383_(this.home.m_82546_(this.m_20182_())))) {
            this.m_7678_(this.home.f_82479_, this.home.f_82480_, this.home.f_82481_, this.m_146908_(), 0.0F);
            this.grounding.reset(this.home);
        } else {
            this.grounding.reset(this.m_20182_());
            this.change(DragonAction.RESET);
        }
        this.resetHeading();
    }

    public boolean m_7301_(MobEffectInstance effect) {
        // Harmful effects are always refused; any other effect still needs the inherited check to
        // pass.
        return effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL && super.m_7301_(effect);
    }

    public boolean m_6673_(DamageSource source) {
        // Besides the tagged and typed sources, projectile damage is ignored unless
        // BossDamagePolicy verifies it or it is an Artemis true shot.
        return super.m_6673_(source) || source.m_269533_(DamageTypeTags.f_268745_) || source.m_269533_(DamageTypeTags.f_268549_) || source.m_276093_(DamageTypes.f_268722_) || source.m_276093_(DamageTypes.f_268612_) || projectile(source) && !BossDamagePolicy.verifiedEx(source) && !(source instanceof ArtemisArrowDamageSource arrow && arrow.isTrueShot());
    }

    private static boolean projectile(DamageSource source) {
        // A source is a projectile if its direct entity is one, or if it carries the f_268524_ tag
        // and is not an AresDamageSource with a positive absolute value.
        return source.m_7640_() instanceof Projectile || source.m_269533_(DamageTypeTags.f_268524_) && !(source instanceof AresDamageSource ares && ares.absolute() > 0.0F);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        // Under SharedGuard.admin, damage skips DragonDefense entirely.
        if (SharedGuard.admin(this)) return super.m_6469_(source, amount);
        if (!this.defense.begin(source, amount)) return false;
        try {
            return super.m_6469_(source, amount);
        } finally {
            // end() runs in finally, so every accepted begin() is paired with an end() even if the
            // inherited call throws.
            this.defense.end();
        }
    }

    protected void m_6153_() {
        if (this.m_9236_().f_46443_) {
            ++this.f_20919_;
            return;
        }
        // The first server pass switches to DEATH, clears combat and hides the bar; later passes
        // only count.
        if (this.action() != DragonAction.DEATH) {
            this.change(DragonAction.DEATH);
            this.combat.reset();
            this.bar.m_8321_(false);
        }
        // Removal comes after 100 ticks, the same as DEATH's duration.
        if (++this.f_20919_ >= 100) this.m_142687_(Entity.RemovalReason.KILLED);
    }

    public boolean m_6785_(double distanceSqr) {
        return false;
    }

    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Players are added to the bar in this hook and removed in its counterpart below.
        this.bar.m_6543_(player);
    }

    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bar.m_6539_(player);
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Uses a 4-tick transition. BEAM_ACTIVE plays venom_beam_hold instead of its enum
        // animation; looping actions loop, and the others play once and hold their last frame.
        registrar.add(new AnimationController(this, "body", 4, state -> {
            DragonAction current = this.action();
            if (this.playing == null || this.played != current) {
                this.played = current;
                RawAnimation raw = RawAnimation.begin();
                if (current == DragonAction.BEAM_ACTIVE)
                    this.playing = raw.thenLoop("animation.colchian_dragon.venom_beam_hold");
                else
                    this.playing = current.loop ? raw.thenLoop("animation.colchian_dragon." + current.animation) : raw.thenPlayAndHold("animation.colchian_dragon." + current.animation);
            }
            return state.setAndContinue(this.playing);
        }));
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Drowsy", this.drowsyTicks());
        // Any action other than IDLE and DEATH is saved as an ongoing encounter, which is then
        // resumed on load.
        tag.m_128379_("ActiveEncounter", this.action() != DragonAction.IDLE && this.action() != DragonAction.DEATH);
        if (this.court != null) tag.m_128362_("Court", this.court);
        if (this.trialAttempt != null) tag.m_128362_("TrialAttempt", this.trialAttempt);

        if (this.home != null) {
            tag.m_128347_("HomeX", this.home.f_82479_);
            tag.m_128347_("HomeY", this.home.f_82480_);
            tag.m_128347_("HomeZ", this.home.f_82481_);
        }
    }

    public void m_7378_(CompoundTag tag) {
        // SharedGuard can veto the whole load, leaving every field as it was.
        if (!SharedGuard.canDeserialize(this)) return;
        super.m_7378_(tag);
        this.setDrowsy(tag.m_128451_("Drowsy"));
        this.restoreEncounter = tag.m_128471_("ActiveEncounter");
        if (tag.m_128403_("Court")) this.court = tag.m_128342_("Court");
        if (tag.m_128403_("TrialAttempt")) this.trialAttempt = tag.m_128342_("TrialAttempt");
        // Fills the yaw ring with the loaded yaw so the parts start aligned.
        Arrays.fill(this.heading, this.m_146908_());
        if (tag.m_128441_("HomeX"))
            this.home = new Vec3(tag.m_128459_("HomeX"), tag.m_128459_("HomeY"), tag.m_128459_("HomeZ"));
        // A dragon loaded outside its grounding bounds is moved back to home, and grounding is
        // re-centred there.
        if (this.home != null && !this.grounding.inside(this.m_20182_())) {
            this.m_6034_(this.home.f_82479_, this.home.f_82480_, this.home.f_82481_);
            this.grounding.reset(this.home);
        }
    }
}
