/*
 * Names the Stymphalian birds encounter and builds its completion reward, a single feather.
 */
package dev.belnerix.heracles;

import dev.belnerix.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class StymphalianRewards {
    public static final ResourceLocation ENCOUNTER = new ResourceLocation("belnerix", "stymphalian_birds");

    public static ItemStack completionReward() {
        // A fresh stack each call, so callers may change it freely.
        return new ItemStack(ModItems.STYMPHALIAN_FEATHER.get());
    }

    private StymphalianRewards() {
    }
}
