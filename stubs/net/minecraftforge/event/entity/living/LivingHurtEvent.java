// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingHurtEvent: a living entity is about to take damage before armour (amount can be changed, cancel to ignore).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingHurtEvent extends LivingEvent {
    private final DamageSource source;
    private float amount;

    /** Bare instance, as Forge's event transformer adds: the bus asks it for the class's listener list. */
    public LivingHurtEvent() { this(null, null, 0); }

    public LivingHurtEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() { return source; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }
}
