/*
 * Keeps a per-thread stack of damage scopes, and within it clamps damage values to a budget. enter
 * pushes a Scope and returns it as a token. Only the outermost scope gets a budget, from
 * ExSettlement.nativeTransactionBudget. amount substitutes that budget for an incoming amount.
 * clamp accepts a requested value only when the current call stack matches a recorded path for the
 * method. exit pops the scope given as its token.
 */
package dev.belnerix.combat.ex.runtime;

import dev.belnerix.combat.ex.ExSettlement;

import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

public final class NativeDamageScope {
    private record Scope(Object target, float amount, String root,
                         Set<NativeDamageTransform.Cap> caps, Scope previous) {}
    private static final StackWalker WALK = StackWalker
            .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    public static Object enter(Object target, Object source, float amount, String root) {
        Scope previous = CURRENT.get();
        // Nested scopes get 0, so amount and clamp pass the original values through inside them.
        float budget = previous == null
                ? ExSettlement.nativeTransactionBudget(target, source, root) : 0f;
        NativeDamageTransform.Plan plan = target instanceof LivingEntity living
                ? NativeDamageTransform.plan(living.getClass()) : null;
        Set<NativeDamageTransform.Cap> caps = plan == null ? Set.of() : plan.caps();
        Scope scope = new Scope(target,
                Float.isFinite(budget) && budget > 0f ? budget : 0f, root, caps, previous);
        CURRENT.set(scope);
        return scope;
    }

    public static float amount(Object token, float original) {
        // For example, a budget of 6 replaces an original of 10 with 6. Any token that is not a
        // Scope leaves the original unchanged.
        return token instanceof Scope scope && scope.amount > 0f ? scope.amount : original;
    }

    public static float clamp(float original, float requested, Object target, String method) {
        Scope scope = CURRENT.get();
        // The request must be finite, non-negative and at most the budget plus 0.002. For example,
        // with a budget of 6, 6.0015 passes and 6.003 returns the original.
        if (scope == null || scope.amount <= 0f || scope.target != target
                || scope.caps.stream().noneMatch(c -> c.method().key().equals(method))
                || !Float.isFinite(requested) || requested < 0f
                || requested > scope.amount + 0.002f) return original;
        boolean path = WALK.walk(stream -> {
            // skip(1) drops the frame of this lambda. Only 12 frames are kept, so a path longer
            // than 12 never matches.
            List<StackWalker.StackFrame> frames = stream.skip(1).limit(12).toList();
            for (NativeDamageTransform.Cap cap : scope.caps) {
                if (!cap.method().key().equals(method) || frames.size() < cap.path().size())
                    continue;
                boolean matches = true;
                // The path is matched from its last element against the nearest frame, outward.
                // Class names are converted to the slash form used in owner.
                for (int i = 0; i < cap.path().size(); i++) {
                    NativeDamageTransform.Ref expected = cap.path()
                            .get(cap.path().size() - 1 - i);
                    StackWalker.StackFrame frame = frames.get(i);
                    if (!expected.owner().equals(frame.getClassName()
                            .replace('.', '/')) || !expected.name().equals(frame.getMethodName())
                            || !expected.desc().equals(frame.getDescriptor())) {
                        matches = false;
                        break;
                    }
                }
                if (matches) return true;
            }
            return false;
        });
        return path ? requested : original;
    }

    public static void exit(Object token) {
        // A stale token, or an exit out of order, is ignored and leaves the current scope in
        // place.
        if (!(token instanceof Scope scope) || CURRENT.get() != scope) return;
        if (scope.previous == null) CURRENT.remove();
        else CURRENT.set(scope.previous);
    }
    private NativeDamageScope() {}
}
