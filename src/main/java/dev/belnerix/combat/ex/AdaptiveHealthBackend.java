/*
 * Picks and runs a health backend from a HealthReadScope observation of how an entity's m_21223_
 * read resolves: through a delegate, the vanilla path, or a synched data slot. select keeps the
 * observation when its return is proven or the class passes TransparentHealthGetter, and at least
 * one of those three sources was found. Otherwise it uses the fallback if the fallback supports
 * the entity, or else builds a backend with no source, whose id is verified_standard_setter.
 * supports observes the entity again on every call and requires the same sources seen at
 * construction, and commit refuses to write unless supports holds.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.combat.ex.runtime.HealthReadScope;
import dev.belnerix.combat.ex.runtime.TransparentHealthGetter;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class AdaptiveHealthBackend implements ExHealthBackend {
    private final HealthReadScope.Delegate delegate;
    private final boolean vanilla;
    private final HealthReadScope.Slot slot;

    private AdaptiveHealthBackend(HealthReadScope.Observation observation) {
        this.delegate = observation.delegate();
        this.slot = observation.slot();
        // vanilla is kept only when no delegate was seen, so a delegated read never takes the
        // direct raw-field write path in commit.
        this.vanilla = observation.vanilla() && delegate == null;
    }

    public static ExHealthBackend select(LivingEntity entity, ExHealthBackend fallback) {
        HealthReadScope.Observation observation = observe(entity);
        if ((observation.provenReturn()
                || TransparentHealthGetter.supports(entity.getClass()))
                && (observation.delegate() != null || observation.vanilla() || observation.slot() != null)) {
            return new AdaptiveHealthBackend(observation);
        }
        if (fallback.supports(entity)) return fallback;
        // Last resort: an observation with no delegate, slot or vanilla flag, so commit goes
        // through HealthReadScope.commit with the m_21153_ setter and supports only checks the
        // numeric bounds.
        return new AdaptiveHealthBackend(new HealthReadScope.Observation(
                observation.health(), false, null, null, false));
    }

    private static HealthReadScope.Observation observe(LivingEntity entity) {
        return HealthReadScope.observe(entity, entity::m_21223_);
    }

    @Override public String id() {
        return delegate != null ? "observed_delegated_health"
                : vanilla ? "observed_vanilla_health"
                : slot != null ? "observed_synched_health" : "verified_standard_setter";
    }

    @Override public float read(LivingEntity entity) {
        return NativeHealthDispatch.health(entity);
    }

    @Override public boolean usesSynchedHealthReceipts() {
        return vanilla;
    }

    @Override public boolean needsIsolatedNativeCall() {
        return !vanilla;
    }

    @Override public boolean supports(LivingEntity entity) {
        HealthReadScope.Observation now = observe(entity);
        // Rejects non-finite or negative health and non-positive max health. It also rejects a
        // lost return proof when any source was recorded, and any change since construction in
        // slot data or key identity, the vanilla flag, delegate receiver identity or delegate
        // operation.
        if (!Float.isFinite(now.health())
                || !Float.isFinite(entity.m_21233_())
                || entity.m_21233_() <= 0.0f
                || now.health() < 0.0f
                || (delegate != null || vanilla || slot != null)
                && !now.provenReturn()
                && !TransparentHealthGetter.supports(entity.getClass())
                || slot != null
                && (now.slot() == null || slot.data() != now.slot().data()
                || slot.key() != now.slot().key())
                || vanilla && !now.vanilla()
                || delegate != null && (
                now.delegate() == null
                || now.delegate().receiver() != delegate.receiver()
                || !now.delegate().operation().equals(delegate.operation())))
            return false;
        return true;
    }

    @Override public void commit(LivingEntity entity, float hp) {
        ExSettlement.requireCommit(entity);
        if (!supports(entity) || !Float.isFinite(hp) || hp < 0
                || hp > entity.m_21233_()) throw new IllegalStateException("Invalid adaptive health commit");
        if (vanilla) {
            ((ExLivingAccess) entity).ex$writeHealth(hp);
        } else {
            HealthReadScope.commit(entity, delegate, slot, hp,
                    () -> entity.m_21153_(hp));
        }
        // After a delegated or slot commit whose native read lands within 0.002 of hp, the raw
        // field is overwritten with that native read so the two stay in step.
        if (delegate != null || slot != null) {
            if (!vanilla && Math.abs(NativeHealthDispatch.health(entity) - hp)
                    < 0.002F)
                ((ExLivingAccess) entity).ex$writeHealth(
                        NativeHealthDispatch.health(entity));
        }
    }

    @Override public void afterNative(LivingEntity entity, DamageSource source) {
        // Only delegated backends copy the native read back into the raw field after the native
        // call, and only while m_213877_ is false; the commit guard is checked first.
        if (delegate != null && !entity.m_213877_()) {
            ExSettlement.requireCommit(entity);
            ((ExLivingAccess) entity).ex$writeHealth(
                    NativeHealthDispatch.health(entity));
        }
    }

}
