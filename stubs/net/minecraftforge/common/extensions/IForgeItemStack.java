// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeItemStack: Forge's extra ItemStack methods, delegating to the stack's item.
package net.minecraftforge.common.extensions;

import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.ToolAction;

public interface IForgeItemStack {
    private ItemStack self() { return (ItemStack) (Object) this; }

    default int getEnchantmentLevel(Enchantment enchantment) { return self().m_41720_().getEnchantmentLevel(self(), enchantment); }

    default Map<Enchantment, Integer> getAllEnchantments() { return self().m_41720_().getAllEnchantments(self()); }

    default boolean canPerformAction(ToolAction toolAction) { return self().m_41720_().canPerformAction(self(), toolAction); }
}
