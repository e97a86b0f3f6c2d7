// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: targets the mob that last hurt it.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob) { super(mob); }

    /**
     * The attacker must be in sight here; Minecraft's revenge check ignores line of sight.
     */
    @Override public boolean m_8036_() { return f_26135_.m_21213_() != timestamp && canAttack(f_26135_.m_21188_()); }

    @Override public void m_8056_() {
        f_26137_ = f_26135_.m_21188_();
        timestamp = f_26135_.m_21213_();
        super.m_8056_();
    }
}
