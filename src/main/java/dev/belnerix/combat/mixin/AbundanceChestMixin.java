/*
 * Reports loot unpacking in randomizable containers to AncientCityFragments. When unpackLootTable
 * starts and f_59605_ is set, the container is reserved with that value and f_59606_. When the
 * outermost call returns and f_59605_ is null, the item list from m_7086_ is handed over for
 * delivery. After that, slot reads and removals flush the item list whenever f_59605_ is null.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.cornucopia.acquisition.AncientCityFragments;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RandomizableContainerBlockEntity.class)
public abstract class AbundanceChestMixin {

    @Shadow protected ResourceLocation f_59605_;
    @Shadow protected long f_59606_;
    @Shadow protected abstract NonNullList<ItemStack> m_7086_();

    /**
     * Nesting depth of unpackLootTable calls; delivery only happens when the
     * outermost call returns.
     */
    @Unique
    private int abundance$unpackDepth;

    @Inject(method = "unpackLootTable", at = @At("HEAD"))
    private void abundance$reserve(Player player, CallbackInfo ci) {
        // The depth goes up before any check, so every HEAD is paired with the decrement at
        // RETURN, even when nothing is reserved.
        abundance$unpackDepth++;
        // A null player still reserves. A non-null player is excluded when m_5833_ is true.
        if (f_59605_ != null && (player == null || !player.m_5833_()))
            AncientCityFragments.reserve((RandomizableContainerBlockEntity) (Object) this, f_59605_, f_59606_);
    }

    @Inject(method = "unpackLootTable", at = @At("RETURN"))
    private void abundance$deliver(Player player, CallbackInfo ci) {
        // Example: an unpack that triggers a nested unpack counts 1, 2, then back to 1 with no
        // delivery, then 0, where delivery happens only if f_59605_ has been cleared.
        if (--abundance$unpackDepth == 0 && f_59605_ == null)
            AncientCityFragments.deliver((RandomizableContainerBlockEntity) (Object) this, m_7086_());
    }

    /**
     * Both reads flush at HEAD, so AncientCityFragments acts on the list before the slot is read.
     */
    @Inject(method = {"getItem", "removeItemNoUpdate"}, at = @At("HEAD"))
    private void abundance$flush(int slot, CallbackInfoReturnable<ItemStack> ci) {
        if (f_59605_ == null)
            AncientCityFragments.flush((RandomizableContainerBlockEntity) (Object) this, m_7086_());
    }

    /**
     * removeItem flushes at RETURN instead, after the stack has been taken.
     */
    @Inject(method = "removeItem", at = @At("RETURN"))
    private void abundance$afterTake(int slot, int amount, CallbackInfoReturnable<ItemStack> ci) {
        if (f_59605_ == null)
            AncientCityFragments.flush((RandomizableContainerBlockEntity) (Object) this, m_7086_());
    }
}
