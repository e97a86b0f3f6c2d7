/*
 * Records, per thread, where an entity's health value came from while a health getter runs, and
 * rewrites values while a health setter runs. observe opens a Scope for one entity and runs the
 * read. During that read, hooks call vanilla, returned, delegated and synced to note candidate
 * sources. observe then reports which of them match the returned health. commit opens a Commit
 * around a setter, and syncedArgument and arguments swap matching float values for the committed
 * health during that call. Both scopes nest: the outer scope is restored when the inner one ends.
 */
package dev.belnerix.combat.ex.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class HealthReadScope {
    public record Delegate(Object receiver, String operation) {}
    public record Slot(Object data, Object key) {}
    public record ReturnSite(String owner, String method, int ordinal) {}
    public record Observation(float health, boolean vanilla, Delegate delegate,
                              Slot slot, boolean provenReturn) {}

    /**
     * Collects the sources seen during one observe call. Each map key keeps only the last value
     * put for it.
     */
    private static final class Scope {
        final Object entity;
        final Map<Delegate, Float> delegates = new HashMap<>();
        final Map<Slot, Float> slots = new HashMap<>();
        /**
         * Stays null unless vanilla is called for this scope's entity.
         */
        Float vanilla;
        boolean ambiguous;
        ReturnSite returned;
        Scope(Object entity) { this.entity = entity; }
    }

    /**
     * The target of one commit call. A null delegate or slot switches off the matching rewrite.
     */
    private record Commit(Object entity, Delegate delegate, Slot slot, float health) {}

    private static final ThreadLocal<Scope> READ = new ThreadLocal<>();
    private static final ThreadLocal<Commit> WRITE = new ThreadLocal<>();

    public static Observation observe(Object entity, Supplier<Float> read) {
        // The outer scope is saved so that a read nested inside another read does not lose the
        // outer scope's findings.
        Scope previous = READ.get(); Scope scope = new Scope(entity); READ.set(scope);
        try {
            float health = read.get();
            // A source counts only if it is unique and within 0.002 of the result. For example,
            // one delegate holding 10.0 against a read of 10.001 is reported. Two delegates, or
            // 10.0 against 10.003, give null.
            return new Observation(health, scope.vanilla != null && close(scope.vanilla, health),
                    !scope.ambiguous && scope.delegates.size() == 1
                            && close(scope.delegates.values().iterator().next(), health)
                            ? scope.delegates.keySet().iterator().next() : null,
                    scope.slots.size() == 1 && close(scope.slots.values().iterator().next(), health)
                            ? scope.slots.keySet().iterator().next() : null,
                    scope.returned != null
                            && TransparentHealthGetter.supportsReturn(entity.getClass(), scope.returned));
        } finally { if (previous == null) READ.remove(); else READ.set(previous); }
    }
    /**
     * The entity is matched by identity. A later call within the same read overwrites the earlier
     * value.
     */
    public static void vanilla(Object entity, float health) {
        Scope scope = READ.get();
        if (scope != null && scope.entity == entity) scope.vanilla = health;
    }
    /**
     * Returns health unchanged, so the call can wrap a return value. Only the last site reached is
     * kept.
     */
    public static float returned(float health, Object entity, String owner, String method, int ordinal) {
        Scope scope = READ.get();
        if (scope != null && scope.entity == entity) scope.returned = new ReturnSite(owner, method, ordinal);
        return health;
    }
    /**
     * Records only zero-argument calls with a finite Float result, for any receiver. The result is
     * passed through unchanged.
     */
    public static Object delegated(Object receiver, Object[] arguments, Object result, String operation) {
        Scope scope = READ.get();
        if (scope != null && arguments != null && arguments.length == 0
                && result instanceof Float f && Float.isFinite(f))
            scope.delegates.put(new Delegate(receiver, operation), f);
        return result;
    }
    public static void synced(Object entity, Object data, Object key, Object result) {
        Scope scope = READ.get();
        if (scope != null && scope.entity == entity && result instanceof Float f && Float.isFinite(f))
            scope.slots.put(new Slot(data, key), f);
    }

    /** Replaces a synced float value with the committed health when data and key match the committed slot. */
    public static Object syncedArgument(Object entity, Object data, Object key, Object value) {
        // Matching uses identity (==) on entity, data and key. Any non-Float value passes through
        // unchanged.
        Commit scope = WRITE.get();
        return scope != null && scope.entity == entity && scope.slot != null
                && scope.slot.data() == data && scope.slot.key() == key
                && value instanceof Float
                ? scope.health : value;
    }
    /**
     * Like observe, this restores an outer commit afterwards, even if the setter throws.
     */
    public static void commit(Object entity, Delegate delegate, Slot slot, float health, Runnable setter) {
        Commit previous = WRITE.get(); WRITE.set(new Commit(entity, delegate, slot, health));
        try { setter.run(); } finally { if (previous == null) WRITE.remove(); else WRITE.set(previous); }
    }

    /** Rewrites the float argument at {@code index} on the exact receiver being committed. */
    public static Object[] arguments(Object entity, Object receiver, Object[] arguments,
                                     int index, String operation) {
        // Returns the caller's own array whenever a check fails. Otherwise it returns a clone, so
        // the original array is never changed. For example, {5.0f} at index 0 with a committed
        // health of 12 yields a new array {12.0f}.
        Commit scope = WRITE.get();
        if (scope == null || scope.entity != entity || scope.delegate == null
                || scope.delegate.receiver() != receiver
                || !scope.delegate.operation().equals(operation)
                || index < 0 || index >= arguments.length || !(arguments[index] instanceof Float))
            return arguments;
        Object[] copy = arguments.clone(); copy[index] = scope.health; return copy;
    }
    /**
     * NaN and infinities are never close. 10.0 and 10.0015 are close, but 10.0 and 10.003 are not.
     */
    private static boolean close(float a, float b) {
        return Float.isFinite(a) && Float.isFinite(b) && Math.abs(a - b) < 0.002f;
    }
    private HealthReadScope() {}
}
