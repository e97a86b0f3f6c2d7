/*
 * Derives an ExLifecycle from a mob's native goals. Each goal class is inspected by
 * RuntimeStageScanner, and the stages that report belonging to the goal and mob are kept, without
 * duplicates. The kept stages then drive three hooks: taking the attacker as a target before an
 * attack, reporting protection while a stage is active, and computing a minimum health from ready
 * stages. Entities without any such stage get a lifecycle that keeps all interface defaults.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.combat.ex.runtime.RuntimeStageScanner;
import dev.belnerix.combat.mixin.ExMobGoalsAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;

public final class RuntimeRecoveryLifecycle implements ExLifecycle {
    private final List<RuntimeStageScanner.Definition> stages;

    private RuntimeRecoveryLifecycle(List<RuntimeStageScanner.Definition> stages) {
        this.stages = stages;
    }

    private static final ExLifecycle NONE = new ExLifecycle() {};

    public static ExLifecycle of(LivingEntity entity) {
        // Only mobs that expose their native goals through the mixin accessor can be inspected.
        if (!(entity instanceof Mob mob)
                || !(mob instanceof ExMobGoalsAccess access)) {
            return NONE;
        }
        List<RuntimeStageScanner.Definition> stages = new ArrayList<>();
        for (WrappedGoal wrapped : access.ex$nativeGoals().m_148105_()) {
            Goal goal = wrapped.m_26015_();
            RuntimeStageScanner.Definition stage =
                    RuntimeStageScanner.inspect(
                            mob.getClass(), goal.getClass());
            // Several goals can yield an equal stage definition, and contains keeps just one of
            // each.
            if (stage != null && stage.belongs(goal, mob) && !stages.contains(stage)) {
                stages.add(stage);
            }
        }
        return stages.isEmpty() ? NONE
                : new RuntimeRecoveryLifecycle(List.copyOf(stages));
    }

    @Override
    public void beforeAttack(LivingEntity entity, Player attacker) {
        // The attacker is assigned only when m_5448_ is null and a ready stage needs a target, so
        // an existing target is never replaced.
        if (entity instanceof Mob mob && mob.m_5448_() == null
                && stages.stream().anyMatch(stage ->
                        stage.targetRequired() && stage.ready(entity))) {
            mob.m_6710_(attacker);
        }
    }

    @Override
    public String protection(LivingEntity entity) {
        for (RuntimeStageScanner.Definition stage : stages) {
            // The first active stage is enough to report protection; an empty string means none is
            // active.
            if (stage.active(entity)) return "NATIVE_RECOVERY_STAGE";
        }
        return "";
    }

    @Override
    public float minimumHealth(LivingEntity entity) {
        float boundary = 0;
        for (RuntimeStageScanner.Definition stage : stages) {
            if (!stage.ready(entity)) continue;
            // Stages needing a target add no floor while the mob has none, matching the condition
            // under which beforeAttack assigns one.
            if (stage.targetRequired()
                    && (!(entity instanceof Mob mob)
                    || mob.m_5448_() == null)) continue;
            // For example, m_21233_ of 200 and a ratio of 0.5 give 100; a strict stage lowers this
            // to the next float below 100. The highest positive finite floor among ready stages
            // wins, and 0 means no floor.
            float candidate = entity.m_21233_() * stage.ratio();
            if (stage.strict()) candidate = Math.nextDown(candidate);
            if (Float.isFinite(candidate) && candidate > 0) {
                boundary = Math.max(boundary, candidate);
            }
        }
        return boundary;
    }
}
