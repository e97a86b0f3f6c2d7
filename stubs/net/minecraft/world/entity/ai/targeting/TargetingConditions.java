// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: filter for choosing a target (range, line of sight, combat rules).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0D;
    private boolean checkLineOfSight = true;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) {
        this.isCombat = combat;
    }



    public boolean test(LivingEntity source, LivingEntity target) {
        if (source == target) return false;
        if (!target.m_6084_()) return false;
        if (this.selector != null && !this.selector.test(target)) return false;
        if (source == null) return !this.isCombat || target.m_142066_() && target.m_9236_().m_46791_() != net.minecraft.world.Difficulty.PEACEFUL;
        if (this.isCombat && (!source.m_6779_(target) || source.m_7307_(target))) return false;
        if (this.range > 0.0D && source.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_()) > this.range * this.range) return false;
        return !this.isCombat || !this.checkLineOfSight || !(source instanceof Mob mob) || mob.m_21574_().m_148306_(target);
    }
}
