/*
 * Registers a client-side item decoration for the Titan Essence item that animates over its slot.
 * A clock phase t makes one full turn every 3600 clock units. A ring of 24 pixels turns with t,
 * and three small crosses turn against it, all drawn with blending on.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.belnerix.ModItems;

import net.minecraft.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TitanEssenceGlow {
    @SubscribeEvent
    public static void register(RegisterItemDecorationsEvent event) {
        event.register(ModItems.TITAN_ESSENCE.get(), (graphics, font, stack, x, y) -> {
            // The clock value is reduced modulo 3600 and scaled to a phase in [0, 2π); a remainder
            // of 900 gives t = π/2.
            double t = Util.m_137550_() % 3600L / 3600.0 * Math.PI * 2.0;
            // Brightness breathes between 85 and 130; at t = 0 the sine is 0, giving 107.
            int point = (int) (85.0 + 45.0 * (1.0 + Math.sin(t)) * 0.5);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 210.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Ring of pixels orbiting the slot, alternating gold and violet in groups of three.
            for (int particle = 0; particle < 24; particle++) {
                double angle = t + particle * Math.PI * 2.0 / 24.0;
                // Radii of 7.5 by 6.5 around x + 8, y + 8 make a slightly flattened ellipse
                // centred on the 16-pixel slot.
                int px = x + 8 + (int) Math.round(Math.cos(angle) * 7.5);
                int py = y + 8 + (int) Math.round(Math.sin(angle) * 6.5);
                // Indices 0 to 2 of every six use the full alpha, and 3 to 5 use a third of it, so
                // 130 becomes 43.
                int alpha = particle % 6 < 3 ? point : point / 3;
                graphics.m_280509_(px, py, px + 1, py + 1, alpha << 24 | (particle % 6 < 3 ? 0xFFD475 : 0xA876FF));
            }
            // Three small crosses turning the opposite way.
            for (int spark = 0; spark < 3; spark++) {
                double angle = -t + spark * Math.PI * 2.0 / 3.0;
                int px = x + 8 + (int) Math.round(Math.cos(angle) * 6.0);
                int py = y + 7 + (int) Math.round(Math.sin(angle) * 6.0);
                int color = 0xE0FFE5A3;
                graphics.m_280509_(px - 1, py, px + 2, py + 1, color);
                graphics.m_280509_(px, py - 1, px + 1, py + 2, color);
                graphics.m_280509_(px, py, px + 1, py + 1, 0xFFFFFAE6);
            }
            graphics.m_280168_().m_85849_();
            return true;
        });
    }

    private TitanEssenceGlow() {
    }
}
