package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresGauntletItem;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The gauntlet is one fixed arm, so a player holding it in either hand is never
 * treated as dual wielding by Better Combat.
 */
@Pseudo
@Mixin(targets = "net.bettercombat.logic.PlayerAttackHelper", remap = false)
public abstract class AresBetterCombatHandMixin {

    @Inject(method = "isDualWielding", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ares$singleArm(Player player, CallbackInfoReturnable<Boolean> ci) {
        // Either hand counts here, unlike the left-handed check, which looks only at the main
        // hand.
        if (player.m_21205_().m_41720_() instanceof AresGauntletItem
                || player.m_21206_().m_41720_() instanceof AresGauntletItem)
            ci.setReturnValue(false);
    }
}
