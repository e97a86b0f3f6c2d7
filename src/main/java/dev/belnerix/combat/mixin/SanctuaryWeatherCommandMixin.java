/*
 * Applies the same lock to weather commands. When the source level is the sanctuary, clear, rain
 * and thunder are refused, the sky_locked translation is sent through m_81352_, and the command
 * returns 0.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.WeatherCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WeatherCommand.class)
public class SanctuaryWeatherCommandMixin {
    @Inject(method = {"setClear", "setRain", "setThunder"}, at = @At("HEAD"), cancellable = true)
    private static void oe$locked(CommandSourceStack source, int value, CallbackInfoReturnable<Integer> ci) {
        if (source.m_81372_().m_46472_().equals(SanctuaryKeys.LEVEL)) {
            source.m_81352_(Component.m_237115_("message.belnerix.sanctuary.sky_locked"));
            // The int argument is dropped, since the vanilla body never runs for the sanctuary.
            ci.setReturnValue(0);
        }
    }
}
