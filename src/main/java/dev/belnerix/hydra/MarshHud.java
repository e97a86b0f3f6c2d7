/*
 * Client-side HUD that keeps the latest marsh packet (state tag, dimension and arrival time) in
 * static fields set by accept and cleared on logout, then draws a panel after each GUI render
 * while the player is in that packet's dimension. The panel shows the layer count, time to the
 * next erosion step, the healing penalty and the stored credit, or a short notice after a reason 1
 * or 2 packet. Nothing is drawn until accept has run, because dimension starts null.
 */
package dev.belnerix.hydra;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class MarshHud {
    private MarshHud() {
    }

    /**
     * Starts as an empty tag, so "layers" reads as 0 before any packet arrives.
     */
    private static CompoundTag state = new CompoundTag();
    private static ResourceLocation dimension;
    private static long received;
    private static long noticeUntil;
    private static int reason;

    public static void accept(HydraNetwork.Marsh marsh) {
        state = marsh.state();
        dimension = marsh.dimension();
        Minecraft minecraft = Minecraft.m_91087_();
        // Stamps arrival with the level's m_46467_ value (0 with no level), which render uses to
        // run the countdown forward between packets.
        received = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        // Other reasons keep the previous reason and notice deadline.
        if (marsh.reason() == 1 || marsh.reason() == 2) {
            reason = marsh.reason();
            // About 2.5 seconds of world time.
            noticeUntil = received + 50L;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = new CompoundTag();
        dimension = null;
        noticeUntil = 0L;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
                || dimension == null || !dimension.equals(minecraft.f_91073_.m_46472_().m_135782_())) {
            return;
        }
        int layers = state.m_128451_("layers");
        long now = minecraft.f_91073_.m_46467_();
        // Draws while layers remain or a notice is active, so a reason 2 packet at 1000 that
        // clears all layers stays visible until 1050.
        if (layers <= 0 && now >= noticeUntil) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int x = 12;
        int y = graphics.m_280206_() - 87;
        int width = 177;
        graphics.m_280509_(x - 5, y - 5, x + width, y + 36, 0xB80C1411);
        graphics.m_280509_(x - 5, y - 5, x - 3, y + 36, layers >= 3 ? 0xFFB5A43C : 0xFF709948);

        String title = layers > 0 ? "勒耳那的毒沼  " + layers + " / " + LernaeanMarsh.MAX_LAYERS
                : "毒素已净化";
        graphics.m_280056_(minecraft.f_91062_, title, x, y, layers >= 3 ? 0xFFDBCE72 : 0xFFB8D69A, false);
        if (layers > 0) {
            // Remaining ticks are the threshold minus stored erosion minus time since the packet
            // (capped at 10), floored at 0, so 200 - 150 - 4 = 46.
            int ticks = Math.max(0, LernaeanMarsh.erosionTicks(layers) - state.m_128451_("erosion")
                    - (int) Math.min(10L, now - received));
            // Rounds up to whole seconds, so 46 ticks shows 3.
            int seconds = (ticks + 19) / 20;
            // A multiplier of 0.75 displays as 25.
            int heal = Math.round((1.0F - LernaeanMarsh.healingMultiplier(layers)) * 100.0F);
            String effect = layers >= LernaeanMarsh.MAX_LAYERS ? "禁止治疗" : "治疗 -" + heal + "%";
            String progress = layers >= LernaeanMarsh.MAX_LAYERS
                    ? "侵蚀已达极限  ·  " + effect : "侵蚀加深：" + seconds + "秒  ·  " + effect;
            graphics.m_280056_(minecraft.f_91062_, progress, x, y + 12, 0xFFC6C7B5, false);
            String notice = now < noticeUntil
                    ? reason == 2 ? "赫柏之杯：净化一层" : "有效输出：净化一层"
                    : String.format(Locale.ROOT, "有效输出净化：%.1f HP", state.m_128457_("credit"));
            graphics.m_280056_(minecraft.f_91062_, notice, x, y + 24, 0xFFA0B487, false);
        } else {
            String notice = reason == 2 ? "赫柏的祝福驱散了侵蚀" : "持续输出驱散了侵蚀";
            graphics.m_280056_(minecraft.f_91062_, notice, x, y + 14, 0xFFC6C7B5, false);
        }
    }
}
