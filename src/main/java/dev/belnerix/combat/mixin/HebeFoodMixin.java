/*
 * Keeps a player's f_38696_ from falling while HebeSystem.preservesFood holds for them, by
 * wrapping FoodData's tick and blocking its write paths. The tick hooks record the player in
 * hebe$owner, which the other three hooks depend on, so before the first tick they find it null
 * and let every call through. At the start of a tick f_38696_ is raised to the protected floor and
 * f_38698_ cleared. At the end any drop made during the tick is undone and the result is passed to
 * HebeSystem.rememberFood.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.hebe.HebeSystem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodData.class)
public abstract class HebeFoodMixin {
    @Shadow private int f_38696_;
    @Shadow private float f_38698_;
    @Unique private Player hebe$owner;
    @Unique private int hebe$before;

    @Inject(method = "tick", at = @At("HEAD"))
    private void hebe$begin(Player player, CallbackInfo ci) {
        hebe$owner = player;
        hebe$before = f_38696_;
        if (HebeSystem.preservesFood(player)) {
            f_38696_ = Math.max(f_38696_, HebeSystem.protectedFoodFloor(player));
            // Taken after the raise so the end hook restores the floored value: with a floor of 6
            // and a level of 4, both become 6, and a tick that leaves 5 is put back to 6.
            hebe$before = f_38696_;
            f_38698_ = 0f;
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void hebe$end(Player player, CallbackInfo ci) {
        if (HebeSystem.preservesFood(player)) {
            f_38696_ = Math.max(f_38696_, hebe$before);
            HebeSystem.rememberFood(player, f_38696_);
            f_38698_ = 0f;
        }
    }

    @Inject(method = "addExhaustion", at = @At("HEAD"), cancellable = true)
    private void hebe$exhaust(float value, CallbackInfo ci) {
        if (hebe$owner != null && HebeSystem.preservesFood(hebe$owner)) {
            f_38698_ = 0f;
            ci.cancel();
        }
    }

    @Inject(method = "setFoodLevel", at = @At("HEAD"), cancellable = true)
    private void hebe$food(int value, CallbackInfo ci) {
        // Only writes that lower the value are dropped; equal or higher values still go through.
        if (value < f_38696_ && hebe$owner != null && HebeSystem.preservesFood(hebe$owner)) {
            ci.cancel();
        }
    }

    @Inject(method = "setExhaustion", at = @At("HEAD"), cancellable = true)
    private void hebe$setExhaust(float value, CallbackInfo ci) {
        if (value > 0f && hebe$owner != null && HebeSystem.preservesFood(hebe$owner)) {
            f_38698_ = 0f;
            ci.cancel();
        }
    }
}
