/*
 * Hooks into the randomizable container block entity so that ArgoClues is told about each
 * unpackLootTable call and about slot changes. Unpacking is bracketed: beginUnpack runs when
 * unpackLootTable starts and endUnpack when it returns, with the player. setItem, removeItem and
 * removeItemNoUpdate each call insert once they finish. argo$unpacked reports whether the shadowed
 * field f_59605_ is null.
 */
package dev.belnerix.argo.mixin;

import dev.belnerix.argo.ArgoClues;
import dev.belnerix.argo.ArgoContainerAccess;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RandomizableContainerBlockEntity.class)
public abstract class ArgoContainerMixin implements ArgoContainerAccess {
    @Shadow protected ResourceLocation f_59605_;

    @Override
    public boolean argo$unpacked() {
        // True only while f_59605_ holds no ResourceLocation.
        return f_59605_ == null;
    }

    private RandomizableContainerBlockEntity argo$box() {
        // The cast goes through Object because the mixin class is not a subtype of the target at
        // compile time; at runtime this is the target instance.
        return (RandomizableContainerBlockEntity)(Object)this;
    }

    @Inject(method = "unpackLootTable", at = @At("HEAD"))
    private void argo$begin(Player player, CallbackInfo ci) {
        ArgoClues.beginUnpack(argo$box());
    }

    @Inject(method = "unpackLootTable", at = @At("RETURN"))
    private void argo$end(Player player, CallbackInfo ci) {
        // Runs at the method's return, so ArgoClues sees the container after unpacking has filled
        // it.
        ArgoClues.endUnpack(argo$box(), player);
    }

    @Inject(method = "setItem", at = @At("RETURN"))
    private void argo$slot(int slot, ItemStack stack, CallbackInfo ci) {
        // Every slot change, whatever the slot or stack, goes to the same insert call.
        ArgoClues.insert(argo$box());
    }

    @Inject(method = "removeItem", at = @At("RETURN"))
    private void argo$remove(int slot, int amount, CallbackInfoReturnable<ItemStack> ci) {
        ArgoClues.insert(argo$box());
    }

    @Inject(method = "removeItemNoUpdate", at = @At("RETURN"))
    private void argo$removeQuiet(int slot, CallbackInfoReturnable<ItemStack> ci) {
        ArgoClues.insert(argo$box());
    }
}
