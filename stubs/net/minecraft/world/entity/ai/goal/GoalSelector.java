// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: prioritized set of goals, ticked by the mob.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean m_8036_() { return false; }
    });
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {
    }

    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }



    private static boolean goalContainsAnyFlags(WrappedGoal goal, EnumSet<Goal.Flag> flags) {
        for (Goal.Flag f : goal.m_7684_()) if (flags.contains(f)) return true;
        return false;
    }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal goal) {
        for (Goal.Flag f : goal.m_7684_()) if (!lockedFlags.getOrDefault(f, NO_GOAL).m_26013_(goal)) return false;
        return true;
    }

    public void m_25373_() {
        for (WrappedGoal goal : availableGoals) {
            if (goal.m_7620_() && (goalContainsAnyFlags(goal, disabledFlags) || !goal.m_8045_())) goal.m_8041_();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        for (WrappedGoal goal : availableGoals) {
            if (!goal.m_7620_() && !goalContainsAnyFlags(goal, disabledFlags) && goalCanBeReplacedForAllFlags(goal) && goal.m_8036_()) {
                for (Goal.Flag f : goal.m_7684_()) {
                    WrappedGoal old = lockedFlags.getOrDefault(f, NO_GOAL);
                    old.m_8041_();
                    lockedFlags.put(f, goal);
                }
                goal.m_8056_();
            }
        }
        for (WrappedGoal goal : availableGoals) if (goal.m_7620_()) goal.m_8037_();
    }

    public Set<WrappedGoal> m_148105_() { return availableGoals; }

}
