/*
 * Cancels pickUpItem at its head for the two item entity types named below, so vanilla pickup code
 * never runs for them.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.cornucopia.acquisition.AbundanceGiftEntity;
import dev.belnerix.statue.ArtifactItemEntity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mobs never pick up artifact or abundance gift item entities. */
@Mixin(Mob.class)
public abstract class ArtifactMobPickupMixin {
    @Inject(method = "pickUpItem", at = @At("HEAD"), cancellable = true)
    private void imaginationkiller$donorOnly(ItemEntity item, CallbackInfo ci) {
        // Checks only the item entity's class, not the stack inside it. An ordinary item entity
        // carrying the same stack can still be picked up.
        if (item instanceof ArtifactItemEntity || item instanceof AbundanceGiftEntity)
            ci.cancel();
    }
}
