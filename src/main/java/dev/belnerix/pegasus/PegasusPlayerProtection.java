/*
 * Cancels, at highest priority, every player attack event whose target is any PegasusEntity,
 * through a static handler registered on the Forge bus for mod id belnerix.
 */
package dev.belnerix.pegasus;

import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PegasusPlayerProtection {
    // Player attacks on any pegasus are always cancelled.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getTarget() instanceof PegasusEntity)
            event.setCanceled(true);
    }

    private PegasusPlayerProtection() {
    }
}
