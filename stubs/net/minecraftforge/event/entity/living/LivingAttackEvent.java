// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingAttackEvent: a living entity is attacked (cancel to ignore the attack).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingAttackEvent extends LivingEvent {
    private final DamageSource source;
    private final float amount;

    /** Bare instance, as Forge's event transformer adds: the bus asks it for the class's listener list. */
    public LivingAttackEvent() { this(null, null, 0); }

    public LivingAttackEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() { return source; }

    public float getAmount() { return amount; }
}
