/*
 * Refuses the time set and time add commands when the source level's m_46472_() equals
 * SanctuaryKeys.LEVEL, so the sanctuary's day time cannot be changed by command there.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.TimeCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TimeCommand.class)
public class SanctuaryTimeCommandMixin {
    @Inject(method = {"setTime", "addTime"}, at = @At("HEAD"), cancellable = true)
    private static void oe$locked(CommandSourceStack source, int value, CallbackInfoReturnable<Integer> ci) {
        if (source.m_81372_().m_46472_().equals(SanctuaryKeys.LEVEL)) {
            source.m_81352_(Component.m_237115_("message.belnerix.sanctuary.sky_locked"));
            // Returning 0 at HEAD skips the vanilla body entirely, so the int argument is ignored
            // and no time change is applied.
            ci.setReturnValue(0);
        }
    }
}
