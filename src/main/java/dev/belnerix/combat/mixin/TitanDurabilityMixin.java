/*
 * Hands control of an ItemStack's damage to TitanDurability at four points. setDamageValue writes
 * can be vetoed, getDamageValue results are rewritten after vanilla computes them, any tag passed
 * to setTag is swapped for the one tag returns, and hurtAndBreak wear is skipped when protects
 * accepts the player owner and this stack.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.titan.TitanDurability;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class TitanDurabilityMixin {
    @Inject(method = "setDamageValue", at = @At("HEAD"), cancellable = true)
    private void titan$damage(int value, CallbackInfo ci) {
        if (TitanDurability.blocks((ItemStack)(Object)this, value)) ci.cancel();
    }

    @Inject(method = "getDamageValue", at = @At("RETURN"), cancellable = true)
    private void titan$read(CallbackInfoReturnable<Integer> ci) {
        // read receives the vanilla value, so returning it unchanged keeps normal behaviour.
        ci.setReturnValue(TitanDurability.read((ItemStack)(Object)this, ci.getReturnValue()));
    }

    @ModifyVariable(method = "setTag", at = @At("HEAD"), argsOnly = true)
    private CompoundTag titan$tag(CompoundTag tag) {
        return TitanDurability.tag((ItemStack)(Object)this, tag);
    }

    @Inject(method = "hurtAndBreak", at = @At("HEAD"), cancellable = true)
    private <T extends LivingEntity> void titan$wear(int amount, T owner, Consumer<T> broken, CallbackInfo ci) {
        // Zero or negative amounts and non-player owners, null included, always take the vanilla
        // path.
        if (amount > 0 && owner instanceof Player p && TitanDurability.protects(p, (ItemStack)(Object)this)) ci.cancel();
    }
}
