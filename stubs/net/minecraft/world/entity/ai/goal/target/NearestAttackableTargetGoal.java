// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: targets the nearest entity of a kind within follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> type;
    private final Predicate<LivingEntity> filter;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, mustSee, e -> true); }

    /**
     * mustSee is ignored here, and sight is always required.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> filter) {
        super(mob);
        this.type = type;
        this.filter = filter;
    }

    /**
     * The search runs on every call; by default Minecraft tries only on a random one call in ten.
     */
    @Override public boolean m_8036_() {
        double range = m_7623_();
        f_26137_ = f_26135_.m_9236_().m_6443_(type, f_26135_.m_20191_().m_82377_(range, 4.0D, range), e -> filter.test(e) && canAttack(e)).stream()
                .min(Comparator.comparingDouble(f_26135_::m_20280_)).orElse(null);
        return f_26137_ != null;
    }
}
