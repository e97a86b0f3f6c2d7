/*
 * Provides three Hermes abilities: a feather-armor defense that cancels large hits, a shared test
 * for which entities count as hostile targets, and Copper Release, which fires a feather at each
 * target nearby. `beforeDefense` runs on a hurt event and, when it cancels the hit, notifies the
 * Twins and Ares damage hooks. It also throttles its particle and sound effect with a tick stamp
 * stored in the player's persistent data. `release` uses `target` to filter entities within five
 * blocks and launches one `HermesCopperFeather` per target.
 */
package dev.belnerix.hermes;

import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.stymphalus.StymphalusModule;
import dev.belnerix.twins.TwinsDamage;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.joml.Vector3f;

/** Hermes feather armor defense, shared target selection and Copper Release dispatch. */
public final class ImperviousHermes {
	public static final String RELEASE = "belnerix:hermes_copper_release";
	public static final TagKey<DamageType> BYPASS = TagKey.m_203882_(Registries.f_268580_,
			new ResourceLocation("belnerix", "bypasses_hermes_feather_armor"));
	private static final String SPARK = "belnerix:hermes_last_spark";
	private static final DustParticleOptions COPPER = new DustParticleOptions(new Vector3f(.83F, .57F, .25F), .7F);

	/** Returns true only for a finite hit of at least a tenth of max health that has been fully prevented. */
	public static boolean beforeDefense(LivingHurtEvent event) {
		// Any earlier cancellation, a non-server player, missing impervious power, a dead player
		// or a disallowed ability leaves the event untouched.
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)
				|| !HermesPowers.impervious(p) || !p.m_6084_()
				|| !ArtifactAbilityRegistry.allowed(p, p.m_6844_(EquipmentSlot.FEET),
						"hermes.feather_armor")) return false;
		float incoming = event.getAmount();
		float max = p.m_21233_();
		DamageSource source = event.getSource();
		// The threshold is a tenth of max health: with max 20, a 1.9 hit passes through while 2.0
		// is cancelled. Tagged bypass sources and the two listed damage types are never blocked.
		if (!Float.isFinite(incoming) || !Float.isFinite(max) || incoming <= 0F || max <= 0F
				|| SharedGuard.admin(p) || source.m_269533_(BYPASS)
				|| source.m_269533_(DamageTypeTags.f_268738_)
				|| source.m_276093_(DamageTypes.f_286979_)
				|| source.m_276093_(DamageTypes.f_268724_)
				|| SharedGuard.abnormal(p, incoming)
				|| incoming < max * .1F) return false;
		event.setCanceled(true);
		// Once cancelled, the other damage systems are told that the hit was prevented and that
		// zero damage was completed.
		TwinsDamage.prevent(p, source);
		AresDamageHooks.completedEvents(p, source, 0F);
		long now = p.m_9236_().m_46467_();
		CompoundTag tag = p.getPersistentData();
		// The spark fires on the first block, then at most once every 4 ticks, so rapid repeated
		// hits do not flood the effects.
		if (!tag.m_128441_(SPARK) || now - tag.m_128454_(SPARK) >= 4) {
			tag.m_128356_(SPARK, now);
			p.m_284548_().m_8767_(COPPER, p.m_20185_(), p.m_20186_() + .55D, p.m_20189_(), 5, .28D, .35D, .28D, .015D);
			p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11744_,
					SoundSource.PLAYERS, .30F, 1.8F);
		}
		return true;
	}

	public static boolean target(Player owner, LivingEntity target) {
		// Excludes the owner, dead or removed entities, entities failing the attackability check,
		// and armor stands.
		if (target == owner || !target.m_6084_() || target.m_213877_() || !target.m_6097_()
				|| target instanceof ArmorStand) return false;
		// The ally check applies only to non-players; players are judged by the block below.
		if (!(target instanceof Player) && (owner.m_7307_(target) || target.m_7307_(owner))) return false;
		if (target instanceof TamableAnimal tamed && tamed.m_21830_(owner)) return false;
		if (target instanceof OwnableEntity ownable && owner.m_20148_().equals(ownable.m_21805_())) return false;
		// Another player counts only if in neither of the two excluded modes, passes the owner's
		// check against them, and the server's flag allows it.
		if (target instanceof Player other) {
			if (other.m_7500_() || other.m_5833_() || !owner.m_7099_(other)
					|| owner.m_20194_() == null || !owner.m_20194_().m_129799_()) return false;
		}
		return !target.m_20147_();
	}

	public static void release(ServerPlayer p) {
		if (!ArtifactAbilityRegistry.allowed(p, p.m_6844_(EquipmentSlot.FEET),
				"hermes.feather_fan")) return;
		double base = p.m_21133_(Attributes.f_22284_);
		if (!Double.isFinite(base) || base <= 0D) return;
		// Damage is the full attribute value when the titan level is above zero, otherwise half; a
		// base of 8 gives 8 or 4.
		float damage = (float) (base * (HermesPowers.titan(p) > 0 ? 1D : .5D));
		if (!Float.isFinite(damage) || damage <= 0F) return;
		// The release time is stored before any target is found, so it is recorded even when no
		// feathers are launched.
		p.getPersistentData().m_128356_(RELEASE, HermesPowers.now(p));
		List<LivingEntity> targets = p.m_284548_().m_6443_(LivingEntity.class,
				p.m_20191_().m_82400_(5D), t -> p.m_20280_(t) <= 25D && target(p, t));
		int ordinal = 0;
		for (LivingEntity t : targets) {
			// Golden-angle spacing spreads the feathers around the player.
			double angle = ordinal++ * 2.399963229728653D;
			// Because `ordinal` is incremented first, the heights cycle .84, 1.0, .68 for targets
			// 1, 2 and 3, each on a .26 radius ring.
			Vec3 origin = p.m_20182_().m_82520_(Math.cos(angle) * .26D, .68D + ordinal % 3 * .16D,
					Math.sin(angle) * .26D);
			HermesCopperFeather feather = StymphalusModule.HERMES_FEATHER.get().m_20615_(p.m_284548_());
			// A failed entity creation skips only that target; the remaining feathers still
			// launch.
			if (feather == null) continue;
			feather.launch(p, t, origin, damage);
			p.m_284548_().m_7967_(feather);
		}
		p.m_284548_().m_8767_(COPPER, p.m_20185_(), p.m_20186_() + .2D, p.m_20189_(), 12, .5D, .08D, .5D, .04D);
		p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11672_,
				SoundSource.PLAYERS, .65F, 1.5F);
		// The second sound plays only when at least one target was found.
		if (!targets.isEmpty()) p.m_284548_().m_5594_(null, p.m_20183_(),
				SoundEvents.f_12520_, SoundSource.PLAYERS, .45F, 1.7F);
	}
	private ImperviousHermes() {}
}
