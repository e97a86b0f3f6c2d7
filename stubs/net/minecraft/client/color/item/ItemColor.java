// Stand-in for Minecraft's net.minecraft.client.color.item.ItemColor: tint of an item's model layer.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** getColor */
    int m_92671_(ItemStack stack, int tintIndex);
}
