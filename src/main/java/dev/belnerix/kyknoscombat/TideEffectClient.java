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
    /**
     * Returning true draws this custom two-line text instead of the default; an infinite-duration
     * instance gets the innate description in place of the timed one.
     */
    @Override
    public boolean renderInventoryText(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen,
                                       GuiGraphics gui, int x, int y, int blitOffset) {
        Font font = Minecraft.getInstance().font;
        MutableComponent name = effect.getEffect().getDisplayName().copy().append(" · ").append(MobEffectUtil.formatDuration(effect, 1.0F));
        // Both lines share the x + 28 offset; the description sits 11 pixels below the name.
        gui.drawString(font, name, x + 28, y + 6, 0xE2F5F0);
        gui.drawString(font, Component.translatable(effect.isInfiniteDuration()
                        ? "effect.belnerix.call_of_the_tide.innate"
                        : "effect.belnerix.call_of_the_tide.description"), x + 28, y + 17, 0x72BEBB);
        return true;
    }
}
