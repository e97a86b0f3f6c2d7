/*
 * Chooses the fighter's next combat action. It first rejects targets that are too far, unreachable
 * or too far off the mob's facing, returning MOVE. It then scores each candidate attack or defence
 * from range, the target's closing speed and threat, and scales those scores by the action
 * controller's state. One action is drawn by weighted random, with MOVE when nothing scores and
 * IDLE sometimes while the controller is busy.
 */
package dev.belnerix.kyknoscombat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CombatDecision {
    public static ActionCatalog.Action choose(KyknosFighter mob, LivingEntity target, long tick) {
        BossActionController actions = mob.actions;
        WeaponProfile profile = mob.weaponProfile();
        double range = mob.meleeDistance(target);
        // The reach limit is 1.65 for a fallback weapon profile and 3.8 otherwise; past it, or
        // when melee is not reachable, the mob moves instead of attacking.
        if (range > (profile.fallback() ? 1.65 : 3.8) || !mob.meleeReachable(target)) {
            return ActionCatalog.Action.MOVE;
        }
        double bearing = Math.abs(Mth.m_14177_(mob.angleTo(target) - mob.m_146908_()));
        if (bearing > 65.0) {
            return ActionCatalog.Action.MOVE;
        }
        // The away vector points from target to mob, so closing is positive when the target's
        // observed velocity heads toward the mob.
        Vec3 away = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_();
        double closing = mob.observedTargetVelocity().m_82526_(away);
        boolean threatened = mob.pressureUntil > tick || target.f_20911_;
        Map<ActionCatalog.Action, Double> scores = new EnumMap<>(ActionCatalog.Action.class);
        // For example, at range 3.0 with closing 0.5, THRUST scores 1.3 + 1.5 * 1.3 + 0.5 * 2 =
        // 4.25.
        scores.put(ActionCatalog.Action.THRUST, range > 1.6 && range < 3.7
                ? 1.3 + Math.max(0, range - 1.5) * 1.3 + Math.max(0, closing) * 2 : 0);
        scores.put(ActionCatalog.Action.SWEEP, range < 2.65 ? 1.25 + Math.max(0, 1.8 - range) : 0);
        scores.put(ActionCatalog.Action.BACKHAND, range < 2.65 ? 1.0 : 0);
        scores.put(ActionCatalog.Action.COMBO, range > 1 && range < 2.65 ? 0.9 : 0);
        // When target.m_21254_() holds, HEAVY rises from 0.55 to 2.5 and FEINT from 0.16 to 0.6.
        scores.put(ActionCatalog.Action.HEAVY, range < 3.45 ? (target.m_21254_() ? 2.5 : 0.55) : 0);
        scores.put(ActionCatalog.Action.GUARD, threatened && range < 2.5 ? 0.55 : 0);
        scores.put(ActionCatalog.Action.DODGE, threatened && range < 2.1 ? 0.55 + Math.max(0, closing) : 0);
        scores.put(ActionCatalog.Action.FEINT, range > 1.3 && range < 2.5 ? (target.m_21254_() ? 0.6 : 0.16) : 0);
        // A fallback profile replaces the range-band THRUST score with a flat 2.0, and only inside
        // 1.55.
        if (profile.fallback()) {
            scores.put(ActionCatalog.Action.THRUST, range < 1.55 ? 2.0 : 0);
        }
        double total = 0;
        for (Map.Entry<ActionCatalog.Action, Double> entry : scores.entrySet()) {
            ActionCatalog.Action candidate = entry.getKey();
            double value = entry.getValue();
            // Unsupported or unavailable actions keep a zero entry, which the weighted pick can
            // never select.
            if (!profile.supports(candidate) || !actions.available(candidate, tick)) {
                value = 0;
            } else {
                if (candidate == actions.lastAttack()) {
                    value *= 0.4;
                }
                // A pending counter multiplies attacks by 2.2 and everything else by 0.2.
                if (actions.counterPending()) {
                    value *= ActionCatalog.get(candidate).attack() ? 2.2 : 0.2;
                }
                if (actions.recentMisses() > 1 && candidate == ActionCatalog.Action.THRUST) {
                    value *= 1.35;
                }
            }
            entry.setValue(value);
            total += value;
        }
        if (total <= 0) {
            return ActionCatalog.Action.MOVE;
        }
        // While the controller is busy, a random float above 0.55 makes the mob wait rather than
        // pick.
        if (actions.busy() && mob.m_217043_().m_188501_() > 0.55F) {
            return ActionCatalog.Action.IDLE;
        }
        // Weighted random pick over the scored actions.
        double pick = mob.m_217043_().m_188500_() * total;
        // EnumMap iterates in enum order; with THRUST 2 and SWEEP 1 (total 3), a pick of 2.4
        // leaves 0.4 after THRUST and -0.6 after SWEEP, so SWEEP is chosen.
        for (Map.Entry<ActionCatalog.Action, Double> entry : scores.entrySet()) {
            pick -= entry.getValue();
            if (pick < 0) {
                return entry.getKey();
            }
        }
        // Only reached if floating-point rounding leaves pick non-negative after every entry.
        return ActionCatalog.Action.IDLE;
    }
}
