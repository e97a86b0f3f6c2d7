/*
 * Supplies an armor fraction and maps an attacker's damage amount to a float.
 */
package dev.belnerix.kyknoscombat.api;

import net.minecraft.world.entity.LivingEntity;

public interface OutgoingDamageContext {
    float armorFraction();
    float beforeFinalProtection(LivingEntity attacker, float amount);
}
