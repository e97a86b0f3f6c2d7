package dev.belnerix.heracles;

import dev.belnerix.fleece.FleeceHealing;
import dev.belnerix.fleece.FleeceInventory;
import dev.belnerix.fleece.FleeceSystem;

import java.util.IdentityHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/** Records heal requests in the wound ledger, both for posted heal events and for direct recoveries. */
public final class HealingRequests {
    // Entity whose Hebe revival is currently being written on this thread.
    private static final ThreadLocal<LivingEntity> PROTECTED_RECOVERY = new ThreadLocal<>();
    /**
     * Identity comparison, so only the entity passed to recovery() matches, and only while its
     * write runs on this thread.
     */
    public static boolean protectedRecovery(LivingEntity entity) { return PROTECTED_RECOVERY.get()==entity; }
    /**
     * attempted is a double so repeated rescaling in amountChanged loses little precision;
     * suppressing stops rebasing while suppress() changes the amount.
     */
    private static final class Pending { double attempted; boolean suppressing; Pending(float amount){attempted=amount;} }
    /**
     * Keyed by event identity and held per thread, so nested posts on one thread each keep their
     * own pending request.
     */
    private static final ThreadLocal<IdentityHashMap<LivingHealEvent,Pending>> PENDING = ThreadLocal.withInitial(IdentityHashMap::new);

    /** Posts a normal LivingHealEvent; Fleece only enhances ordinary healing. */
    public static boolean post(IEventBus bus, LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        float amount = event.getAmount();
        // The negated comparison also catches NaN. Rejected amounts and entities are posted
        // without touching the ledger.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || !(amount > 0f) || !Float.isFinite(amount))
            return bus.post(event);
        WoundLedger.expire(entity);
        // With no ledger snapshot there is nothing to track, so the event is only posted.
        if (WoundLedger.snapshot(entity) == null) return bus.post(event);
        Pending pending = new Pending(amount);
        var map = PENDING.get();
        // Registered before posting so that amountChanged and suppress, called during the post,
        // find this request.
        map.put(event, pending);
        try {
            boolean canceled = bus.post(event);
            // The rebased attempted amount, not the final event amount. Example: a post of 4
            // raised to 6 by a listener, then halved by suppress to 3, still records 6.
            double request = pending.attempted;
            if (entity instanceof ServerPlayer p
                    && !FleeceHealing.regenerating() && !FleeceSystem.blocked(p)) {
                var binding = FleeceInventory.active(p);
                // Only the recorded request is scaled. Example: request 6 with enhancement 0.25
                // records 7.5.
                if (binding != null) request *= 1d + FleeceHealing.enhancement(binding.reserve());
            }
            // Recorded even when the event was canceled.
            if (!WoundLedger.titanWound(entity))
                WoundLedger.record(entity, request, FleeceHealing.regenerating()
                        ? "fleece_regeneration" : "normal");
            return canceled;
        } finally { map.remove(event); if (map.isEmpty()) PENDING.remove(); }
    }
    /** Rebases an attempted request after a relative heal change. */
    public static void amountChanged(LivingHealEvent event, float amount) {
        Pending pending = PENDING.get().get(event);
        if (pending == null || pending.suppressing) return;
        float old = event.getAmount();
        // Scales by the relative change. Example: attempted 5 with the event going from 4 to 8
        // becomes 10. If the old amount is not positive and finite there is no ratio, so attempted
        // resets to the new amount. Invalid new amounts leave attempted unchanged.
        if (amount > 0f && Float.isFinite(amount))
            pending.attempted = old > 0f && Float.isFinite(old)
                    ? pending.attempted * ((double) amount / old) : amount;
    }
    /** Avoids recursive attempted-request rebasing during reaction suppression. */
    public static void suppress(LivingHealEvent event, float multiplier) {
        Pending pending = PENDING.get().get(event);
        // Untracked events are still multiplied.
        if (pending == null) { event.setAmount(event.getAmount() * multiplier); return; }
        // The previous flag is restored so a nested suppress call cannot clear an outer one.
        boolean old = pending.suppressing; pending.suppressing = true;
        try { event.setAmount(event.getAmount() * multiplier); }
        finally { pending.suppressing = old; }
    }
    /** Records a heal that is applied without a LivingHealEvent. */
    public static void forced(LivingEntity entity, double amount, String source) {
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || !(amount > 0d) || !Double.isFinite(amount)) return;
        WoundLedger.expire(entity);
        if (!WoundLedger.titanWound(entity)) WoundLedger.record(entity, amount, source);
    }

    /**
     * Runs a direct health write and records it. Hebe revivals are marked as
     * protected recovery while the write runs; under a titan wound the actual
     * health change is recorded instead of the request.
     */
    public static void recovery(LivingEntity entity, double requested, String source, Runnable write) {
        // Expiry is skipped on the f_46443_ side, but recording below happens on both sides.
        if (!entity.m_9236_().f_46443_) WoundLedger.expire(entity);
        // The outer mark is saved so a nested recovery restores it afterwards.
        var previous = PROTECTED_RECOVERY.get();
        boolean protection = source.equals("hebe_true_revival") || source.equals("hebe_replica_revival");
        if (protection) PROTECTED_RECOVERY.set(entity);
        // Read before the write. Under a titan wound, actualRecovery uses it to record the real
        // change instead of the request.
        float before = entity.m_21223_();
        try { write.run(); }
        finally { if (protection) { if (previous == null) PROTECTED_RECOVERY.remove(); else PROTECTED_RECOVERY.set(previous); } }
        if (WoundLedger.titanWound(entity)) WoundLedger.actualRecovery(entity, before);
        else WoundLedger.record(entity, requested, source);
    }
    private HealingRequests() {}
}
