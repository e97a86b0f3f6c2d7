// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.TargetGoal: keeps a mob's target while it lives, may be attacked and stays within follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_; // mob
    protected LivingEntity f_26137_; // targetMob

    protected TargetGoal(Mob mob) {
        this.f_26135_ = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    protected double m_7623_() { return f_26135_.m_21133_(Attributes.f_22277_); }

    /** A target the mob may go for: attackable and, for a mob, seen. */
    protected boolean canAttack(LivingEntity target) { return target != null && new TargetingConditions(true).test(f_26135_, target); }

    @Override public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        return target != null && target.m_6084_() && f_26135_.m_6779_(target) && f_26135_.m_20280_(target) <= m_7623_() * m_7623_();
    }

    @Override public void m_8056_() { f_26135_.m_6710_(f_26137_); }

    @Override public void m_8041_() {
        f_26135_.m_6710_(null);
        f_26137_ = null;
    }
}
