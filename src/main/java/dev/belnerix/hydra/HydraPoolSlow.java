/*
 * Slows a living entity for as long as touch keeps reporting contact. touch stores the last game
 * time the slow may last and adds a speed modifier. The living tick handler re-applies the
 * modifier until that time passes and removes it afterwards. Work runs only where the level's
 * f_46443_ is false, and the contact map is emptied when the server stops.
 */
package dev.belnerix.hydra;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class HydraPoolSlow {
    /**
     * A fixed id, so that apply, clear and the tick handler all address the same modifier.
     */
    public static final UUID MODIFIER = UUID.fromString("96c51bd4-4eb0-479d-9358-ea92b1c51c91");
    /**
     * Weak keys let entities that are no longer referenced elsewhere drop out without an explicit
     * clear.
     */
    private static final Map<LivingEntity, Long> CONTACTS = new WeakHashMap<>();
    private HydraPoolSlow() { }

    /**
     * Must be called on each tick of contact: a touch at game time 100 stores 101, so the tick at
     * 101 keeps the slow and the tick at 102 removes it.
     */
    public static void touch(LivingEntity target) {
        if (target.m_9236_().f_46443_ || !target.m_6084_()) return;
        // contact keeps the slow only through the next game tick
        CONTACTS.put(target, target.m_9236_().m_46467_() + 1L);
        apply(target);
    }

    private static void apply(LivingEntity entity) {
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        // Checking for an existing modifier first means repeated touches add it only once, and
        // entities without a speed attribute are skipped.
        if (speed != null && speed.m_22111_(MODIFIER) == null) {
            // MULTIPLY_TOTAL with -0.5 multiplies the final speed by 0.5.
            speed.m_22118_(new AttributeModifier(MODIFIER, "Hydra venom pool drag", -0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    public static void clear(LivingEntity entity) {
        CONTACTS.remove(entity);
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(MODIFIER);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        Long until = CONTACTS.get(entity);
        if (until != null && entity.m_6084_() && !entity.m_213877_() && entity.m_9236_().m_46467_() <= until) apply(entity);
        else {
            AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
            if (until != null || (speed != null && speed.m_22111_(MODIFIER) != null)) clear(entity);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { CONTACTS.clear(); }
}
