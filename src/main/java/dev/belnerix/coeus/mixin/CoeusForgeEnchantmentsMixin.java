/*
 * Overrides the two Forge enchantment queries on ItemStack so that a blocked stack reports level 0
 * for any enchantment and an empty map of all enchantments. An unblocked stack passes both queries
 * to the object returned by m_41720_, together with the stack itself.
 */
package dev.belnerix.coeus.mixin;

import dev.belnerix.coeus.CoeusEnchantments;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.extensions.IForgeItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemStack.class)
public abstract class CoeusForgeEnchantmentsMixin implements IForgeItemStack {
    @Override public int getEnchantmentLevel(Enchantment enchantment) {
        ItemStack s = (ItemStack)(Object)this;
        return CoeusEnchantments.blocked(s) ? 0 : s.m_41720_().getEnchantmentLevel(s, enchantment);
    }
    @Override public Map<Enchantment, Integer> getAllEnchantments() {
        ItemStack s = (ItemStack)(Object)this;
        // Map.of() is immutable, so a caller that tries to add to the result for a blocked stack
        // gets an exception.
        return CoeusEnchantments.blocked(s) ? Map.of() : s.m_41720_().getAllEnchantments(s);
    }
}
