package dev.belnerix.kyknoscombat.api;

import net.minecraft.world.entity.LivingEntity;

/** Supplies the damage policy to apply against a given entity. */
public interface DamagePolicySource {
    /**
     * Any policy returned has already passed the finite, non-negative minimum-damage check.
     */
    DamagePolicy kyknosDamagePolicy(LivingEntity byOath);
}
