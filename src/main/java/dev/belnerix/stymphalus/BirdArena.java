/*
 * Declares the view of a battle that each bird reads: arena centre and radius, whether a bird or
 * round is active, target checks and choice, the phase at a game time, and an acquire/release
 * pair. The defaults treat every round as active, report no neighbours, ignore deaths and release
 * a bird when it is removed.
 */
package dev.belnerix.stymphalus;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Battle state that an individual bird can read.
 */
public interface BirdArena {
    Vec3 center();

    double radius();

    boolean active(StymphalianBird bird);

    default boolean activeRound(long round) {
        return true;
    }

    boolean valid(LivingEntity target);

    LivingEntity target(StymphalianBird bird);

    enum Phase { NORMAL, STUNNED, ENRAGED }

    Phase phase(long gameTime);

    boolean acquire(StymphalianBird bird);

    void release(StymphalianBird bird);

    default Vec3 stunPoint(StymphalianBird bird) {
        // The angle grows by 2.399 radians per orbit index, and each point sits 5 blocks from
        // centre and 1.7 up; index 0 lands at centre plus (5, 1.7, 0).
        double angle = bird.orbitIndex() * 2.399;
        return center().m_82520_(Math.cos(angle) * 5, 1.7, Math.sin(angle) * 5);
    }

    default List<StymphalianBird> neighbors() {
        return List.of();
    }

    default void died(StymphalianBird bird) {}

    default void removed(StymphalianBird bird, Entity.RemovalReason reason) {
        release(bird);
    }
}
