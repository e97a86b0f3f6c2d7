// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingChangeTargetEvent: a mob is about to change its attack target (editable, cancelable).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    /** Which kind of target is changing: the mob's own target or its brain's attack target. */
    public enum LivingTargetType { MOB_TARGET, BEHAVIOR_TARGET }

    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget, LivingTargetType targetType) {
        super(entity);
        this.newTarget = originalTarget;
    }

    public LivingEntity getNewTarget() { return newTarget; }

    public void setNewTarget(LivingEntity newTarget) { this.newTarget = newTarget; }
}
