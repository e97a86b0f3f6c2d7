/*
 * Reads and writes the horn's state in one sub-tag of the item stack: its upgrade tier, clamped to
 * 0..MAX, and whether it is in harvest form. It also turns a tier into a display numeral, an
 * upgrade material, and yield figures delegated to AbundanceRules.
 */
package dev.belnerix.cornucopia;

import dev.belnerix.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CornucopiaData {
    public static final String KEY = "belnerix:cornucopia";
    public static final int MAX = 4;

    private static CompoundTag read(ItemStack stack) {
        // A stack with no tag yields an empty compound, so callers read a tier of 0 and a
        // non-harvest form instead of failing.
        return stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_128469_(KEY);
    }

    public static boolean horn(ItemStack stack) {
        return stack.m_150930_(ModItems.CORNUCOPIA.get());
    }

    public static int tier(ItemStack stack) {
        CompoundTag tag = read(stack);
        // Only an int entry counts. A stored 7 reads as MAX (4), and -2 reads as 0.
        return tag.m_128425_("Harvest", 3)
            ? Math.max(0, Math.min(MAX, tag.m_128451_("Harvest")))
            : 0;
    }

    public static boolean harvest(ItemStack stack) {
        return read(stack).m_128471_("HarvestForm");
    }

    public static void form(ItemStack stack, boolean harvest) {
        CompoundTag tag = read(stack).m_6426_();
        tag.m_128379_("HarvestForm", harvest);
        // The current tier is written back in its clamped form. A bad stored value is normalized
        // whenever the form is toggled.
        tag.m_128405_("Harvest", tier(stack));
        tag.m_128405_("Version", 1);
        stack.m_41784_().m_128365_(KEY, tag);
    }

    public static boolean upgradable(ItemStack stack) {
        // A count of exactly 1 stops a whole stack being upgraded for the price of one.
        return horn(stack) && stack.m_41613_() == 1 && tier(stack) < MAX;
    }

    public static Item nextMaterial(ItemStack stack) {
        return switch (tier(stack)) {
            case 0 -> Items.f_42129_;
            case 1 -> Items.f_42677_;
            case 2 -> Items.f_42436_;
            case 3 -> Items.f_42437_;
            // At MAX there is no further material, so the default case covers any tier past 3.
            default -> Items.f_41852_;
        };
    }

    public static ItemStack upgraded(ItemStack stack) {
        if (!upgradable(stack)) {
            return ItemStack.f_41583_;
        }
        // The result is a single item whose existing tag carries over, so the form flag survives.
        // Tier 2 becomes 3.
        ItemStack next = stack.m_255036_(1);
        CompoundTag tag = read(next).m_6426_();
        tag.m_128405_("Harvest", tier(stack) + 1);
        tag.m_128405_("Version", 1);
        next.m_41784_().m_128365_(KEY, tag);
        return next;
    }

    public static double chance(int tier) {
        return AbundanceRules.chance(tier);
    }

    public static int multiplier(int tier, boolean mature, RandomSource random) {
        // A random number is drawn only for mature, tiered cases. Otherwise a fixed 1.0 is passed,
        // and the random source is not advanced.
        return AbundanceRules.multiplier(tier, mature, mature && tier > 0 ? random.m_188500_() : 1.0D);
    }

    public static String roman(int tier) {
        // The tier is clamped like tier(), so 9 shows as "IV" and -1 as "0".
        return new String[] {"0", "I", "II", "III", "IV"}[Math.max(0, Math.min(MAX, tier))];
    }

    private CornucopiaData() {}
}
