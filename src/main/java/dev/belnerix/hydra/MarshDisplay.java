/*
 * Keeps the marsh MobEffect on an entity in step with LernaeanMarsh's layer state: its amplifier
 * is layers minus one, and its duration is the temporary timer, the ticks left until erosion, or
 * -1. It runs after every marsh sync and for each online player at the end of every server tick.
 * Removal is cancelled while layers remain.
 */
package dev.belnerix.hydra;

import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.hebe.HebeEffectState;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class MarshDisplay {
    public static void reconcile(LivingEntity entity) {
        if (entity.m_9236_().f_46443_
                || (!(entity instanceof HydraEntity)
                && !entity.getPersistentData().m_128441_(LernaeanMarsh.KEY))) return;
        // Hydras without ExPersistent always show level one with duration -1.
        boolean boss = entity instanceof HydraEntity && !LernaeanMarsh.exPersistent(entity);
        int layers = boss ? 1 : LernaeanMarsh.layers(entity);
        MobEffect effect = HydraModule.MARSH.get();
        if (!entity.m_6084_() || layers <= 0) {
            if (entity.m_21023_(effect)) entity.m_21195_(effect);
            return;
        }
        // With 3 permanent layers and erosion at 150, the duration is 200 - 150 = 50; it is never
        // below 1.
        int duration = LernaeanMarsh.temporary(entity)
                ? LernaeanMarsh.data(entity).m_128451_("temporary")
                : boss || layers >= LernaeanMarsh.MAX_LAYERS ? -1
                : Math.max(1, LernaeanMarsh.erosionTicks(layers) - LernaeanMarsh.data(entity).m_128451_("erosion"));
        int amplifier = boss ? 0 : layers - 1;
        MobEffectInstance current = OwnedEffectStorage.get(entity, effect);
        // An instance that already matches is left as is, so an unchanged state is not replaced on
        // every call.
        if (current != null && current.m_19564_() == amplifier && current.m_19557_() == duration
                && !current.m_19572_() && current.m_19575_()) return;
        MobEffectInstance display = new MobEffectInstance(effect, duration, amplifier, false, false, true);
        ((HebeEffectState) display).hebe$mark();
        ((HebeEffectState) display).hebe$fixLevel();
        // With no curative items, the shown effect cannot be cured by items.
        display.setCurativeItems(List.of());
        OwnedEffectStorage.replace(entity, display, false);
    }

    @SubscribeEvent
    public static void endTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) reconcile(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void remove(MobEffectEvent.Remove event) {
        if (event.getEffect() == HydraModule.MARSH.get() && event.getEntity().m_6084_()
                && LernaeanMarsh.layers(event.getEntity()) > 0) event.setCanceled(true);
    }

    private MarshDisplay() {}
}
