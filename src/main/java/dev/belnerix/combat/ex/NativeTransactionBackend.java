/*
 * Provides a health backend that does not write health itself: it trusts a damage plan found by
 * NativeDamageTransform for the entity class and only checks afterwards that native damage reached
 * the requested value. select upgrades only a fallback whose id is "verified_standard_setter" and
 * only when a plan exists. lifecycle wraps an existing lifecycle for entities using this backend
 * and raises its health floor to NativePhaseBoundary's minimum. Reads go through
 * NativeHealthDispatch.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.combat.ex.runtime.NativeDamageTransform;
import dev.belnerix.combat.ex.runtime.NativePhaseBoundary;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class NativeTransactionBackend implements ExHealthBackend {
    private final NativeDamageTransform.Plan plan;

    private NativeTransactionBackend(NativeDamageTransform.Plan plan) {
        this.plan = plan;
    }

    public static ExHealthBackend select(
            LivingEntity entity, ExHealthBackend fallback) {
        // Any other fallback is returned as is, so this backend only ever replaces the verified
        // standard setter.
        if (!fallback.id().equals("verified_standard_setter")) {
            return fallback;
        }
        var transaction = NativeDamageTransform.plan(entity.getClass());
        // A null plan means the class has no usable native transaction, and the fallback stays in
        // use.
        return transaction == null ? fallback : new NativeTransactionBackend(transaction);
    }

    public static ExLifecycle lifecycle(
            LivingEntity entity, ExHealthBackend backend, ExLifecycle original) {
        // Lifecycles of entities on other backends are returned unchanged.
        if (!(backend instanceof NativeTransactionBackend)) return original;
        return new ExLifecycle() {
            @Override
            public void beforeAttack(
                    LivingEntity target, Player player) {
                original.beforeAttack(target, player);
            }

            @Override
            public String protection(LivingEntity target) {
                return original.protection(target);
            }

            @Override
            public float minimumHealth(LivingEntity target) {
                // The higher floor wins: for example, an original floor of 0 and a phase boundary
                // of 50 give 50.
                return Math.max(original.minimumHealth(target),
                        NativePhaseBoundary.minimum(target));
            }

            @Override
            public int deathTimeout() {
                return original.deathTimeout();
            }
        };
    }

    public String root() {
        return plan.root().key();
    }

    @Override
    public String id() {
        return "proven_native_damage_transaction";
    }

    @Override
    public boolean usesSynchedHealthReceipts() {
        return false;
    }

    @Override
    public boolean needsIsolatedNativeCall() {
        return true;
    }

    @Override
    public float read(LivingEntity entity) {
        return NativeHealthDispatch.health(entity);
    }

    @Override
    public boolean supports(LivingEntity entity) {
        float health = read(entity);
        // The health read must be finite and within 0 to m_21233_, and m_213877_ must be false.
        return !entity.m_213877_() && Float.isFinite(health)
                && health >= 0 && health <= entity.m_21233_();
    }

    @Override
    public void commit(LivingEntity entity, float health) {
        ExSettlement.requireCommit(entity);
        // commit writes nothing. It passes only if the natively produced health already equals the
        // request within 0.002, e.g. a request of 12.0 with a read of 12.001 passes, but 12.5
        // throws. The negated comparison also fails when the read is NaN.
        if (!Float.isFinite(health) || !(Math.abs(read(entity) - health) < 0.002f)) {
            throw new IllegalStateException(
                    "Native transaction declined or only partially accepted damage; no synthetic write");
        }
    }
}
