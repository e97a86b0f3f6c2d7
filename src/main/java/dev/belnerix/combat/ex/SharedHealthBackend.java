/*
 * Serves as a health backend for entities whose health lives in a MirrorSourceTrace store, chosen
 * only when the store agrees with native health within 0.002. The calls are expected in this
 * order: beforeNative records the starting value, afterNative checks whether native damage lowered
 * the store, and commit may write only after such progress and only downward. Whether damage had
 * already been seen is fixed when the backend is built and lets later hits mirror the store
 * without new progress. The per-hit fields make each instance stateful.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.combat.ex.runtime.MirrorSourceTrace;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class SharedHealthBackend implements ExHealthBackend {
    private final MirrorSourceTrace.Store store;
    private final boolean witnessedDamage;
    /**
     * initial and progressed belong to the current hit and are overwritten on the next one.
     */
    private float initial;
    private boolean progressed;

    private SharedHealthBackend(
            LivingEntity entity, MirrorSourceTrace.Store store) {
        this.store = store;
        witnessedDamage = MirrorSourceTrace.damaged(entity, store);
    }

    public static ExHealthBackend select(
            LivingEntity entity, ExHealthBackend fallback) {
        MirrorSourceTrace.Store store =
                MirrorSourceTrace.store(entity);
        return store != null && Float.isFinite(store.read())
                && Math.abs(store.read()
                - NativeHealthDispatch.health(entity)) < 0.002f
                ? new SharedHealthBackend(entity, store) : fallback;
    }

    public static Object identity(LivingEntity entity) {
        MirrorSourceTrace.Store store =
                MirrorSourceTrace.store(entity);
        // Entities backed by the same store object share an identity; others are identified by
        // their UUID.
        return store == null ? entity.m_20148_() : store;
    }

    public Object identity() {
        return store;
    }

    @Override
    public String id() {
        return "witnessed_shared_saved_data";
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
        return store.read();
    }

    @Override
    public boolean supports(LivingEntity entity) {
        float value = read(entity);
        return !entity.m_213877_() && Float.isFinite(value)
                && value >= 0 && value <= entity.m_21233_();
    }

    @Override
    public void beforeNative(LivingEntity entity, DamageSource source) {
        initial = read(entity);
    }

    @Override
    public void afterNative(LivingEntity entity, DamageSource source) {
        ExSettlement.requireCommit(entity);
        // Progress means the store dropped below its starting value without going negative, e.g.
        // 40 before and 35 after.
        progressed = read(entity) < initial && read(entity) >= 0;
        if (progressed) MirrorSourceTrace.confirmDamage(
                entity, store);
        // The store value is copied to ex$writeHealth after progress on this hit, or when damage
        // was already witnessed at construction.
        if ((progressed || witnessedDamage)
                && !entity.m_213877_()) {
            ((ExLivingAccess) entity).ex$writeHealth(
                    read(entity));
        }
    }

    public float nativeMirror(float proposed) {
        float current = store.read();
        // The stored value replaces the proposal only if it is finite, non-negative and either
        // damage was witnessed or it is below initial; e.g. initial 40, store 35 returns 35 and
        // ignores the proposal.
        return Float.isFinite(current) && current >= 0
                && (witnessedDamage || current < initial)
                ? current : proposed;
    }

    @Override
    public void commit(LivingEntity entity, float health) {
        ExSettlement.requireCommit(entity);
        // Without progress on this hit, or with a target above the current store value, commit
        // throws, so it can only lower health.
        if (!progressed || !supports(entity) || !Float.isFinite(health)
                || health < 0 || health > read(entity)) {
            throw new IllegalStateException(
                    "Shared store requires native damage evidence for this hit");
        }
        store.write(health);
        ((ExLivingAccess) entity).ex$writeHealth(read(entity));
    }
}
