/*
 * Draws a ring overlay on the HUD after the GUI renders, but only while a local player exists, a
 * client option flag is off, and the player has the DIONYSIAN_DREAM effect. Ten rings of 36
 * one-pixel dots alternate between the left and right screen edges and climb from bottom to top in
 * a loop timed by the player's tick count.
 */
package dev.belnerix.titan.client;

import dev.belnerix.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class DreamOverlay {
    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !mc.f_91074_.m_21023_(ModEffects.DIONYSIAN_DREAM.get())) return;
        GuiGraphics g = e.getGuiGraphics();
        int w = e.getWindow().m_85445_();
        int h = e.getWindow().m_85446_();
        float time = mc.f_91074_.f_19797_ + e.getPartialTick();
        for (int i = 0; i < 10; i++) {
            // Each ring rises one full screen height per 500 ticks (0.002 × 500 = 1), and the i ×
            // 0.173 offset staggers the rings; for example, ring 2 starts 0.346 of the way up.
            float t = (time * .002f + i * .173f) % 1;
            int r = 5 + i % 4 * 2;
            int cx = i % 2 == 0 ? 8 + i % 3 * 8 : w - 8 - i % 3 * 8;
            int cy = (int) (h * (1 - t));
            for (int a = 0; a < 36; a++) {
                double ang = a * Math.PI / 18;
                int px = cx + (int) (Math.cos(ang) * r), py = cy + (int) (Math.sin(ang) * r);
                g.m_280509_(px, py, px + 1, py + 1, 0x489EDDEB);
            }
            g.m_280509_(cx - r / 2, cy - r / 2, cx - r / 2 + 2, cy - r / 2 + 2, 0x70F8DEFF);
        }
    }
    private DreamOverlay() {}
}
