/*
 * Works out how much of an incoming hit a player still takes after the Seal and Mountain Bone
 * reductions, and keeps the latest breakdown per player for `last`. `reduce` builds both
 * reductions and scales them by sword erosion. It applies them multiplicatively to the part of the
 * hit outside the fixed share. A level-2 Seal can then shrink the whole result, and `TitanRevenge`
 * gets the final say. Each rescale is mirrored into `TrueDamageSettlement` so its fixed share
 * stays in step. `ordinaryPhysicalRatio` supplies the baseline that the level-2 Seal compares
 * against.
 */
package dev.belnerix.relics;

import dev.belnerix.ares.AresSystem;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.coeus.CoeusSword;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.mirror.rite.RiteRules;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.titan.TitanRelics;
import dev.belnerix.titan.TitanRevenge;
import dev.belnerix.twins.TwinsRelics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class RelicDefense {
    /**
     * Snapshot of one completed `reduce` call. `physicalReduction` and `mountainReduction` hold
     * the Seal and Mountain fractions after erosion scaling. `remaining` is `sealUntil` minus now,
     * floored at zero.
     */
    public record Result(float incoming, float result, int stacks, double physicalReduction,
                         double mountainReduction, long remaining) {}

    /**
     * Weak keys let a player's entry go once the player object is unreferenced. Each completed
     * `reduce` overwrites the previous entry.
     */
    private static final Map<ServerPlayer, Result> LAST = new WeakHashMap<>();

    /**
     * Gives null for a player that `reduce` has never recorded.
     */
    public static Result last(ServerPlayer player) { return LAST.get(player); }

    /** Damage sources that relic reductions may apply to. */
    public static boolean reducible(DamageSource source) {
        // A source is reducible only when all four checks fail: two tags and two exact types.
        return !source.m_269533_(DamageTypeTags.f_268738_)
            && !source.m_269533_(DamageTypeTags.f_268630_)
            && !source.m_276093_(DamageTypes.f_286979_)
            && !source.m_276093_(DamageTypes.f_268724_);
    }

    public static double resistance(ServerPlayer player) {
        double value = player.m_21133_(Attributes.f_22278_);
        // A NaN or infinite attribute value counts as 0, and negative values are clamped to 0.
        if (!Double.isFinite(value)) return 0;
        return Math.max(0, value);
    }

    public static double mountain(ServerPlayer player) {
        double resistance = TwinsRelics.rawResistance(player);
        // The form `!(resistance >= 1)` also rejects NaN. All three conditions must hold or there
        // is no reduction.
        if (!TwinsRelics.carries(player, RelicItems.MOUNTAIN_BONE)
                || !ArtifactAbilityRegistry.allowed(player, "mountain.resistance")
                || !(resistance >= 1)) return 0;
        // Any titan level gives a flat 0.30. Otherwise each point of raw resistance gives 0.2,
        // capped at 1.0, so resistance 3 gives 0.6 and 5 or more gives 1.0.
        if (TwinsRelics.titan(player) > 0) return 0.30;
        return Math.min(1.0, resistance * 0.2);
    }

    public static float reduce(ServerPlayer player, DamageSource source, float amount) {
        int stacks = RelicAuthority.stacks(player);
        int seal = TitanRelics.level(player, RelicItems.SEAL);
        // With a titan Seal any reducible source qualifies, and each stack is worth 0.2, capped at
        // 1.0 at level 2 and 0.8 at level 1. Without one, only eligible sources qualify, at 0.1
        // per stack capped at 0.8, so 5 stacks give 0.5.
        double sealBase = SealDefense.carries(player)
            && ArtifactAbilityRegistry.allowed(player, "seal.resistance")
            && (seal > 0 ? reducible(source) : SealDefense.eligible(player, source))
            ? Math.min(seal == 2 ? 1.0 : 0.8, stacks * (seal > 0 ? 0.2 : 0.1)) : 0;
        double mountainBase = reducible(source) ? RiteRules.reduction(player, "mountain", mountain(player)) : 0;
        // The Seal's rite adjustment applies only to eligible sources; any other source keeps the
        // raw base.
        double sealA = SealDefense.eligible(player, source) ? RiteRules.reduction(player, "seal", sealBase) : sealBase;
        double mountainA = mountainBase;
        // Non-finite, zero, negative or abnormal amounts come back unchanged, and nothing is
        // recorded in `LAST`.
        if (!Float.isFinite(amount) || amount <= 0 || SharedGuard.abnormal(player, amount)) return amount;
        // Erosion shrinks both reductions alike: erosion 0.25 multiplies each one by 0.75.
        double individual = 1F - CoeusSword.erosion(player);
        sealA *= individual; mountainA *= individual;
        // The larger of the two fixed shares is kept out of the relic reductions. For example,
        // amount 10, fixed 2, Seal 0.4 and Mountain 0.5 give 2 + 8 × 0.6 × 0.5 = 4.4.
        float fixed = Math.max(TrueDamageSettlement.fixedPart(player, source, amount),
            BrazenTransactions.fixedHealthPart(player, source, amount));
        float result = fixed + (float)((amount - fixed) * (1 - sealA) * (1 - mountainA));
        // A level-2 Seal also scales the whole result, fixed part included, unless the source
        // matches one of the three listed exclusions.
        if (seal == 2 && !source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_) && !source.m_269533_(DamageTypeTags.f_268738_)) {
            double ordinary = TrueDamageSettlement.ordinaryRatio(player, source);
            double sealC = sealA, mountainC = mountainA;
            if (fixed > 0) {
                // With a fixed part, compare against the ordinary physical stages and the full potential relic
                // reductions.
                ordinary = ordinaryPhysicalRatio(player, amount);
                // With a fixed part present, the comparison uses the uneroded figures: 0.2 per
                // stack capped at 1, plus the full Mountain value.
                sealC = Math.min(1, stacks * 0.2);
                mountainC = mountain(player);
            }
            double eligibleRatio = Math.max(0, Math.min(1, ordinary * (1 - sealC) * (1 - mountainC)));
            double circumferenceReduction = 1 - eligibleRatio;
            // The scale never drops below 0.5. For example, ordinary 0.8, Seal 0.4 and Mountain
            // 0.5 give an eligible ratio of 0.24 and a reduction of 0.76. That yields min(0.5,
            // 0.38) = 0.38, so with no erosion the scale is 0.62.
            float fixedScale = (float)(1 - Math.min(0.5, circumferenceReduction * 0.5) * individual);
            // The fixed share in `TrueDamageSettlement` is scaled by the same factor so it matches
            // the new result.
            result *= fixedScale; TrueDamageSettlement.scaleFixed(player, source, fixedScale);
        }
        float protectedResult = TitanRevenge.reduce(player, source, result);
        // `TitanRevenge`'s change is passed on as a ratio. This is skipped when the result is 0,
        // which avoids dividing by zero.
        if (result > 0 && protectedResult != result) TrueDamageSettlement.scaleFixed(player, source, protectedResult / result);
        result = protectedResult;
        LAST.put(player, new Result(amount, result, stacks, sealA, mountainA,
            Math.max(0, RelicAuthority.state(player).sealUntil - RelicAuthority.now(player))));
        return result;
    }

    /** Eligible hits advance the Seal counter while the Seal is carried. */
    public static void wounded(ServerPlayer player, DamageSource source) {
        // The counter advances only when the Seal is carried and the hit is eligible, the same
        // test `reduce` uses for the Seal's rite adjustment.
        if (SealDefense.carries(player) && SealDefense.eligible(player, source)) RelicAuthority.wounded(player);
    }

    /** Taken ratio of ordinary physical damage before relic reductions. */
    public static double ordinaryPhysicalRatio(ServerPlayer player, float amount) {
        // A non-positive amount returns 1 at once, which keeps the final division from using a
        // zero denominator.
        if (amount <= 0) return 1;
        float value = CombatRules.m_19272_(amount, player.m_21230_(),
            (float)player.m_21133_(Attributes.f_22285_));
        MobEffectInstance resistance = player.m_21124_(MobEffects.f_19606_);
        // Each effect level removes 20%, floored at zero: amplifier 0 leaves 0.8, and amplifier 4
        // or more leaves 0.
        if (resistance != null) value *= Math.max(0, 1 - 0.2F * (resistance.m_19564_() + 1));
        // The same source value, built from the player, feeds the enchantment, Ares and
        // ExProtection steps. Each step works on the running value left by the one before.
        int enchantment = EnchantmentHelper.m_44856_(player.m_6168_(), player.m_269291_().m_269333_(player));
        value = CombatRules.m_19269_(value, enchantment);
        value = AresSystem.lowHealthDamage(player, player.m_269291_().m_269333_(player), value);
        if (ExProtectionRules.protectsNormalDamage(player)) value *= ExProtectionRules.incomingMultiplier(player, player.m_269291_().m_269333_(player));
        // The ratio is clamped to the range [0, 1].
        return Math.max(0, Math.min(1, value / amount));
    }

    private RelicDefense() {}
}
