/*
 * Checks whether a living entity belongs to a given owner by following links upward. An
 * OwnableEntity matches by owner UUID or by reference, a Vex is followed through its reference,
 * and a MirrorShade that is not itself fails at once.
 */
package dev.belnerix.coeus;

import dev.belnerix.mirror.MirrorShade;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Vex;

final class CoeusCompanions {
    static boolean ownedBy(LivingEntity candidate, LivingEntity owner) {
        if (candidate instanceof MirrorShade shade && !shade.isSelf()) return false;
        net.minecraft.world.entity.Entity current = candidate;
        // Walk up the owner chain, bounded in depth and guarded against cycles.
        Set<UUID> seen = new HashSet<>();
        // The walk stops after 16 steps or when a UUID repeats. For example, a Vex whose m_19749_
        // returns the owner matches on the first step, while any other link type gives false.
        for (int depth = 0; current != null && depth < 16 && seen.add(current.m_20148_()); depth++) {
            if (current instanceof OwnableEntity ownable) {
                if (owner.m_20148_().equals(ownable.m_21805_())) return true;
                current = ownable.m_269323_();
            } else if (current instanceof Vex vex) {
                current = vex.m_19749_();
            } else return false;
            if (current == owner) return true;
        }
        return false;
    }

    private CoeusCompanions() { }
}
