/*
 * Defines the titan essence item, which stacks to 64 and uses the EPIC rarity. Its tooltip is a
 * single translated line styled with color 0xBDACD9. futureTitanReward() builds one new stack of
 * the registered essence item each time it is called.
 */
package dev.belnerix.titan;

import dev.belnerix.ModItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class TitanEssenceItem extends Item {
    public TitanEssenceItem() {
        super(new Properties().m_41487_(64).m_41486_().m_41497_(Rarity.EPIC));
    }

    /**
     * Adds the same single line whatever the stack or tooltip flag.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.belnerix.titan_essence")
                .m_130938_(style -> style.m_178520_(0xBDACD9).m_131155_(true)));
    }

    public static ItemStack futureTitanReward() { return new ItemStack(ModItems.TITAN_ESSENCE.get()); }
}
