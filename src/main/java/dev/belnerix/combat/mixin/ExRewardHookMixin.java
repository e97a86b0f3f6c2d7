/*
 * Rewrites the player argument of Forge's experience-drop hook at its HEAD.
 * ExSettlement.experience(entity) runs first, then ExSettlement.rewardPlayer decides which player
 * the rest of getExperienceDrop sees. remap is false because the target is a Forge class rather
 * than a Minecraft one.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ex.ExSettlement;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.ForgeEventFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = ForgeEventFactory.class, remap = false)
public abstract class ExRewardHookMixin {
    @ModifyVariable(method = "getExperienceDrop",
        at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private static Player ex$killer(Player player,
        LivingEntity entity, Player original, int recent) {
        // Called on every experience-drop query, before the player is replaced, whatever
        // rewardPlayer returns.
        ExSettlement.experience(entity);
        return ExSettlement.rewardPlayer(entity, player);
    }
}
