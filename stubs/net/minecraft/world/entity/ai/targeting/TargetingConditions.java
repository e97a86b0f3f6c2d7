// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: filter for choosing a target (combat rules, line of sight).
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private final boolean isCombat;

    public TargetingConditions(boolean combat) {
        this.isCombat = combat;
    }

    public boolean test(LivingEntity source, LivingEntity target) {
        if (source == target || !target.m_6084_()) return false;
        if (source == null) return !this.isCombat || target.m_142066_() && target.m_9236_().m_46791_() != net.minecraft.world.Difficulty.PEACEFUL;
        if (this.isCombat && (!source.m_6779_(target) || source.m_7307_(target))) return false;
        // Sight is tested only for combat here; Minecraft tests it for any condition unless told
        // to ignore it.
        return !this.isCombat || !(source instanceof Mob mob) || mob.m_21574_().m_148306_(target);
    }
}
