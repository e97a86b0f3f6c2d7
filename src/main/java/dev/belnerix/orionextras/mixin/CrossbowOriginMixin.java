/*
 * Brackets each server-side crossbow firing with two OrionRewards calls: crossbowStart, given the
 * shooter and the crossbow stack, when performShooting begins, and crossbowEnd when it returns.
 * Reward code can then link anything fired in between to that crossbow.
 */
package dev.belnerix.orionextras.mixin;

import dev.belnerix.orionextras.OrionRewards;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CrossbowItem.class)
public abstract class CrossbowOriginMixin {
    @Inject(
        method = "performShooting",
        at = @At("HEAD")
)
    private static void moon$start(
            Level l,
            LivingEntity e,
            InteractionHand h,
            ItemStack stack,
            float s,
            float d,
            CallbackInfo ci
    ) {
        // The client copy of the level is skipped, so the start and end calls are paired only on
        // the server.
        if (!l.f_46443_)
        {
            OrionRewards.crossbowStart(e, stack);
        }
    }

    @Inject(
        method = "performShooting",
        at = @At("RETURN")
)
    private static void moon$end(
            Level l,
            LivingEntity e,
            InteractionHand h,
            ItemStack stack,
            float s,
            float d,
            CallbackInfo ci
    ) {
        if (!l.f_46443_)
        {
            OrionRewards.crossbowEnd();
        }
    }
}
