/*
 * Exposes an incoming hit's source, policy, damage amounts and whether it is committed.
 */
package dev.belnerix.kyknoscombat.api;

import net.minecraft.world.damagesource.DamageSource;

public interface IncomingDamageContext {
    DamageSource source();
    DamagePolicy policy();
    float incomingDamage();
    float healthLost();
    boolean committed();
}
