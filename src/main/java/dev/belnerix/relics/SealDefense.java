/*
 * Decides which hits count as eligible for the Seal relic, and gives a carried Seal a random
 * chance to cancel an eligible hit outright. `eligible` is also what `RelicDefense` uses for Seal
 * reductions and counter advances, and `carries` scans the whole inventory. The hurt handler runs
 * at lowest priority, rolls once per event, and on success cancels the event with its amount set
 * to zero. A relic pulse and a small burst of dust particles then mark the cancelled hit.
 */
package dev.belnerix.relics;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.kyknoscombat.AfterimageDamageSource;
import dev.belnerix.kyknoscombat.ArtifactSources;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.relicappearance.RelicAppearance;
import dev.belnerix.titan.TitanRelics;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class SealDefense {
    /**
     * An identity set with weak keys: `add` returns false for an event already seen, so each event
     * gets at most one roll.
     */
    private static final Set<LivingHurtEvent> CHECKED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Data-driven tags: `PHYSICAL` adds eligible damage types, and `EXEMPT` removes them.
     */
    public static final TagKey<DamageType> PHYSICAL = TagKey.m_203882_(Registries.f_268580_,
        new ResourceLocation("belnerix", "seal_confiscatable"));
    public static final TagKey<DamageType> EXEMPT = TagKey.m_203882_(Registries.f_268580_,
        new ResourceLocation("belnerix", "seal_exempt"));

    public static boolean carries(Player player) {
        // Checks every inventory slot in turn and stops at the first Seal.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
            if (player.m_150109_().m_8020_(i).m_150930_(RelicItems.SEAL)) return true;
        return false;
    }

    public static boolean eligible(Player target, DamageSource source) {
        // Revenge hits are ruled out before anything else.
        if (TrueDamageSettlement.revenge(target, source)) return false;
        Entity attacker = source.m_7639_();
        // When there is no direct attacker, the owner of a projectile takes its place.
        if (attacker == null && source.m_7640_() instanceof Projectile p) attacker = p.m_19749_();
        // The attacker must be a living entity other than the target, and neither may report the
        // other as an ally. Exempt tags and the listed types disqualify the hit.
        if (!(attacker instanceof LivingEntity actor) || actor == target || actor.m_7307_(target)
                || target.m_7307_(actor)
                || source.m_269533_(EXEMPT) || source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_269533_(DamageTypeTags.f_268490_)
                || source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)
                || source.m_276093_(DamageTypes.f_268440_)) return false;
        DamagePolicy policy = ArtifactSources.policy(source, target);
        // Either bypass flag from the artifact damage policy disqualifies the hit.
        if (policy.bypassDefense() || policy.bypassConfiscation()) return false;
        // Positive list: the hit must match the `PHYSICAL` tag, be an afterimage, match one of six
        // types, or come from an arrow.
        return source.m_269533_(PHYSICAL) || source instanceof AfterimageDamageSource || source.m_276093_(DamageTypes.f_268464_)
            || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_)
            || source.m_276093_(DamageTypes.f_268656_)
            || source.m_276093_(DamageTypes.f_268739_)
            || source.m_276093_(DamageTypes.f_268714_) || source.m_7640_() instanceof AbstractArrow;
    }

    /** Whether a roll in [0, 1) falls within the base 20% chance. */
    public static boolean triggers(float roll) { return roll >= 0 && roll < 0.20F; }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        // Skips the client side, events already cancelled, and non-positive or non-finite amounts.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || event.isCanceled() || event.getAmount() <= 0
                || !Float.isFinite(event.getAmount())) return;
        if (!ArtifactAbilityRegistry.allowed(player, "seal.confiscation")
                || !carries(player) || !eligible(player, event.getSource()) || !CHECKED.add(event)) return;
        int titan = TitanRelics.level(player, RelicItems.SEAL);
        float roll = player.m_217043_().m_188501_();
        // Success thresholds are 0.50 at titan level 2, 0.40 at level 1 and 0.20 otherwise. A roll
        // of 0.35 cancels only at titan level 1 or 2.
        if (roll >= (titan == 2 ? 0.50F : titan == 1 ? 0.40F : 0.20F)) return;
        // The event is cancelled and its amount zeroed, so later handlers see nothing to apply.
        event.setCanceled(true);
        event.setAmount(0);
        if (player instanceof ServerPlayer sp) RelicAppearance.pulse(sp, 4);
        if (player.m_9236_() instanceof ServerLevel level) {
            // Spawns five dust particles 0.65 blocks above the player's position, spread slightly
            // on each axis.
            level.m_8767_(new DustParticleOptions(new Vector3f(0.85F, 0.62F, 0.2F), 0.5F),
                player.m_20185_(), player.m_20186_() + 0.65, player.m_20189_(), 5, 0.26, 0.12, 0.26, 0.01);
        }
    }

    private SealDefense() {}
}
