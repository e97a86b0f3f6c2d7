/*
 * Lets a listed owner class mint a token and run an action inside a thread-local frame that binds
 * that token to a target, so checks deeper in the call can confirm the write was authorised by
 * that owner. call, run and write push a frame and restore the outer one afterwards, so only the
 * innermost frame is visible. take, move and consumeWriter mark it used, so it backs a single
 * check.
 */
package dev.belnerix.protection;

import dev.belnerix.bulls.BullDefense;
import dev.belnerix.coeus.CoeusDefense;
import dev.belnerix.dragon.DragonDefense;
import dev.belnerix.hydra.HydraDefense;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.talos.TalosDefense;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

/**
 * One-use authority minted by the owner class of a native entity write.
 * Targets and expected values are checked separately.
 */
public final class GuardBoundary {
    private GuardBoundary() {}

    /**
     * The record is private, so other code holds tokens only as Object and cannot construct one,
     * and call and write reject anything else.
     */
    private record Token(Class<?> owner, String operation) {}

    /**
     * value is set only by write, so frames from call or run never satisfy writer.
     */
    private static final class Frame {
        final Token token;
        final Object target;
        boolean used;
        Float value;

        Frame(Token token, Object target) {
            this.token = token;
            this.target = target;
        }
    }

    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    private static final Set<Class<?>> OWNERS = Set.of(
            Entity.class,
            LivingEntity.class,
            Player.class,
            ServerPlayer.class,
            PlayerList.class,
            PersistentEntitySectionManager.class,
            SynchedEntityData.class,
            AttributeInstance.class,
            KyknosFighter.class,
            OrionEntity.class,
            HydraDefense.class,
            TalosDefense.class,
            BullDefense.class,
            DragonDefense.class,
            CoeusDefense.class);

    /** Mints a token only when called from a known owner class itself. */
    public static Object issue(Class<?> owner, String operation) {
        // getCallerClass is the class that invoked issue, so a class can mint tokens only for
        // itself. It must also be listed, or be nested directly in PersistentEntitySectionManager.
        if (StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                        .getCallerClass() != owner
                || (!OWNERS.contains(owner)
                        && owner.getEnclosingClass()
                                != PersistentEntitySectionManager.class))
            throw new IllegalStateException("Invalid native guard boundary");
        return new Token(owner, operation);
    }

    public static <T> T call(Object token, Object target, Supplier<T> action) {
        if (!(token instanceof Token v))
            throw new IllegalArgumentException("Invalid guard token");
        Frame old = CURRENT.get();
        CURRENT.set(new Frame(v, target));
        try {
            return action.get();
        } finally {
            if (old == null)
                CURRENT.remove();
            else
                CURRENT.set(old);
        }
    }

    public static void run(Object token, Object target, Runnable action) {
        call(token, target, () -> {
            action.run();
            return null;
        });
    }

    /**
     * Ignores target, and the first matching check flips used, so a second take in the same frame
     * fails.
     */
    static boolean take(Class<?> owner, String operation) {
        Frame v = CURRENT.get();
        if (v != null
                && !v.used
                && v.token.owner == owner
                && v.token.operation.equals(operation)) {
            v.used = true;
            return true;
        }
        return false;
    }

    /**
     * Unlike take, requires the same target object and a guard$move token minted by a class nested
     * in PersistentEntitySectionManager.
     */
    static boolean move(Object target) {
        Frame v = CURRENT.get();
        if (v != null
                && !v.used
                && v.target == target
                && v.token.owner.getEnclosingClass()
                        == PersistentEntitySectionManager.class
                && v.token.operation.equals("guard$move")) {
            v.used = true;
            return true;
        }
        return false;
    }

    public static void write(
            Object token, LivingEntity target, float value, Runnable action) {
        // Accepts only guard$write tokens, and the frame records the exact value the owner intends
        // to write so that writer can compare it.
        if (!(token instanceof Token v) || !v.operation.equals("guard$write"))
            throw new IllegalArgumentException("Invalid writer token");
        Frame old = CURRENT.get();
        Frame next = new Frame(v, target);
        next.value = value;
        CURRENT.set(next);
        try {
            action.run();
        } finally {
            if (old == null)
                CURRENT.remove();
            else
                CURRENT.set(old);
        }
    }

    /**
     * Compares float bits, so any NaN matches a NaN but 0.0F and -0.0F differ; a frame for 0.0F
     * rejects -0.0F. This check does not mark the frame used.
     */
    static boolean writer(LivingEntity target, float value) {
        Frame v = CURRENT.get();
        return v != null
                && !v.used
                && v.target == target
                && v.value != null
                && v.token.operation.equals("guard$write")
                && Float.floatToIntBits(v.value) == Float.floatToIntBits(value);
    }

    /**
     * Marks the frame used only on a match, so a mismatched value leaves it available.
     */
    static void consumeWriter(LivingEntity target, float value) {
        if (writer(target, value)) CURRENT.get().used = true;
    }
}
