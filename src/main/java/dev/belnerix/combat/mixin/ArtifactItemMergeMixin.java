/*
 * Stops two item entities from merging when either one is an ArtifactItemEntity or an
 * AbundanceGiftEntity, or when AmaltheaRitual.thrown reports either one. Such entities therefore
 * stay separate on the ground.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.cornucopia.acquisition.AbundanceGiftEntity;
import dev.belnerix.cornucopia.acquisition.AmaltheaRitual;
import dev.belnerix.statue.ArtifactItemEntity;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class ArtifactItemMergeMixin {
    @Inject(method = "tryToMerge", at = @At("HEAD"), cancellable = true)
    private void imaginationkiller$keepIdentity(ItemEntity other, CallbackInfo ci) {
        // Both this entity and other are tested, so the pair is kept apart whichever one is the
        // marked entity. Cancelling at the head skips vanilla merging for the pair altogether.
        if ((Object) this instanceof ArtifactItemEntity || other instanceof ArtifactItemEntity
                || (Object) this instanceof AbundanceGiftEntity || other instanceof AbundanceGiftEntity
                || AmaltheaRitual.thrown((ItemEntity) (Object) this) || AmaltheaRitual.thrown(other)) ci.cancel();
    }
}
