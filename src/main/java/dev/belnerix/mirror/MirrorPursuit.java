package dev.belnerix.mirror;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Navigation is the preferred pursuit; raw movement is only a recovery from failed pathfinding. */
public final class MirrorPursuit {
    public static double pace(Mob mob) {
        double speed = mob.m_21133_(Attributes.f_22279_);
        // Pace scales inversely with base speed, targeting about 0.48. Speed 0.3 gives 1.6, speed
        // 0.1 would give 4.8 but is capped at 3.2, and a non-positive speed gives 1.0.
        return speed > 0 ? Math.min(3.2, 0.48 / speed) : 1.0;
    }

    public static void move(Mob mob, LivingEntity target) {
        double pace = pace(mob);
        boolean routed = mob.m_21573_().m_5624_(target, pace);
        // Without a usable path, steer straight at a target that is still in sight.
        if ((!routed || mob.m_21573_().m_26571_()) && mob.m_142582_(target)) {
            mob.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), pace);
        }
        if (mob.f_19862_ && mob.m_20096_()) mob.m_21569_().m_24901_();
    }

    private MirrorPursuit() {}
}
