// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDeathEvent: a living entity is dying (cancel to keep it alive).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDeathEvent extends LivingEvent {
    private final DamageSource source;

    /** Bare instance, as Forge's event transformer adds: the bus asks it for the class's listener list. */
    public LivingDeathEvent() { this(null, null); }

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }
}
