package dev.belnerix.heracles.mixin;

import dev.belnerix.heracles.HealingRequests;

import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ForgeEventFactory.class, remap = false)
public abstract class HealPostMixin {
    /**
     * Forge's heal hook posts its LivingHealEvent through HealingRequests.post, so a heal asked for
     * under a wound is recorded in its ledger.
     */
    @Redirect(method = "onLivingHeal", at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/eventbus/api/IEventBus;post(Lnet/minecraftforge/eventbus/api/Event;)Z"))
    private static boolean heracles$post(IEventBus bus, Event event) {
        return HealingRequests.post(bus, (LivingHealEvent) event);
    }
}
