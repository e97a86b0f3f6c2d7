/*
 * Changes the damage a player deals while they have the FRENZY effect. It only does this for hits
 * that ordinary() accepts as the player's own plain melee or projectile strikes. hurt() filters
 * each LivingHurtEvent on the effect, the ordinary check with artifact exclusion, and a finite
 * positive amount. It then calls WineFrenzy.refresh and multiplies the amount by
 * ThyrsusRules.damage, using a random draw and the effect's amplifier. APPLIED holds the event
 * objects already scaled, so one event is multiplied at most once.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.ModEffects;
import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.ImaginationDamageSource;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.heracles.HeraclesAmmo;
import dev.belnerix.kyknoscombat.api.DamagePolicySource;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.relics.RelicSecondarySource;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Applies Frenzy to the ordinary melee/ranged damage its carrier deals. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class ThyrsusDamage {
    /**
     * Damage types in belnerix:frenzy_immune_damage_types are refused by ordinary() when
     * excludeArtifacts is true.
     */
    public static final TagKey<DamageType> IMMUNE = TagKey.m_203882_(
            Registries.f_268580_, new ResourceLocation("belnerix", "frenzy_immune_damage_types"));
    /**
     * Weak keys let an event leave the set once nothing else references it. A false result from
     * add() is what stops a second scaling of the same event.
     */
    private static final Set<LivingHurtEvent> APPLIED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The source's m_7639_() must be the player. Then the hit must either be direct (m_7640_() is
     * the player) with the listed melee type or a qualifying spear or gauntlet strike, or come
     * from a Projectile whose m_19749_() is the player with one of three listed types or a
     * non-true-shot Artemis arrow.
     */
    public static boolean ordinary(DamageSource source, ServerPlayer player, boolean excludeArtifacts) {
        if (source.m_7639_() != player) {
            return false;
        }
        // A spear strike qualifies only when it is neither absolute nor a sweep. The flag feeds
        // both branches below and the rejection step.
        boolean spear = source instanceof SpearDamageSource spearStrike
                && !spearStrike.isAbsoluteStrike() && !spearStrike.isSweep();
        boolean gauntlet = source instanceof AresDamageSource aresStrike && aresStrike.melee();
        boolean bow = source instanceof ArtemisArrowDamageSource arrowStrike && !arrowStrike.isTrueShot();
        boolean melee = source.m_7640_() == player
                && (source.m_276093_(DamageTypes.f_268464_) || spear || gauntlet);
        boolean projectile = source.m_7640_() instanceof Projectile arrow
                && arrow.m_19749_() == player
                && (source.m_276093_(DamageTypes.f_268739_) || source.m_276093_(DamageTypes.f_268714_)
                || source.m_276093_(DamageTypes.f_268425_) || bow);
        // For example, a projectile owned by some other entity matches neither branch.
        if (!melee && !projectile) {
            return false;
        }
        // Reject artifact damage sources.
        if (source instanceof ImaginationDamageSource
                || source instanceof RelicSecondarySource
                || (source instanceof AresDamageSource aresSource && !aresSource.melee())
                || (source instanceof SpearDamageSource spearSource && !spear)
                || (source instanceof ArtemisArrowDamageSource arrowSource && !bow)) {
            // A sweeping SpearDamageSource that also carries the vanilla melee type would pass the
            // melee test above, but it is still refused here.
            return false;
        }
        // With excludeArtifacts false, the check ends here. Otherwise it refuses the IMMUNE tag,
        // arrows marked by HeraclesAmmo, and DamagePolicySource or OutgoingDamageContext sources.
        // A qualifying spear strike bypasses only those last two interface checks.
        return !excludeArtifacts || (!source.m_269533_(IMMUNE) && !(source.m_7640_() instanceof AbstractArrow arrow
                && HeraclesAmmo.marked(arrow))
                && (spear || !(source instanceof DamagePolicySource
                || source instanceof OutgoingDamageContext)));
    }

    /**
     * LOW priority runs after normal and higher listeners, so the multiplier applies to the amount
     * they left.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        // APPLIED.add is tested last, so only events that pass every other check are recorded.
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !player.m_21023_(ModEffects.FRENZY.get())
                || !ordinary(event.getSource(), player, true)
                || !Float.isFinite(event.getAmount())
                || event.getAmount() <= 0.0F || !APPLIED.add(event)) {
            return;
        }
        // Refreshing first lowers an amplifier above the player's current cap before it is read
        // below.
        WineFrenzy.refresh(player);
        // The multiplier is base plus draw: 0.5, 0.8 or 1.0 for amplifier 0, 1 or 2. For example,
        // 10 damage at amplifier 1 with draw 0.25 becomes 10.5.
        event.setAmount((float) (event.getAmount() * ThyrsusRules.damage(
                player.m_217043_().m_188500_(),
                player.m_21124_(ModEffects.FRENZY.get()).m_19564_())));
    }

    private ThyrsusDamage() {}
}
