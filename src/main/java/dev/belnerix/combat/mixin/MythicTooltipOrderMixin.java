/*
 * Finishes every item tooltip after ItemStack.getTooltipLines has built it. The returned list is
 * passed first to CoeusTooltip.finish and then to ArtifactKnowledgeRegistry.finish. The return
 * value is never replaced, so both work on the same list object.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.coeus.CoeusTooltip;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class MythicTooltipOrderMixin {
    @Inject(method = "getTooltipLines", at = @At("RETURN"))
    private void mythic$closing(Player player, TooltipFlag flag, CallbackInfoReturnable<List<Component>> original) {
        ItemStack stack = (ItemStack) (Object) this;
        List<Component> lines = original.getReturnValue();
        CoeusTooltip.finish(player, stack, lines);
        // Runs second, so it sees whatever CoeusTooltip.finish left in the list.
        ArtifactKnowledgeRegistry.finish(stack, lines);
    }
}
