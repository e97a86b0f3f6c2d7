/*
 * Fades a dark tinted overlay in and out on the client while the player stands inside a nearby
 * gateway. At the end of each client tick, the tick handler checks for a qualifying GatewayEntity
 * around the player and moves the shared static opacity up or down. After each GUI render, the
 * draw handler paints a full-screen rectangle and 25 specks at that opacity. The two handlers
 * share only the opacity field.
 */
package dev.belnerix.sanctuary.gateway.client;

import dev.belnerix.sanctuary.gateway.GatewayEntity;
import dev.belnerix.sanctuary.gateway.GatewayGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class GatewayTransition {
    private static float opacity;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft m = Minecraft.m_91087_();
        // Resetting to zero here stops a half-faded overlay from surviving once either reference
        // is null.
        if (m.f_91074_ == null || m.f_91073_ == null) { opacity = 0; return; }
        boolean inside = !m.f_91073_.m_6443_(
                GatewayEntity.class, m.f_91074_.m_20191_().m_82400_(2.5),
                g -> g.kind() != 2 && g.age() >= 200 && GatewayGeometry.contains(g.m_20182_(), g.m_146908_(), m.f_91074_.m_20182_()))
                .isEmpty();
        // Fading in takes 9 ticks from zero, because 9 × 0.065 = 0.585 is capped at 0.58. Fading
        // out from the cap takes 13 ticks, because 0.58 / 0.045 ≈ 12.9.
        opacity = inside ? Math.min(0.58f, opacity + 0.065f) : Math.max(0, opacity - 0.045f);
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post e) {
        if (opacity <= 0) return;
        Minecraft m = Minecraft.m_91087_();
        int w = m.m_91268_().m_85445_(), h = m.m_91268_().m_85446_();
        GuiGraphics g = e.getGuiGraphics();
        // The opacity scaled to 0–255 becomes the alpha byte above the RGB colour; at 0.58, (int)
        // 147.9 gives 147.
        g.m_280509_(0, 0, w, h, ((int) (opacity * 255) << 24) | 0x101329);
        for (int i = 0; i < 25; i++) {
            // floorMod keeps each speck on screen, and the positions depend only on i and the
            // window size, so they stay fixed between frames; for example, i = 1 gives x = 840 mod
            // w.
            int x = Math.floorMod(i * 827 + 13, w), y = Math.floorMod(i * 293 + 71, h);
            g.m_280509_(x, y, x + 1, y + 1, ((int) (opacity * 190) << 24) | 0xD3DBEF);
        }
    }

    private GatewayTransition() {}
}
