/*
 * Defines the signature-blade damage type key, builds plain damage sources of that type for a
 * KyknosFighter, and scales raw damage by difficulty.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class CombatDamage {
    public static final ResourceKey<DamageType> WEAPON = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", "signature_blade"));

    public static DamageSource weapon(KyknosFighter boss) {
        // Looks up the type in the boss level's registry, so the key must be present there.
        return new DamageSource(boss.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(WEAPON), boss);
    }

    public static float scale(Difficulty difficulty, float damage) {
        return switch (difficulty) {
            // Easy halves and adds 1 but never exceeds the input: 10 gives 6, and 1 stays 1 since
            // 1.5 is capped. Hard multiplies by 1.5, and every other difficulty leaves damage
            // unchanged.
            case EASY -> Math.min(damage, damage * 0.50F + 1.0F);
            case HARD -> damage * 1.50F;
            default -> damage;
        };
    }

    private CombatDamage() {
    }
}
