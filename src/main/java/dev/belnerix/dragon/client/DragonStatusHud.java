/*
 * Draws a corrosion status line on the in-game HUD after the GUI renders. The line appears only
 * when a local player exists, the options flag f_92062_ is off, and the player has the CORROSION
 * effect.
 */
package dev.belnerix.dragon.client;

import dev.belnerix.dragon.DragonModule;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class DragonStatusHud {
    @SubscribeEvent public static void render(RenderGuiEvent.Post event) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;
        MobEffectInstance effect = minecraft.f_91074_.m_21124_(DragonModule.CORROSION.get());
        if (effect == null) return;
        // The level shown is amplifier + 1. Remaining ticks are rounded up to seconds, so 41 ticks
        // shows 3. The text sits 70 pixels above the bottom of the scaled window. Amplifier 4
        // turns it orange, and anything else is green.
        event.getGuiGraphics().m_280430_(minecraft.f_91062_, Component.m_237110_("hud.belnerix.corrosion",
                effect.m_19564_() + 1, (effect.m_19557_() + 19) / 20), 8, event.getWindow().m_85446_() - 70,
                effect.m_19564_() == 4 ? 0xF1AE78 : 0x80C995);
    }
}
