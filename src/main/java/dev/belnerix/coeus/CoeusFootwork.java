/*
 * Moves the boss around its target during a fight and picks a movement clip from its velocity.
 * Each tick may flip the strafing side on a timer, and, when a plan is due and no rest is running,
 * it tries up to six candidate points around the target until one gets a path. Every fourth calm
 * plan is followed by a short rest. reset and displaced set the timers so the next tick plans at
 * once.
 */
package dev.belnerix.coeus;

import dev.belnerix.bosscore.BossRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class CoeusFootwork {
    private final CoeusEntity boss;
    /**
     * Times in world-time units: the next plan, the next side flip and the end of a rest. side is
     * +1 or -1, steps counts plans, and previous is the position at the last plan.
     */
    private long planAt;
    private long reverseAt;
    private long restUntil;
    private int side = 1;
    private int steps;
    private Vec3 previous = Vec3.f_82478_;

    CoeusFootwork(CoeusEntity boss) {
        this.boss = boss;
    }

    void reset() {
        planAt = 0L;
        reverseAt = 0L;
        restUntil = 0L;
        steps = 0;
        // Setting previous to the current position means the first plan compares against where the
        // boss stands now.
        previous = boss.m_20182_();
    }

    void displaced() {
        // Forces a new plan on the next tick and ends any rest; side and steps are kept.
        planAt = 0L;
        restUntil = 0L;
    }

    void tick(LivingEntity target) {
        long now = boss.m_9236_().m_46467_();
        double distance = boss.m_20270_(target);
        if (now >= reverseAt) {
            side = -side;
            // The next flip comes 100 units later plus a random m_188503_(80) offset.
            reverseAt = now + 100L
                    + boss.m_217043_().m_188503_(80);
        }

        // Being too close, too far or failing the m_142582_ check cancels any rest so the boss
        // reacts at once.
        boolean urgent = distance < 8.0D
                || distance > 26.0D
                || !boss.m_142582_(target);
        if (urgent) {
            restUntil = 0L;
        }

        if (now >= planAt && now >= restUntil) {
            planAt = now + 24L
                    + boss.m_217043_().m_188503_(16);
            // If the boss moved less than 0.12 by m_82557_ since the last plan, it flips side and
            // tries the other direction.
            boolean stalled = boss.m_20182_().m_82557_(previous) < 0.12D;
            previous = boss.m_20182_();
            if (stalled) {
                side = -side;
            }

            // Horizontal unit vector from the target to the boss; when the two nearly coincide, +x
            // is used instead.
            Vec3 away = boss.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            if (away.m_82556_() < 0.01D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }

            // Try strafing circles on alternating sides, backing off when too close and closing in when far.
            boolean found = false;
            for (int attempt = 0; attempt < 6 && !found; attempt++) {
                // The tangent is away turned a quarter circle, and its sign flips on every
                // attempt.
                Vec3 tangent = new Vec3(-away.f_82481_, 0.0D, away.f_82479_)
                        .m_82490_(side * (attempt % 2 == 0 ? 1 : -1));
                // Below 9 the boss steps 5 outward; above 23 it steps min(10, distance - 18)
                // inward, for example 7 at distance 25 and 10 at distance 30.
                double radial = distance < 9.0D
                        ? 5.0D
                        : distance > 23.0D
                        ? -Math.min(10.0D,
                        distance - 18.0D)
                        : 0.0D;
                // Beyond 29 the sideways step is 1.5; otherwise it grows by 0.45 per attempt, from
                // 4.5 up to 6.75 on the sixth.
                double lateral = distance > 29.0D
                        ? 1.5D
                        : 4.5D
                        + attempt * 0.45D;
                Vec3 candidate = boss.m_20182_().m_82549_(away.m_82490_(radial)).m_82549_(tangent.m_82490_(lateral));
                BlockPos column = BlockPos.m_274446_(candidate);
                if (!boss.m_9236_().m_46805_(column)) {
                    continue;
                }

                int y = boss.m_20183_().m_123342_();
                // First tries the boss's own height; if that fails, it tries the heightmap top,
                // but only when it is within 4 of the boss.
                Path path = boss.m_21573_().m_7864_(new BlockPos(column.m_123341_(), y, column.m_123343_()), 0);
                if (path == null || !path.m_77403_()) {
                    y = boss.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_());
                    if (Math.abs(y - boss.m_20186_()) > 4.0D) {
                        continue;
                    }

                    path = boss.m_21573_().m_7864_(new BlockPos(column.m_123341_(), y, column.m_123343_()), 0);
                }

                if (path != null && path.m_77403_()) {
                    found = boss.m_21573_().m_26536_(path, BossRegistry.COEUS.patrolSpeed());
                }
            }

            // If no candidate worked and the target is far, the boss paths straight to it.
            if (!found && distance > 23.0D) {
                boss.m_21573_().m_5624_(target, BossRegistry.COEUS.patrolSpeed());
            }

            // Every fourth non-urgent plan, for example plans 4 and 8, stops navigation for 18
            // units.
            if (!urgent && ++steps % 4 == 0) {
                restUntil = now + 18L;
                planAt = restUntil;
                boss.m_21573_().m_26573_();
            }
        }

        Vec3 motion = boss.m_20184_();
        String clip = "combat_idle";
        // Motion is split into forward and right parts using the yaw. Example at yaw 0: motion (0,
        // 0, 0.1) gives forward 0.1 and combat_walk, while (0.1, 0, 0) gives right 0.1 and
        // combat_step_left. The sideways clips win when |right| is more than 0.85 times |forward|.
        if (motion.m_165925_() > 0.00015D) {
            double angle = Math.toRadians(boss.m_146908_());
            double forward = -Math.sin(angle) * motion.f_82479_ + Math.cos(angle) * motion.f_82481_;
            double right = Math.cos(angle) * motion.f_82479_ + Math.sin(angle) * motion.f_82481_;
            clip = Math.abs(right) > Math.abs(forward) * 0.85D
                    ? right > 0.0D ? "combat_step_left" : "combat_step_right"
                    : forward < 0.0D ? "combat_backstep" : "combat_walk";
        }
        boss.animate(clip, true);
    }
}
