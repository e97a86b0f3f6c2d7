/*
 * Core item that stacks to one and shows its CoreData level as a roman numeral in its name, and
 * its pressure against threshold in a bar.
 */
package dev.belnerix.brazen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

public final class BrazenCoreItem extends Item {
    public BrazenCoreItem() {
        super(new Properties().m_41487_(1).m_41486_()
            .m_41497_(Rarity.EPIC));
    }

    @Override public Component m_7626_(ItemStack stack) {
        return Component.m_237110_("item.belnerix.talos_brazen_core.tier", Component.m_237115_(m_5524_()),
            BrazenTooltip.roman(CoreData.level(stack)));
    }

    @Override public boolean m_142522_(ItemStack stack) {
        return CoreData.locked(stack) && CoreData.pressure(stack) > 0;
    }

    @Override public int m_142158_(ItemStack stack) {
        // Threshold is floored at 1.0e-4 to avoid division by zero; pressure 3 and threshold 6
        // give 0.5 and width round(6.5) = 7, capped at 13.
        double ratio = CoreData.pressure(stack) / Math.max(1.0e-4, CoreData.threshold(stack));
        return (int) Math.round(13.0 * Math.min(1.0, ratio));
    }

    @Override public int m_142159_(ItemStack stack) {
        return CoreData.level(stack) >= 4 ? 0xFF5424 : 0xD78E47;
    }
}
