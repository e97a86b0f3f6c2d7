package dev.belnerix.protection;

/** Access to the guard ledger installed onto LivingEntity. */
public interface GuardStateAccess {
    /**
     * Created lazily on first call, so this never returns null.
     */
    GuardState ikguard$state();
}
