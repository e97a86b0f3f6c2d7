/*
 * Hooks the start of BossRuntime.select so that a boss ThyrsusControl treats as valid returns the
 * forced target instead of running its own selection.
 */
package dev.belnerix.thyrsus.mixin;

import dev.belnerix.bosscore.BossRuntime;
import dev.belnerix.thyrsus.ThyrsusControl;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BossRuntime.class, remap = false)
public abstract class ThyrsusBossMixin {
    @Shadow @Final public PathfinderMob owner;

    @Inject(method = "select", at = @At("HEAD"), cancellable = true)
    private void thyrsus$target(CallbackInfoReturnable<LivingEntity> info) {
        // Setting the return value ends select right here, so the normal choice is skipped
        // entirely.
        if (ThyrsusControl.valid(owner)) info.setReturnValue(ThyrsusControl.forced(owner));
    }
}
