/*
 * Hooks the head of chest removal so that a chest whose block entity is a randomizable container
 * has m_59640_ called with null on it and is then reported to AncientCityFragments as broken.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.cornucopia.acquisition.AncientCityFragments;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChestBlock.class)
public abstract class AbundanceChestBreakMixin {

    /** When the chest is really removed, its loot table is cleared before the box is handed on as broken. */
    @Inject(method = "onRemove", at = @At("HEAD"))
    private void abundance$overflow(BlockState old, Level level, BlockPos pos,
                                    BlockState next, boolean moving, CallbackInfo ci) {
        // The test compares old against the block of next, so only a real removal, as the comment
        // above puts it, gets through. The instanceof skips any position whose block entity is
        // missing or is not a randomizable container.
        if (!old.m_60713_(next.m_60734_())
                && level.m_7702_(pos) instanceof RandomizableContainerBlockEntity box) {
            // This runs before broken, so AncientCityFragments receives a box whose table has
            // already been cleared.
            box.m_59640_(null);
            AncientCityFragments.broken(box);
        }
    }
}
