// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ItemSupplier: entity that shows an item (thrown item renderer).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack m_7846_();
}
