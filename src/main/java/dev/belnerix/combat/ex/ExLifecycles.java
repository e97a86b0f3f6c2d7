/*
 * Resolves the ExLifecycle for an entity. An entity that provides its own wins, and a
 * PathfinderMob registered as a boss gets an anonymous lifecycle. Anything else goes to
 * RuntimeRecoveryLifecycle.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.bosscore.BossState;
import dev.belnerix.coeus.CoeusEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public final class ExLifecycles {
    public static ExLifecycle of(LivingEntity entity) {
        if (entity instanceof ExLifecycle.Provider provider) {
            return provider.exLifecycle();
        }
        if (entity instanceof PathfinderMob && BossRegistry.isBoss(entity)) {
            return new ExLifecycle() {
                @Override
                public void beforeAttack(LivingEntity e, Player p) {
                    // For a CoeusEntity, passes combat.provoked the value that
                    // m_269291_().m_269075_ builds for the attacking player.
                    if (e instanceof CoeusEntity c) {
                        c.combat.provoked(e.m_269291_().m_269075_(p));
                    }
                }
                @Override
                public String protection(LivingEntity e) {
                    // Reports the BossState name as the protection, or empty when presentation
                    // returns null; it reads the captured entity, not the parameter e.
                    BossState s = BossCore.presentation((PathfinderMob) entity);
                    return s == null ? "" : s.name();
                }
            };
        }
        return RuntimeRecoveryLifecycle.of(entity);
    }
    private ExLifecycles() {}
}
