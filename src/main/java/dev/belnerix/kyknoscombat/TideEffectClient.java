/*
 * Draws custom inventory text for the Call of the Tide effect. The first row holds the effect
 * name, a separator and text derived from the instance by `MobEffectUtil`. The second row holds
 * one of two description lines, chosen by a flag on the instance.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TideEffectClient implements IClientMobEffectExtensions {
    @Override
    public boolean renderInventoryText(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen,
                                       GuiGraphics gui, int x, int y, int blitOffset) {
        Font font = Minecraft.m_91087_().f_91062_;
        MutableComponent name = effect.m_19544_().m_19482_().m_6881_().m_130946_(" · ").m_7220_(MobEffectUtil.m_267641_(effect, 1.0F));
        // The offset of 28 leaves room for the effect icon; the second row sits 11 pixels lower,
        // at y + 17.
        gui.m_280430_(font, name, x + 28, y + 6, 0xE2F5F0);
        // The flag on the instance picks the "innate" wording; otherwise the general description
        // key is used.
        gui.m_280430_(font, Component.m_237115_(effect.m_267577_()
                        ? "effect.belnerix.call_of_the_tide.innate"
                        : "effect.belnerix.call_of_the_tide.description"), x + 28, y + 17, 0x72BEBB);
        return true;
    }
}
