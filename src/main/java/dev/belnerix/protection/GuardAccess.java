/*
 * Identifies the code behind a guarded operation by walking the stack to the first frame outside
 * the guard classes, then matching its class, and sometimes its method name, against fixed lists.
 * hook also accepts a one-use GuardBoundary token for the same owner and name before it looks at
 * the stack. Each predicate returns false when no outside frame exists.
 */
package dev.belnerix.protection;

import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.bulls.BullDefense;
import dev.belnerix.bulls.BullTrials;
import dev.belnerix.coeus.CoeusCage;
import dev.belnerix.coeus.CoeusCombat;
import dev.belnerix.coeus.CoeusCopies;
import dev.belnerix.coeus.CoeusDefense;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.combat.ArtifactRecovery;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.dragon.DragonCombat;
import dev.belnerix.dragon.DragonDefense;
import dev.belnerix.dragon.DragonTrial;
import dev.belnerix.fleece.FleeceHealing;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.fortress.FortressData;
import dev.belnerix.hebe.HebeRitual;
import dev.belnerix.hydra.HydraDefense;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.CombatMod;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.mirror.rite.RiteController;
import dev.belnerix.orion.OrionCombat;
import dev.belnerix.orion.OrionEncounter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.talos.TalosDefense;
import dev.belnerix.talos.TalosEncounters;
import dev.belnerix.titan.TitanDream;
import dev.belnerix.trials.DivineTrialLifecycle;
import dev.belnerix.twins.FateContract;
import dev.belnerix.twins.TwinsLifecycle;

import java.util.Set;

import net.minecraft.server.commands.KillCommand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

final class GuardAccess {
    private GuardAccess() {}

    /**
     * Class references must be retained, or getDeclaringClass throws UnsupportedOperationException
     * on the walked frames.
     */
    private static final StackWalker WALK =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * Skips all six guard classes so that a predicate reached through any of them still sees the
     * outside caller, and yields null if none is found.
     */
    private static StackWalker.StackFrame caller() {
        return WALK.walk(stream -> stream
                .filter(f -> f.getDeclaringClass() != GuardAccess.class
                        && f.getDeclaringClass() != SharedGuard.class
                        && f.getDeclaringClass() != GuardDamage.class
                        && f.getDeclaringClass() != GuardLifecycle.class
                        && f.getDeclaringClass() != GuardMaximum.class
                        && f.getDeclaringClass() != GuardBoundary.class)
                .findFirst().orElse(null));
    }

    /**
     * The token is tried first and consumed on a match, so it authorises only once. The stack
     * fallback only needs name to appear inside the method name, so guard$hurt also matches a
     * method named guard$hurtInner.
     */
    static boolean hook(Class<?> owner, String name) {
        if (GuardBoundary.take(owner, name)) return true;
        var f = caller();
        return f != null
                && f.getDeclaringClass() == owner
                && f.getMethodName().contains(name);
    }

    /**
     * Uses an exact method-name match, unlike hook's substring test.
     */
    static boolean trialReset() {
        var f = caller();
        return f != null
                && f.getDeclaringClass() == DivineTrialLifecycle.class
                && f.getMethodName().equals("reset");
    }

    /**
     * hook runs first and may use up a guard$restore token before the trial check is tried.
     */
    static boolean restoreCaller() {
        return hook(Entity.class, "guard$restore") || trialReset();
    }

    /**
     * Any method of these classes counts, and BronzeBull is added in internalWrite only for
     * methods whose names start with failBinding.
     */
    private static final Set<Class<?>> INTERNAL_WRITE = Set.of(
            ArtifactRecovery.class,
            FleeceHealing.class,
            HebeRitual.class,
            RiteController.class,
            TitanDream.class);

    static boolean internalWrite() {
        var f = caller();
        return f != null && (INTERNAL_WRITE.contains(f.getDeclaringClass())
                || f.getDeclaringClass() == BronzeBull.class
                        && f.getMethodName().startsWith("failBinding"));
    }

    /**
     * trialReset repeats the walk and reaches the same first outside frame.
     */
    static boolean internalLoad() {
        var f = caller();
        if (f == null) return false;
        Class<?> c = f.getDeclaringClass();
        return trialReset()
                || c == FortressData.class
                || c == HydraEntity.class
                || c == CoeusCombat.class;
    }

    /**
     * If the guard$settle check passes, short-circuiting leaves the Player token unconsumed.
     */
    static boolean finalBoundary() {
        return hook(LivingEntity.class, "guard$settle")
                || hook(Player.class, "ikguard$commit");
    }

    /**
     * Matches by class only, and GuardDamage.mayCommit uses this as the alternative to a matching
     * GuardBoundary write frame.
     */
    static boolean settlementWriter() {
        var f = caller();
        if (f == null) return false;
        Class<?> c = f.getDeclaringClass();
        return c == LivingEntity.class
                || c == Player.class
                || c == KyknosFighter.class
                || c == OrionEntity.class
                || c == HydraDefense.class
                || c == TalosDefense.class
                || c == BullDefense.class
                || c == DragonDefense.class
                || c == CoeusDefense.class;
    }

    /**
     * Matches the first outside frame by class only, so BullTrials.Trial must be the exact caller
     * class, not BullTrials.
     */
    static boolean administrator() {
        var f = caller();
        if (f == null) return false;
        Class<?> c = f.getDeclaringClass();
        return c == KillCommand.class
                || c == CombatMod.class
                || c == FortressData.class
                || c == TalosEncounters.class
                || c == BullTrials.Trial.class
                || c == BronzeBull.class
                || c == DragonTrial.class
                || c == CoeusCage.class;
    }

    /**
     * FleeceHealing, KyknosFighter, HydraEntity and CoeusCombat also pass other predicates here,
     * so one caller can count as several roles.
     */
    static boolean recovery() {
        var f = caller();
        if (f == null) return false;
        Class<?> c = f.getDeclaringClass();
        return c == FleeceHealing.class
                || c == KyknosFighter.class
                || c == HydraEntity.class
                || c == OrionEncounter.class
                || c == OrionCombat.class
                || c == TwinsLifecycle.class
                || c == ForgeBossGrowth.class
                || c == ColchianDragon.class
                || c == DragonCombat.class
                || c == FateContract.class
                || c == CoeusCombat.class
                || c == CoeusCopies.class
                || c == CoeusEntity.class;
    }
}
