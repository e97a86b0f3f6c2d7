/*
 * Runs a boss mob whose behavior lives in TalosCombat and whose damage flows through TalosDefense:
 * the damage override opens a Hit scope with begin, defers to the superclass and closes the scope
 * with end in a finally block. Each tick on a ServerLevel, combat picks a clip, animate plays it
 * through ServerAnimations, and publish copies combat state, the clip, its start tick and
 * encounter HUD data into the synced VISUAL tag. currentClip and clipSeconds read that tag when
 * f_46443_ is set. Ticks are gated by FortressData.guardActor, and SharedGuard gates kills,
 * deaths, removal and loading.
 */
package dev.belnerix.talos;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.fortress.FortressData;
import dev.belnerix.protection.SharedGuard;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.ServerAnimations;

public final class TalosEntity extends PathfinderMob implements Enemy {
	public static final float WIDTH = 2.5f, HEIGHT = 5.875f, EYES = 5.325f;
	public final TalosDefense defense = new TalosDefense(this);
	public final TalosCombat combat = new TalosCombat(this);
	private static final EntityDataAccessor<CompoundTag> VISUAL =
		SynchedEntityData.m_135353_(TalosEntity.class, EntityDataSerializers.f_135042_);
	private String clip = "idle";
	private long clipStart, holdAnimationUntil;
	/**
	 * publishPending makes the next animate replay the clip even if unchanged; it starts true and
	 * is set again after load.
	 */
	private boolean moving, publishPending = true;
	public UUID encounterId;
	public int encounterSlot;
	private Vec3 moveGoal;

	public TalosEntity(EntityType<? extends TalosEntity> type, Level level) {
		super(type, level);
		m_274367_(1);
		m_21530_();
		if (!level.f_46443_)
			ensureResistance();
	}

	public static AttributeSupplier.Builder attributes() {
		return Mob.m_21552_()
			.m_22268_(Attributes.f_22276_, 350.0)
			.m_22268_(Attributes.f_22284_, 22.0)
			.m_22268_(Attributes.f_22285_, 16.0)
			.m_22268_(Attributes.f_22278_, 1.0)
			.m_22268_(Attributes.f_22279_, 0.3315D)
			.m_22268_(Attributes.f_22277_, 48.0)
			.m_22268_(Attributes.f_22281_, 15.0);
	}

	/**
	 * Empty body, so the superclass version never runs.
	 */
	@Override
	protected void m_8099_() {
	}

	@Override
	protected float m_6431_(Pose pose, EntityDimensions size) {
		return EYES;
	}

	public AnimationTargetKey animationKey() {
		return AnimationTargetKey.entity(m_9236_(), m_20148_());
	}

	public String currentClip() {
		return m_9236_().f_46443_ ? visual().m_128461_("Clip") : clip;
	}

	/**
	 * Elapsed ticks from the clip start over 20, scaled by the clip's speed and clamped at zero:
	 * 40 ticks at speed 1.5 gives 3.0.
	 */
	public double clipSeconds() {
		long start = m_9236_().f_46443_ ? visual().m_128454_("ClipStart") : clipStart;
		return Math.max(0, m_9236_().m_46467_() - start) / 20D * TalosPacing.animationSpeed(currentClip());
	}

	/**
	 * Also selects LOOP or ONCE when animate plays a clip.
	 */
	public boolean clipLoop() {
		return Set.of("idle", "walk", "weaken_loop", "fortress_dormant").contains(currentClip());
	}

	public boolean moving() {
		return moving;
	}

	public CompoundTag visual() {
		return f_19804_.m_135370_(VISUAL);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(VISUAL, new CompoundTag());
	}

	public void publish() {
		if (m_9236_().f_46443_)
			return;
		CompoundTag visual = combat.save();
		visual.m_128359_("Clip", clip);
		visual.m_128356_("ClipStart", clipStart);
		if (encounterId != null) {
			visual.m_128362_("EncounterId", encounterId);
			visual.m_128405_("EncounterSlot", encounterSlot);
			if (m_9236_() instanceof ServerLevel server) {
				TalosEncounters.Encounter group = TalosEncounters.get(server).find(this);
				if (group != null) {
					visual.m_128362_("HudBossId", group.bar().m_18860_());
					visual.m_128405_("Alive", group.alive());
					// Current health of every encounter member, for the HUD.
					for (int index = 0; index < 4; index++) {
						// Reads four slots, matching the 0 to 3 slot range that load enforces.
						visual.m_128350_("MemberHealth" + index, group.health[index]);
						visual.m_128350_("MemberMaxHealth" + index, group.maxHealth[index]);
					}
				}
			}
		}
		f_19804_.m_135381_(VISUAL, visual);
	}

	/**
	 * atan2 of the z and x offsets in degrees, minus 90: a point straight along +z gives 0, along
	 * +x gives -90.
	 */
	public float angleTo(Vec3 point) {
		return (float) Math.toDegrees(Math.atan2(point.f_82481_ - m_20189_(), point.f_82479_ - m_20185_())) - 90F;
	}

	/**
	 * Passes degreesPerTick as the step to Mth.m_14148_, then copies the yaw to f_20883_ and
	 * m_5616_ so all three agree.
	 */
	public void face(Vec3 point, float degreesPerTick) {
		m_146922_(Mth.m_14148_(m_146908_(), angleTo(point), degreesPerTick));
		f_20883_ = m_146908_();
		m_5616_(m_146908_());
	}

	public boolean weakened() {
		return combat.weakened();
	}

	public void acceptedHit(TalosDefense.Hit hit) {
		combat.accepted(hit);
	}

	/**
	 * Reached from TalosDefense.commit as the innermost callback of GuardBoundary.write and
	 * SharedGuard.commit.
	 */
	public void writeSettledHealth(float value) {
		// Stores the already settled health value as is.
		super.m_21153_(value);
	}

	/**
	 * Keeps the goal so the tick re-issues the path and halts near it.
	 */
	public void walkTo(Vec3 destination) {
		moveGoal = destination;
		m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
			0.65);
	}

	public void halt() {
		moveGoal = null;
		m_21573_().m_26573_();
	}

	/**
	 * Skipped while a hold is active during COMBAT, and for a repeat of the current clip unless
	 * publishPending is set. clip is assigned before the play call so clipLoop reads the new clip;
	 * slam_impact and slam_recovery get a 0 blend value instead of 0.12.
	 */
	private void animate(String animation) {
		if (holdAnimationUntil > m_9236_().m_46467_()
			&& combat.action == TalosCombat.Action.COMBAT)
			return;
		if (!publishPending && animation.equals(clip))
			return;
		clip = animation;
		clipStart = m_9236_().m_46467_();
		publishPending = false;
		if (m_9236_() instanceof ServerLevel server)
			ServerAnimations.play(server, animationKey(), animation,
				TalosPacing.animationSpeed(animation),
				clipLoop() ? LoopMode.LOOP : LoopMode.ONCE,
				animation.equals("slam_impact") || animation.equals("slam_recovery") ? 0 : 0.12);
		publish();
	}

	/**
	 * Clears the hold so animate runs; revenge_fire then holds for 8 ticks so the per-tick combat
	 * clip cannot replace it during COMBAT.
	 */
	public void forceAnimation(String animation) {
		holdAnimationUntil = 0;
		animate(animation);
		if (animation.equals("revenge_fire"))
			holdAnimationUntil = m_9236_().m_46467_() + 8;
	}

	@Override
	public void m_8119_() {
		// On the server, the entity only ticks while the fortress lets it act.
		if (!m_9236_().f_46443_ && !FortressData.guardActor(this))
			return;
		m_20095_();
		// Stops navigation and horizontal velocity, keeping the vertical part, before super runs
		// so a locked Talos stays in place.
		if (!m_9236_().f_46443_ && combat.locked()) {
			m_21573_().m_26573_();
			m_20334_(0, m_20184_().f_82480_, 0);
			m_21570_(0);
			m_21564_(0);
		}
		super.m_8119_();
		if (!(m_9236_() instanceof ServerLevel))
			return;
		// Runs on tick 1 and every 20th tick; List.copyOf lets effects be removed while iterating.
		if (f_19797_ == 1 || f_19797_ % 20 == 0) {
			// Periodically strip harmful effects and restore the permanent resistance.
			for (MobEffectInstance effect : List.copyOf(m_21220_()))
				if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
					m_21195_(effect.m_19544_());
			ensureResistance();
		}
		if (moveGoal != null) {
			if (m_20238_(moveGoal) < 0.5) {
				halt();
			} else if (f_19797_ % 20 == 0) {
				// Re-issue the path to the goal once a second.
				m_21573_().m_26519_(moveGoal.f_82479_, moveGoal.f_82480_, moveGoal.f_82481_,
					0.65);
			}
		}
		// Eases yaw from f_19859_ with a 3.8999999 step, then syncs the same two fields that face
		// sets.
		m_146922_(Mth.m_14148_(f_19859_, m_146908_(), 3.8999999F));
		f_20883_ = m_146908_();
		m_5616_(m_146908_());
		double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
		// Squared horizontal displacement against 0.000025, a threshold of 0.005 per tick.
		moving = dx * dx + dz * dz > 0.000025D;
		// combat.tick runs first so animate plays the clip for this tick's state; publish also
		// runs every 5 ticks.
		combat.tick();
		animate(combat.animation());
		if (f_19797_ % 5 == 0)
			publish();
	}

	/**
	 * Reapplies when missing, at an amplifier other than 1, or when m_267577_ is false.
	 */
	private void ensureResistance() {
		MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
		if (resistance == null || resistance.m_19564_() != 1 || !resistance.m_267577_())
			m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 1, false, false, true));
	}

	@Override
	public boolean m_7301_(MobEffectInstance effect) {
		// Refuses every effect while DORMANT and every harmful one otherwise.
		if (combat.action == TalosCombat.Action.DORMANT
			|| effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
			return false;
		return super.m_7301_(effect);
	}

	/**
	 * Empty body; the superclass version never runs, as with the empty and constant-false
	 * overrides below.
	 */
	@Override
	public void m_20254_(int ticks) {
	}

	@Override
	public boolean m_142535_(float fall, float damageMultiplier, DamageSource source) {
		return false;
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
	public boolean m_6673_(DamageSource source) {
		// combat is null until field initializers run after the superclass constructor, so a call
		// during it skips the combat check; SharedGuard.admin also skips it.
		return (!SharedGuard.admin(this) && combat != null && combat.protectedNow())
			|| source.m_269533_(DamageTypeTags.f_268745_)
			|| source.m_276093_(DamageTypes.f_268671_) || super.m_6673_(source);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (m_9236_().f_46443_)
			return false;
		ensureResistance();
		// BossCore.attacked hears of every attempt, before begin may reject it.
		BossCore.attacked(this, source, amount);
		TalosDefense.Hit hit = defense.begin(source, amount);
		if (hit == null)
			return false;
		// finally pops the scope even if the superclass throws, keeping the Hit stack balanced.
		try {
			return super.m_6469_(source, amount);
		} finally {
			defense.end(hit);
		}
	}

	/**
	 * Both hooks return the amount unchanged only when the innermost hit's policy bypasses defense
	 * and the source passes verifiedEx.
	 */
	@Override protected float m_21161_(DamageSource source, float amount) {
		return defense.bypass() && BossDamagePolicy.verifiedEx(source) ? amount : super.m_21161_(source, amount);
	}
	@Override protected float m_6515_(DamageSource source, float amount) {
		return defense.bypass() && BossDamagePolicy.verifiedEx(source) ? amount : super.m_6515_(source, amount);
	}

	@Override
	public void m_6074_() {
		// Only an admin kill goes through: health is zeroed via the shared guard, then the entity dies.
		if (SharedGuard.admin(this)) {
			SharedGuard.commit(this, 0F, () -> super.m_21153_(0F));
			m_6667_(m_269291_().m_287172_());
		}
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		defense.save(tag);
		tag.m_128365_("TalosCombat", combat.save());
		// Encounter keys are written only when encounterId is set, matching the presence check on
		// load.
		if (encounterId != null) {
			tag.m_128362_("TalosEncounterId", encounterId);
			tag.m_128405_("TalosSlot", encounterSlot);
		}
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		// When SharedGuard refuses, nothing is loaded, superclass state included.
		if (!SharedGuard.canDeserialize(this))
			return;
		super.m_7378_(tag);
		// Migrate the stored movement speed attribute.
		AttributeInstance speed = m_21051_(Attributes.f_22279_);
		if (speed != null) {
			double migrated = TalosPacing.movementSpeedOnLoad(speed.m_22115_());
			// Double.compare tests exact equality, so the value is set only when the migration
			// changes it.
			if (Double.compare(migrated, speed.m_22115_()) != 0)
				speed.m_22100_(migrated);
		}
		defense.load(tag);
		if (tag.m_128403_("TalosEncounterId")) {
			encounterId = tag.m_128342_("TalosEncounterId");
			// Clamped to 0 to 3: a stored 7 loads as 3, -2 as 0.
			encounterSlot = Math.max(0, Math.min(3, tag.m_128451_("TalosSlot")));
		}
		if (tag.m_128441_("TalosCombat"))
			combat.load(tag.m_128469_("TalosCombat"));
		publishPending = true;
	}

	@Override
	public void m_6667_(DamageSource source) {
		// Returns early while dying or dead so a repeated call does not re-record the death or
		// restart the animation.
		if (SharedGuard.blockDeath(this) || combat.action == TalosCombat.Action.DYING
			|| combat.action == TalosCombat.Action.DEAD)
			return;
		super.m_6667_(source);
		// Only when m_21224_ holds after the superclass call does combat switch to DYING and the
		// death get recorded.
		if (!m_9236_().f_46443_ && m_21224_()) {
			combat.change(TalosCombat.Action.DYING);
			forceAnimation("death");
			TalosEncounters.recordDeath(this, source);
		}
	}

	@Override
	protected void m_6153_() {
		if (++f_20919_ >= 60 && !m_9236_().f_46443_)
			m_142687_(Entity.RemovalReason.KILLED);
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		if (SharedGuard.blockRemoval(this, reason))
			return;
		// Records KILLED or DISCARDED removals when m_21224_ or SharedGuard.admin holds;
		// animations stop before the superclass removal.
		if (!m_9236_().f_46443_
			&& (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED)
			&& (m_21224_() || SharedGuard.admin(this)))
			TalosEncounters.recordDeath(this, m_269291_().m_287172_());
		if (m_9236_() instanceof ServerLevel server)
			ServerAnimations.stop(server, animationKey());
		super.m_142687_(reason);
	}
}
