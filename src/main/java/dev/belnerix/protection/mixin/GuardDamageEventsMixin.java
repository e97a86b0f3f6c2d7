/*
 * Overrides getListenerList on the living attack, hurt, damage, death and drops events, so
 * GuardEvents.listeners picks, for each event instance, the ListenerList the bus dispatches it to.
 * The extra candidate passed in is one list built from LivingEvent's listener list.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardEvents;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.ListenerList;
import net.minecraftforge.eventbus.api.EventListenerHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = {LivingAttackEvent.class, LivingHurtEvent.class, LivingDamageEvent.class,
        LivingDeathEvent.class, LivingDropsEvent.class}, remap = false)
public abstract class GuardDamageEventsMixin extends LivingEvent {
    // Built once from LivingEvent's list; all five target events use this one mixin class and so
    // share the same list.
    @Unique private static final ListenerList guard$list =
            new ListenerList(EventListenerHelper.getListenerList(LivingEvent.class));

    // Exists only to satisfy LivingEvent's constructor; the abstract mixin class is never
    // instantiated on its own.
    protected GuardDamageEventsMixin(LivingEntity e) {
        super(e);
    }

    // Lets the guard choose which listener list the event is dispatched to.
    public ListenerList getListenerList() {
        return GuardEvents.listeners(this, guard$list);
    }
}
