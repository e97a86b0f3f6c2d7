/*
 * Keeps an authoritative health record per living entity and decides which health changes a
 * protected entity may take. Sanctioned changes (commit, recover, loadHealth and repairs) go
 * through write. write pushes a thread-local pending Write and then calls observe, which records
 * the raw data value only if it matches that Write at the entry's current version. blockHealth
 * screens raw writes. read puts the stored health back into the data when they differ. blockDeath
 * and blockRemoval decide death and removal. Thread-locals mark the entity being restored,
 * administered, written or routed, and each is reset to its previous value so calls can nest.
 */
package dev.belnerix.protection;

import dev.belnerix.artifact.Artifacts;
import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.brazen.CoreRecovery;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.combat.CombatEvents;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.ex.ExSettlement;
import dev.belnerix.combat.mixin.OmphalosHealthAccessor;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Owns protected entity health state and transactional health writes. */
public final class SharedGuard {
    /**
     * version rises on every accepted change. deathVersion holds the version at which a
     * settlement, load or administrator brought health to zero or below, so lawfulDeath holds only
     * until the next accepted change.
     */
    private static final class Entry {
        boolean initialized;
        boolean repairing;
        boolean joined;
        float health;
        long version;
        long rejected;
        long deathVersion = -1;
        boolean lawfulDeath() { return initialized && health <= 0f && deathVersion == version; }
    }

    private static final IdentityLedger<LivingEntity, Entry> LEDGER = new IdentityLedger<>();
    /**
     * entry creates a record on first use, so even state() or joined() creates one; initialized()
     * uses LEDGER.get and does not.
     */
    private static Entry entry(LivingEntity e) { return LEDGER.computeIfAbsent(e, k -> new Entry()); }

    /**
     * The Write captures the entry version at creation. If another change is accepted before
     * observe runs, the Write no longer matches. consumed lets it authorize one change only.
     */
    private static final class Write {
        final LivingEntity target; final float value; final boolean settlement;
        final boolean load; final long version; boolean consumed;
        Write(LivingEntity e, float v, boolean s, boolean l) {
            target = e; value = v; settlement = s; load = l; version = entry(e).version;
        }
    }

    public static void joined(Entity e) {
        if (e instanceof LivingEntity l && !e.m_9236_().f_46443_ && GuardAccess.hook(Entity.class, "guard$joined")) {
            // joined is set before seed, so protects() already counts a Kyknos or Orion fighter
            // when seeding.
            entry(l).joined = true; GuardLifecycle.rejoined(l); GuardMaximum.joined(l); seed(l); GuardWorld.joined(l);
        }
    }
    static boolean joined(LivingEntity e) { return entry(e).joined; }
    static boolean initialized(LivingEntity e) { Entry s = LEDGER.get(e); return s != null && s.initialized; }

    public static boolean canDeserialize(LivingEntity e) {
        // After a protected entity has joined, saved data may be read only inside restore for that
        // same entity.
        return !protects(e) || !joined(e) || RESTORING.get() == e;
    }
    private static final ThreadLocal<LivingEntity> RESTORING = new ThreadLocal<>();
    public static void restore(LivingEntity e, Runnable read) {
        if (!GuardAccess.restoreCaller()) return;
        // A joined protected entity is restored only while it is already being restored or when
        // GuardAccess.trialReset allows it; otherwise the read is skipped.
        if (protects(e) && joined(e) && RESTORING.get() != e && !GuardAccess.trialReset()) return;
        if (e.m_9236_().f_46443_) { read.run(); return; }
        LivingEntity old = RESTORING.get(); RESTORING.set(e);
        try { read.run(); } finally {
            // Whatever the read left is accepted with load set, so a saved health of zero or below
            // counts as a lawful death; a non-finite value is ignored.
            accept(e, raw(e), false, true);
            if (old == null) RESTORING.remove(); else RESTORING.set(old);
        }
    }

    private static final ThreadLocal<Write> WRITE = new ThreadLocal<>();
    private static final ThreadLocal<Entity> ADMIN = new ThreadLocal<>();
    private static final ThreadLocal<LivingEntity> ROUTING = new ThreadLocal<>();
    private SharedGuard() {}

    public static boolean protects(Entity e) {
        if (e == null || e.m_9236_() == null || e.m_9236_().f_46443_) return false;
        if (e instanceof KyknosFighter k) return k.guardProtectionReady() || joined(k);
        if (e instanceof OrionEntity o) return o.guardProtectionReady() || joined(o);
        if (BossRegistry.isBoss(e)) return true;
        return e instanceof Player p && p.m_150109_() != null && (CombatEvents.isHolding(p) || Artifacts.OMPHALOS.isActive(p));
    }
    public static boolean admin(Entity e) { return ADMIN.get() == e; }
    public static GuardState state(LivingEntity e) {
        Entry s = entry(e); return new GuardState(s.initialized, s.health, s.lawfulDeath(), s.repairing, s.rejected);
    }

    public static float raw(LivingEntity e) {
        Object value = e.m_20088_().m_135370_(OmphalosHealthAccessor.omphalos$healthKey());
        // A non-Float value reads as NaN, which accept ignores and read always rewrites.
        return value instanceof Float f ? f : Float.NaN;
    }

    public static Object repairMalformed(LivingEntity e, Object value) {
        if (value instanceof Float f && Float.isFinite(f)) return value;
        if (!protects(e) || !entry(e).initialized) return value;
        Entry s = entry(e);
        // Example: with stored 50, m_21233_() 40 and floor 5 this gives 40; with stored 2 it gives
        // 5.
        float expected = Math.max(ExProtectionRules.healthFloor(e), Math.min(s.health, e.m_21233_()));
        // A nested call during this entry's repair returns expected without writing again, so the
        // repair cannot recurse.
        if (s.repairing) return expected;
        boolean old = s.repairing; s.repairing = true; s.rejected++;
        try { write(e, expected, false, false,
            () -> e.m_20088_().m_276349_(OmphalosHealthAccessor.omphalos$healthKey(), expected, true));
        } finally { s.repairing = old; }
        return expected;
    }

    private static void accept(LivingEntity e, float actual, boolean settlement, boolean load) {
        if (!Float.isFinite(actual)) return;
        Entry s = entry(e); boolean initialized = s.initialized; float before = s.health;
        // An unchanged value, compared by bits, keeps version. It can still mark an existing
        // zero-or-below health as lawful for a settlement, load or administrator change.
        if (initialized && Float.floatToIntBits(before) == Float.floatToIntBits(actual)) {
            if (actual <= 0f && (settlement || load || admin(e))) s.deathVersion = s.version; return;
        }
        s.initialized = true; s.health = actual; s.version++;
        // Example: at version 7, a settlement to 0 gives version 8 and deathVersion 8. A plain
        // observed 0 gives deathVersion -1, so lawfulDeath fails.
        s.deathVersion = actual <= 0f && (settlement || load || admin(e)) ? s.version : -1;
        // CoreRecovery hears only changes after the first record, never repairs or loads.
        if (initialized && !s.repairing && !load && e instanceof ServerPlayer p)
            CoreRecovery.restored(p, before, actual);
    }

    public static void observe(LivingEntity e) {
        if (e.m_9236_() == null || e.m_9236_().f_46443_) return;
        Entry s = entry(e); float actual = raw(e); Write w = WRITE.get();
        // A matching pending Write is consumed and accepted with its own settlement and load
        // flags.
        if (w != null && w.target == e && !w.consumed && w.version == s.version && sameWrite(e, w, actual)) {
            w.consumed = true; accept(e, actual, w.settlement, w.load); return;
        }
        // Without a match, a raw change is recorded only on the first observation, for an
        // unprotected entity, or while loading. A protected entity's unsanctioned change stays
        // unrecorded until read restores the stored health.
        if (!s.initialized || !protects(e) || loading(e)) accept(e, actual, false, loading(e));
    }

    public static void dataWrite(LivingEntity e, float value, Runnable action) {
        if (!GuardAccess.hook(SynchedEntityData.class, "guard$dataWrite")) return;
        if (blockHealth(e, value)) return;
        // An unpermitted write to a protected entity that blockHealth let through is wrapped in
        // write, so observe accepts it as a plain, non-settlement change.
        if (permitted(e, value) || loading(e) || !protects(e)) { action.run(); observe(e); return; }
        write(e, value, false, false, action);
    }
    private static void seed(LivingEntity e) { if (!entry(e).initialized) observe(e); }

    public static boolean loading(LivingEntity e) {
        Write w = WRITE.get(); return RESTORING.get() == e || w != null && w.target == e && w.load;
    }
    public static boolean authorized(LivingEntity e, float value) { return permitted(e, value); }
    private static boolean permitted(LivingEntity e, float value) {
        Write w = WRITE.get();
        return w != null && w.target == e && !w.consumed && w.version == entry(e).version && sameWrite(e, w, value);
    }
    private static boolean sameWrite(LivingEntity e, Write w, float value) {
        // Bits are compared, so 0f and -0f differ. The second test also matches the requested
        // value after Mth.m_14036_(w.value, 0f, m_21233_()).
        return Float.floatToIntBits(w.value) == Float.floatToIntBits(value)
            || Float.floatToIntBits(Mth.m_14036_(w.value, 0f, e.m_21233_())) == Float.floatToIntBits(value);
    }

    public static float read(LivingEntity e, float actual) {
        float floor = ExProtectionRules.healthFloor(e);
        // Unprotected entities, and administrator actions without a positive floor, get the raw
        // value unchanged.
        if (!protects(e) || (admin(e) && floor <= 0f)) return actual;
        Entry s = entry(e);
        // The first read records the raw value. With a positive floor, that value is then enforced
        // like any other.
        if (!s.initialized) { observe(e); if (floor <= 0f) return actual; }
        if (loading(e) || s.repairing) return actual;
        // A pending write matching the raw value is recorded before the stored health is enforced.
        Write pending = WRITE.get();
        if (pending != null && pending.target == e && !pending.consumed && pending.version == s.version && sameWrite(e, pending, actual))
            observe(e);
        // Example: stored 20, raw 5, floor 0 and m_21233_() 40 give 20, and the data is rewritten
        // to 20.
        float expected = Math.max(floor, Math.min(s.health, Math.max(0f, e.m_21233_())));
        if (Float.floatToIntBits(raw(e)) != Float.floatToIntBits(expected)) {
            // health is set before write, so the observe inside write sees unchanged bits and
            // keeps version. repairing keeps the repair from reaching CoreRecovery and makes
            // nested reads return the raw value.
            s.health = expected; s.rejected++;
            s.repairing = true;
            try { write(e, expected, false, false,
                () -> e.m_20088_().m_276349_(OmphalosHealthAccessor.omphalos$healthKey(), expected, true)); }
            finally { s.repairing = false; }
            return expected;
        }
        return expected;
    }

    // Non-finite, negative or impossibly large amounts are rejected before damage routing.
    public static boolean abnormal(LivingEntity e, float amount) {
        // && binds before ||, so size counts only at 1e20 or more and above a million times
        // m_21233_(). Example: with m_21233_() 20, 1e21 is abnormal and 1e19 is not.
        return !Float.isFinite(amount) || amount < 0f || amount >= 1e20f && amount > e.m_21233_() * 1e6;
    }
    public static boolean blockDamage(LivingEntity e, DamageSource source, float amount) {
        // A protected entity receives no damage without a source.
        if (source == null && protects(e)) return true;
        float floor = ExProtectionRules.healthFloor(e);
        // At or below the floor, further damage is refused.
        if (floor > 0f && (GuardLife.health(e) <= floor || source != null && source.m_276093_(DamageTypes.f_286979_) || abnormal(e, amount))) return true;
        // Past that check, only protected, non-administrator entities refuse the
        // DamageTypes.f_286979_ type and abnormal amounts.
        return protects(e) && !admin(e)
            && (source != null && source.m_276093_(DamageTypes.f_286979_) || abnormal(e, amount));
    }

    private static void floorWrite(LivingEntity e, float floor) {
        // Nothing is written when the data already holds the floor. repairing is reset to its
        // earlier value so an enclosing repair keeps its state.
        if (Float.floatToIntBits(raw(e)) == Float.floatToIntBits(floor)) return;
        Entry s = entry(e); boolean previous = s.repairing; s.repairing = true;
        try { write(e, floor, false, false,
            () -> e.m_20088_().m_276349_(OmphalosHealthAccessor.omphalos$healthKey(), floor, true)); }
        finally { s.repairing = previous; }
    }

    public static boolean blockHealth(LivingEntity e, float value) {
        // While this entity is being restored, only non-finite, negative or above-m_21233_()
        // values are refused.
        if (RESTORING.get() == e) return !Float.isFinite(value) || value < 0f || value > e.m_21233_();
        float floor = ExProtectionRules.healthFloor(e);
        // Example: with floor 10 and stored 30, expected is 30, so an unpermitted 25 is refused
        // and counted.
        if (floor > 0f && !permitted(e, value)) {
            seed(e);
            float expected = Math.max(floor, Math.min(entry(e).health, Math.max(0f, e.m_21233_())));
            if (!Float.isFinite(value) || value < expected) { entry(e).rejected++; return true; }
        }
        // An unpermitted write that passed the check above is finite and at or above the floor, so
        // this block acts only on permitted writes.
        if (floor > 0f) {
            // Non-finite or below-floor writes are refused and health is put back at the floor.
            if (!Float.isFinite(value)) {
                if (!Float.isFinite(raw(e)) || raw(e) < floor) floorWrite(e, floor);
                return true;
            }
            if (value < floor) { floorWrite(e, floor); return true; }
        }
        if (!protects(e) || admin(e)) return false;
        seed(e);
        if (!Float.isFinite(value)) return true;
        // Orion and Coeus encounter phases refuse writes that lower health below the stored value.
        // The opening and cast checks yield while loading. The cage check yields to the defense
        // bypass or an active ExSettlement.
        if (e instanceof OrionEntity o && o.encounter != null
            && (o.encounter.protectedNow() || o.finale.protectedNow()) && value < entry(e).health) return true;
        if (e instanceof CoeusEntity c && c.combat != null
            && (c.combat.openingProtected() || c.combat.castProtected())
            && value < entry(e).health && !loading(e)) return true;
        if (e instanceof CoeusEntity c && c.combat != null && c.combat.cageProtected()
            && !c.defense.bypass() && !ExSettlement.activeFor(e) && value < entry(e).health) return true;
        // A matching pending Write skips the boss and death checks below.
        if (permitted(e, value)) return false;
        // An unpermitted raw write may not lower a boss's health.
        if (BossRegistry.isBoss(e) && value < Math.min(entry(e).health, e.m_21233_())) return true;
        // An unpermitted raw write may not raise a joined boss's health.
        if (BossRegistry.isBoss(e) && joined(e) && value > entry(e).health) return true;
        // A positive value passes. Zero or below passes only when the entry already shows a lawful
        // death, such as after a settlement to 0.
        return value > 0f ? false : !entry(e).lawfulDeath();
    }
    public static boolean blockDeath(LivingEntity e) {
        // read runs first, so the stored health is enforced before deciding. A positive floor
        // blocks death even for administrators.
        if (!protects(e)) return false; read(e, raw(e));
        return ExProtectionRules.healthFloor(e) > 0f || !admin(e) && !entry(e).lawfulDeath();
    }
    public static boolean blockRemoval(Entity e, Entity.RemovalReason reason) {
        if (!protects(e) || GuardLifecycle.allowed(e)) return false;
        // For protected entities that GuardLifecycle does not allow, other reasons are refused.
        // KILLED and DISCARDED follow blockDeath, and a protected non-living entity is let
        // through.
        if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) return true;
        return e instanceof LivingEntity living && blockDeath(living);
    }

    private static void write(LivingEntity e, float value, boolean settlement, boolean load, Runnable action) {
        // The previous Write is restored afterwards so writes can nest, and observe runs while
        // this one is still pending.
        Write previous = WRITE.get(); WRITE.set(new Write(e, value, settlement, load));
        try { action.run(); observe(e); }
        finally { if (previous == null) WRITE.remove(); else WRITE.set(previous); }
    }
    public static void commit(LivingEntity e, float value) {
        commit(e, value, () -> e.m_21153_(value));
    }
    public static void commit(LivingEntity e, float value, Runnable vanillaWrite) {
        if (protects(e) && !admin(e) && !GuardDamage.mayCommit(e, value)
            && !GuardAccess.internalWrite()) return;
        if (!Float.isFinite(value) && protects(e) && !admin(e)) return;
        if (!admin(e) && GuardDamage.mayCommit(e, value)) value = GuardDamage.limit(e, value);
        // committed and requested are effectively final copies for the lambda, which replaces
        // vanillaWrite. The wrapper repeats the write with m_21153_ when the data ends up
        // differing. Float.compare treats NaN as equal and -0f as below 0f.
        float committed = value;
        Runnable requested = vanillaWrite;
        vanillaWrite = () -> { requested.run(); if (Float.compare(raw(e), committed) != 0) e.m_21153_(committed); };
        if (e instanceof OrionEntity o && !admin(e) && !loading(e)) {
            // During a protected finale a lowering commit is dropped. Otherwise the finale limit
            // applies, and the requested write is used only if the limit left the value unchanged.
            if (o.finale.protectedNow() && value < GuardLife.health(e)) return;
            float limited = o.finale.limit(value);
            write(e, limited, true, false, Float.compare(limited, committed) == 0 ? vanillaWrite : () -> e.m_21153_(limited));
            o.finale.observe();
        }
        else write(e, value, true, false, vanillaWrite);
    }
    public static void recover(LivingEntity e, float value) {
        // Health only rises, capped at m_21233_(). Example: health 12, value 50 and m_21233_() 30
        // write 30.
        if (!Float.isFinite(value) || value < GuardLife.health(e) || !GuardAccess.recovery()) return;
        float next = Math.min(value, e.m_21233_());
        write(e, next, false, false, () -> e.m_21153_(next));
    }
    public static void loadHealth(LivingEntity e, float value) {
        loadHealth(e, value, () -> e.m_21153_(value));
    }
    public static void loadHealth(LivingEntity e, float value, Runnable savedWrite) {
        // Outside loading, a protected entity takes saved health only when
        // GuardAccess.internalLoad allows. The load flag makes a saved zero a lawful death.
        if (protects(e) && !loading(e) && !GuardAccess.internalLoad()) return;
        if (!Float.isFinite(value) && protects(e) && !admin(e)) return;
        write(e, value, false, true, savedWrite);
    }

    public static void administratorKill(Entity e) {
        if (!GuardAccess.administrator()) return;
        // While the kill runs, admin(e) holds only for this entity on this thread; the previous
        // value is restored for nesting.
        Entity previous = ADMIN.get(); ADMIN.set(e);
        try {
            if (e instanceof KyknosFighter k) k.guardAdministratorKill();
            else e.m_6074_();
        } finally {
            if (previous == null) ADMIN.remove(); else ADMIN.set(previous);
        }
    }
    public static void administratorRemove(Entity e) {
        if (!GuardAccess.administrator()) return;
        Entity previous = ADMIN.get(); ADMIN.set(e);
        try { if (e instanceof KyknosFighter k) k.administrativeRemove(); else e.m_146870_(); } finally {
            if (previous == null) ADMIN.remove(); else ADMIN.set(previous);
        }
    }
    public static boolean rejectExecution(Entity e) {
        if (!protects(e) || admin(e)) return false;
        // Seeding first makes the rejection count land on an initialized entry.
        if (e instanceof LivingEntity living) { seed(living); entry(living).rejected++; }
        return true;
    }
    public static boolean rejectForeignWrite(LivingEntity e, float health) {
        return protects(e) && !admin(e) && (!Float.isFinite(health) || health < GuardLife.health(e));
    }

    /** Routes ordinary damage through the entity's own hurt path and returns the health lost. */
    public static float ordinaryDamage(LivingEntity e, float amount, DamageSource source) {
        // A nested call for the entity already being routed returns 0 rather than hurting it
        // again.
        if (ROUTING.get() == e || amount <= 0f || abnormal(e, amount)) return 0f;
        LivingEntity previous = ROUTING.get(); ROUTING.set(e);
        try {
            float before = GuardLife.health(e);
            e.m_6469_(source != null ? source : e.m_269291_().m_269264_(), amount);
            // Example: 30 before and 22 after gives 8; if health rose during the hit, the result
            // is 0.
            return Math.max(0f, before - GuardLife.health(e));
        } finally {
            if (previous == null) ROUTING.remove(); else ROUTING.set(previous);
        }
    }
}
