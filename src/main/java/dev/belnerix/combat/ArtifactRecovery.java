/*
 * Heals a player on the server every 20 ticks by an amount built from two artifact bonuses, capped
 * at maximum health, and commits the new health through SharedGuard.
 */
package dev.belnerix.combat;

import dev.belnerix.artifact.Artifacts;
import dev.belnerix.combat.mixin.OmphalosHealthAccessor;
import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.entity.player.Player;

public final class ArtifactRecovery {
    /**
     * Example: a maximum of 20 with both bonuses gives 3 + 5 = 8; a maximum of 40 gives 4 + 8 =
     * 12; a non-finite or non-positive maximum gives 0.
     */
    public static float amount(float maximum, boolean omphalos, boolean holding) {
        if (!Float.isFinite(maximum) || maximum <= 0) return 0;
        return (omphalos ? Math.max(3.0F, maximum * 0.1F) : 0) + (holding ? Math.max(5.0F, maximum * 0.2F) : 0);
    }

    public static void tick(Player player) {
        if (player.m_9236_().f_46443_ || player.f_19797_ % 20 != 0 || !player.m_6084_() || player.m_213877_()) return;
        var maximum = player.m_21233_();
        var recovery = amount(maximum, Artifacts.OMPHALOS.isActive(player), CombatEvents.isHolding(player));
        if (recovery <= 0) return;
        var health = player.m_21223_();
        if (!Float.isFinite(health) || health >= maximum) return;
        var next = Math.min(maximum, health + recovery);
        SharedGuard.commit(player, next, () ->
                player.m_20088_().m_276349_(OmphalosHealthAccessor.omphalos$healthKey(), next, true));
    }

    private ArtifactRecovery() {}
}
