/*
 * Per-entity combat hooks whose defaults do nothing before an attack, report an empty protection
 * name, allow zero minimum health and give a death timeout of 1200; Provider lets an entity supply
 * its own.
 */
package dev.belnerix.combat.ex;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public interface ExLifecycle {
    default void beforeAttack(LivingEntity entity, Player attacker) {}

    default String protection(LivingEntity entity) { return ""; }

    default float minimumHealth(LivingEntity entity) { return 0f; }

    default int deathTimeout() { return 1200; }

    interface Provider {
        ExLifecycle exLifecycle();
    }
}
