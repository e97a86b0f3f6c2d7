/*
 * Computes a multiplier for the damage an attack deals to a target. Sources that copied()
 * classifies as derived return exactly 1, so damage that was already scaled is not scaled again.
 * For other sources, a living attacker's suppression effect lowers the factor. For a server-player
 * attacker, twin-relic resistance and the moon-chasing eye raise it. The product is capped at
 * 1,000,000, and a non-finite product falls back to 1.
 */
package dev.belnerix.titan;

import dev.belnerix.ModItems;
import dev.belnerix.ares.AresSystem;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.heracles.HeraclesWoundSource;
import dev.belnerix.orionextras.MoonEyeCooldowns;
import dev.belnerix.relics.RelicSecondarySource;
import dev.belnerix.twins.TwinsRelics;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class TitanCombat {
    /**
     * Relic secondary kinds EYE_HOUND, PEGASUS_IMPACT and PEGASUS_HEROIC fall through to the final
     * check and are not copied; every other relic kind returns true.
     */
    public static boolean copied(DamageSource source) {
        if (source instanceof RelicSecondarySource secondary) switch (secondary.relicKind()) {
            case EYE_HOUND, PEGASUS_IMPACT, PEGASUS_HEROIC -> {
            }
            default -> {
                return true;
            }
        }
        return source instanceof HeraclesWoundSource || source instanceof TitanRepaymentSource;
    }

    public static float output(LivingEntity target, DamageSource source) {
        if (copied(source)) return 1.0F;
        double factor = 1.0;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            MobEffectInstance suppression = TitanRelicEffects.SUPPRESSION == null ? null
                    : OwnedEffectStorage.get(attacker, TitanRelicEffects.SUPPRESSION);
            if (suppression != null && !AresSystem.denied(attacker, TitanRelicEffects.SUPPRESSION)) {
                // An amplifier above 0 halves the output; amplifier 0 cuts it to 70%. The effect
                // is skipped when SUPPRESSION is null or AresSystem denies it.
                factor *= suppression.m_19564_() > 0 ? 0.50 : 0.70;
            }
            if (attacker instanceof ServerPlayer player) {
                int bone = TwinsRelics.titan(player);
                if (bone > 0) {
                    TwinsRelics.refresh(player);
                    // Example: a raw resistance of 0.5 with bone level 2 gives 1 + 0.5 × 0.40 =
                    // 1.20; with bone level 1 it gives 1.15.
                    factor *= 1 + TwinsRelics.rawResistance(player) * (bone == 2 ? 0.40 : 0.30);
                }
                if (TitanRelics.level(player, ModItems.MOON_CHASING_EYE.get()) == 2 && player.m_9236_() == target.m_9236_()
                        && MoonEyeCooldowns.get(player.f_8924_).remaining(player.f_8924_, player.m_20148_()) == 0L) {
                    // Applies only when the eye is at level 2, both entities share the same level
                    // object and no cooldown remains. The bonus is 0.01 per unit of m_20270_,
                    // capped at 0.50: a value of 30 gives 1.30, and 80 gives 1.50.
                    factor *= 1 + Math.min(0.50, player.m_20270_(target) * 0.01);
                }
            }
        }
        return Double.isFinite(factor) ? (float) Math.min(1_000_000.0, factor) : 1.0F;
    }

    private TitanCombat() {}
}
