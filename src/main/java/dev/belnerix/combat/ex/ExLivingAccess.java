/*
 * Accessor methods applied to LivingEntity by cast, to read and write raw health, credit an
 * attacker, test death and try a totem for a damage source.
 */
package dev.belnerix.combat.ex;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public interface ExLivingAccess {
    float ex$rawHealth();
    void ex$writeHealth(float health);
    void ex$credit(Player attacker, DamageSource source);
    boolean ex$dead();
    boolean ex$totem(DamageSource source);
}
