/*
 * Tells Better Combat that a player is not dual wielding while either checked stack is an Achilles
 * spear or the Imagination Killer EX item. @Pseudo with a string target and remap off lets this
 * mixin build without the Better Combat class present.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ModItems;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.bettercombat.logic.PlayerAttackHelper", remap = false)
public abstract class BetterCombatHandMixin {
    @Inject(method = "isDualWielding", at = @At("HEAD"), cancellable = true, remap = false)
    private static void imaginationkiller$mainHandCombat(Player player, CallbackInfoReturnable<Boolean> callback) {
        // One matching stack is enough to force false. Otherwise Better Combat's own check
        // decides.
        if (ours(player.m_21205_()) || ours(player.m_21206_())) callback.setReturnValue(false);
    }

    private static boolean ours(ItemStack stack) {
        // Spear detection is left to AchillesSpearItem.isSpear. The other item is matched through
        // m_150930_ against the registered ModItems entry.
        return AchillesSpearItem.isSpear(stack) || stack.m_150930_(ModItems.IMAGINATION_KILLER_EX.get());
    }
}
