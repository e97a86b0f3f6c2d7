/*
 * Damage source for a KyknosFighter's blade hits that carries flags steering how the hit is
 * settled. It reports extra bypass tags for true strikes and a lower armor fraction for strong
 * hits. In beforeFinalProtection it rebuilds the amount through ExProtectionBridge with a bonus,
 * applies a floor of 5% of the target's m_21233_, adds compensation for piercing hits, and finally
 * caps the result through ExProtectionRules.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.pegasus.PegasusBond;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class AfterimageDamageSource extends DamageSource implements OutgoingDamageContext {
    public final boolean piercing;
    public final boolean trueStrike;
    public final boolean strong;
    private final LivingEntity victim;
    public final float intended;
    public final float bonus;
    public final float compensation;

    public AfterimageDamageSource(KyknosFighter boss, LivingEntity victim, float physical, boolean piercing, boolean trueStrike, boolean strong) {
        // The default bonus is one hundredth of the boss's m_21233_, so 300 gives 3.
        this(boss, victim, physical, piercing, trueStrike, strong, boss.m_21233_() * 0.01F);
    }

    public AfterimageDamageSource(KyknosFighter boss, LivingEntity victim, float physical, boolean piercing, boolean trueStrike, boolean strong, float bonus) {
        super(boss.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(CombatDamage.WEAPON), boss);
        this.bonus = bonus;
        this.victim = victim;
        this.piercing = piercing;
        this.trueStrike = trueStrike;
        this.strong = strong;
        this.intended = physical;
        // Only piercing hits get compensation: 10% of the victim's m_21233_, so 40 gives 4.
        this.compensation = piercing ? victim.m_21233_() * 0.1F : 0.0F;
    }

    @Override
    public boolean m_269533_(TagKey<DamageType> tag) {
        // True strikes answer yes to these three tags on top of whatever the underlying type
        // reports.
        if (trueStrike && (tag == DamageTypeTags.f_268490_
                || tag == DamageTypeTags.f_268630_ || tag == DamageTypeTags.f_268413_)) {
            return true;
        }
        return super.m_269533_(tag);
    }

    @Override
    public float armorFraction() {
        // Gives 0.2 only for strong hits that are not true strikes, and 1 otherwise.
        return strong && !trueStrike ? 0.2F : 1.0F;
    }

    @Override
    public float beforeFinalProtection(LivingEntity target, float amount) {
        // Leaves the amount untouched unless PegasusBond.sameLife matches the target to the
        // intended victim and the amount is finite and non-negative.
        if (!PegasusBond.sameLife(target, victim) || !Float.isFinite(amount) || amount < 0.0F) return amount;
        // True strikes ignore the incoming amount and run intended + bonus through protection from
        // scratch. Other hits add the bonus to what arrived.
        float settled = trueStrike ? ExProtectionBridge.protect(target, this, intended + bonus)
                : ExProtectionBridge.addBonus(target, this, amount, bonus);
        // The floor comes before compensation and the cap comes last, so the cap bounds
        // everything. With m_21233_ 40 the floor is 2, so 0.5 becomes 2.
        settled = Math.max(settled, target.m_21233_() * 0.05F);
        if (piercing) settled = ExProtectionBridge.addBonus(target, this, settled, compensation);
        return ExProtectionRules.cap(target, this, settled);
    }
}
