/*
 * Contract for a health backend: id names the strategy, read and commit get and set health, and
 * supports says whether it still applies to an entity. The defaults assume synched receipts, no
 * isolated native call, no rollback confirmation and no-op hooks around the native call, and die
 * calls m_6667_.
 */
package dev.belnerix.combat.ex;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface ExHealthBackend {
    String id();
    float read(LivingEntity entity);
    boolean supports(LivingEntity entity);
    void commit(LivingEntity entity, float hp);

    default boolean usesSynchedHealthReceipts() { return true; }

    default boolean needsIsolatedNativeCall() { return false; }

    default boolean confirmsRollback(
            LivingEntity entity, float before, float after,
            ExSettlement.Receipt receipt) { return false; }

    default void afterNative(LivingEntity entity, DamageSource source) {}

    default void beforeNative(LivingEntity entity, DamageSource source) {}

    default void die(LivingEntity entity, DamageSource source) {
        entity.m_6667_(source);
    }

    interface Provider {
        ExHealthBackend exHealthBackend();
    }
}
