/*
 * Registers, for the client only and on the mod bus, the pegasus entity renderer and a bridle item
 * decoration that overlays the mount cooldown as whole seconds.
 */
package dev.belnerix.pegasus.client;

import dev.belnerix.ModItems;
import dev.belnerix.pegasus.PegasusModule;
import dev.belnerix.titan.TitanForgeLevel;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PegasusClientRegistration {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PegasusModule.PEGASUS.get(), PegasusRenderer::new);
    }

    @SubscribeEvent
    public static void item(final RegisterItemDecorationsEvent event) {
        // Draws the remaining cooldown in seconds over the bridle icon.
        event.register(ModItems.PEGASUS_BRIDLE.get(), (graphics, font, stack, x, y) -> {
            // Stacks at TitanForgeLevel 2 or higher never show a number. Otherwise the value comes
            // from PegasusClient.remaining(), which is 0 unless the local player's cooldown is
            // running.
            int ticks = TitanForgeLevel.level(stack) >= 2 ? 0 : PegasusClient.remaining();
            if (ticks <= 0) {
                return false;
            }
            // Rounds up to whole seconds: 1 to 20 ticks shows 1, and 21 ticks shows 2.
            String text = Integer.toString((ticks + 19) / 20);
            // The push here and the pop after drawing keep the translation and the 0.6 scale from
            // affecting later item drawing.
            graphics.m_280168_().m_85836_();
            // Subtracting the scaled text width makes the number end at the icon's right edge; z
            // is set to 210.
            graphics.m_280168_().m_252880_(x + 16 - font.m_92895_(text) * 0.6F, y + 10, 210.0F);
            graphics.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            graphics.m_280056_(font, text, 0, 0, 0xFFFFFFFF, true);
            graphics.m_280168_().m_85849_();
            return true;
        });
    }
}
