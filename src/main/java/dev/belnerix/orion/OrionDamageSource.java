/*
 * Builds the damage source for one Orion arrow hit. CHARGED shots use the piercing damage type and
 * all other skills use the arrow type, with amounts fixed from the victim's and boss's maximum
 * health at creation. input is base plus magic, and magicFraction and magicSource expose the magic
 * share through MixedMagicDamage. beforeFinalProtection adjusts the reduced amount only for the
 * victim this source was built for.
 */
package dev.belnerix.orion;

import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.MixedMagicDamage;
import dev.belnerix.kyknoscombat.ExProtectionBridge;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.pegasus.PegasusBond;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Damage source for Orion's arrows. Volley hits carry part of their damage as magic.
 */
public final class OrionDamageSource extends DamageSource implements OutgoingDamageContext, MixedMagicDamage {
  public static final ResourceKey<DamageType> PIERCING = ResourceKey.m_135785_(
      Registries.f_268580_, new ResourceLocation("belnerix", "orion_piercing_hunt"));

  public final OrionTuning.Skill skill;
  public final float base, bonus, magic;
  private final LivingEntity victim;
  private final Vec3 incoming;

  public OrionDamageSource(OrionEntity boss, LivingEntity victim, Vec3 incoming,
                           OrionTuning.Skill skill, boolean underdog) {
    super(boss.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
        .m_246971_(skill == OrionTuning.Skill.CHARGED ? PIERCING : OrionBallistics.DAMAGE), boss, boss);
    this.victim = victim;
    this.incoming = incoming;
    this.skill = skill;
    // CHARGED deals 15% of the victim's maximum health: a 200-health victim gets a base of 30.
    // Other skills deal a flat 12.
    base = skill == OrionTuning.Skill.CHARGED ? victim.m_21233_() * 0.15F
        : 12.0F;
    // Volley adds 5% of the victim's maximum health as magic. For 200 health that is 10, so input
    // is 22 and magicFraction is 10/22, about 0.45.
    magic = skill == OrionTuning.Skill.VOLLEY
        ? victim.m_21233_() * 0.05F : 0.0F;
    // The bonus is 1% of the boss's maximum health, and only for QUICK shots flagged as underdog.
    this.bonus = skill == OrionTuning.Skill.QUICK && underdog
        ? boss.m_21233_() * 0.01F : 0.0F;
  }

  public float input() { return base + magic; }
  @Override public float magicFraction() { return magic / input(); }
  @Override public DamageSource magicSource() { return victim.m_269291_().m_269104_(m_7640_(), m_7639_()); }

  /**
   * Reports the start of the arrow's step, as passed in by OrionBallistics, as the position the
   * hit came from.
   */
  @Override public Vec3 m_7270_() { return incoming; }
  public boolean m_269014_() { return true; }
  @Override public float armorFraction() {
    // CHARGED shots count armor fully, other skills at 0.7.
    return skill == OrionTuning.Skill.CHARGED ? 1.0F : 0.7F;
  }

  /** Only adjusts damage dealt to the victim this source was created for. */
  @Override
  public float beforeFinalProtection(LivingEntity target, float reduced) {
    // Other targets, non-finite amounts and negative amounts pass through unchanged.
    if (!PegasusBond.sameLife(target, victim) || !Float.isFinite(reduced) || reduced < 0.0F) return reduced;
    if (skill == OrionTuning.Skill.CHARGED) {
      // CHARGED ignores the already reduced amount and re-protects from base.
      return ExProtectionBridge.protect(target, this, base);
    }
    reduced = skill == OrionTuning.Skill.QUICK
        ? Math.max(reduced, BrazenTransactions.withBonusFloor(target, this, target.m_21233_() * 0.05F)) : reduced;
    return skill == OrionTuning.Skill.QUICK ? ExProtectionRules.cap(target, this, reduced) : reduced;
  }
}
