/*
 * Gives static entry points that pass each protection query or action to SharedGuard with the same
 * arguments and return its result unchanged.
 */
package dev.belnerix.combat;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Delegates Omphalos protection checks to SharedGuard. */
public final class OmphalosGuard {
    /**
     * Fixed damage amount of 1e20, exposed as a constant for callers.
     */
    public static final float EXECUTION_DAMAGE = 1.0e20F;

    private OmphalosGuard() {}

    public static boolean protects(Entity entity) {
        return SharedGuard.protects(entity);
    }

    public static void administratorKill(Entity entity) {
        SharedGuard.administratorKill(entity);
    }

    public static boolean abnormalDamage(LivingEntity entity, float amount) {
        return SharedGuard.abnormal(entity, amount);
    }

    /**
     * The two-argument form passes a null source, so SharedGuard receives the check without one.
     */
    public static boolean blockDamage(LivingEntity entity, float amount) {
        return SharedGuard.blockDamage(entity, null, amount);
    }

    public static boolean blockDamage(LivingEntity entity, @Nullable DamageSource source, float amount) {
        return SharedGuard.blockDamage(entity, source, amount);
    }

    public static boolean blockHealth(LivingEntity entity, float amount) {
        return SharedGuard.blockHealth(entity, amount);
    }

    public static boolean blockDeath(LivingEntity entity) {
        return SharedGuard.blockDeath(entity);
    }

    /**
     * Unlike blockDeath, this method accepts any Entity. A non-living entity makes it return
     * false, and SharedGuard is not consulted.
     */
    public static boolean blockKill(Entity entity) {
        return entity instanceof LivingEntity living && SharedGuard.blockDeath(living);
    }

    /**
     * Forwards the removal reason unchanged together with the entity.
     */
    public static boolean blockRemoval(Entity entity, Entity.RemovalReason reason) {
        return SharedGuard.blockRemoval(entity, reason);
    }
}
