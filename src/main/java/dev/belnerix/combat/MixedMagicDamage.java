package dev.belnerix.combat;

import net.minecraft.world.damagesource.DamageSource;

/**
 * Contract for damage that carries two parts: a physical primary and a magic payload.
 */
public interface MixedMagicDamage {
    /** Fraction of the damage that is magic. */
    float magicFraction();

    /** Source used for the magic part. */
    DamageSource magicSource();
}
