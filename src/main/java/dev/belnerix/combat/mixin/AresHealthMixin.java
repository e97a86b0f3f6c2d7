/*
 * Refreshes Ares armor after setHealth returns, but only for a player whose m_150109_() is
 * non-null and whose m_9236_() has f_46443_ false. The player must also either hold a gauntlet
 * according to AresSystem.held or have belnerix:ares in persistent data.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresSystem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ares armor follows the health ratio, so it is refreshed whenever health is set. */
@Mixin(LivingEntity.class)
public abstract class AresHealthMixin {
    @Inject(method = "setHealth", at = @At("RETURN"))
    private void ares$healthRatioChanged(float health, CallbackInfo ci) {
        // The m_150109_() null test comes first and short-circuits the rest, so nothing later runs
        // while it is unset.
        if ((Object) this instanceof Player player && player.m_150109_() != null
                && !player.m_9236_().f_46443_
                && (AresSystem.held(player) != null || player.getPersistentData().m_128441_("belnerix:ares")))
            AresSystem.refreshArmor(player);
    }
}
