/*
 * Reads and writes a per-stack streak counter kept in a nested compound under KEY, and turns a
 * single imitation staff into the divine one. The streak only exists on imitation stacks and
 * passes through ThyrsusRules.validStreak on both read and write. The writer replaces the nested
 * compound with an updated copy stamped with Version 1.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class ThyrsusData {
    public static final String KEY = "belnerix:thyrsus";
    public static final String STREAK = "ConsecutiveDivineWine";

    public static boolean imitation(ItemStack stack) {
        return stack.m_150930_(ModItems.THYRSUS_IMITATION.get());
    }

    public static boolean divine(ItemStack stack) {
        return stack.m_150930_(ModItems.THYRSUS.get());
    }

    public static boolean staff(ItemStack stack) {
        return imitation(stack) || divine(stack);
    }

    public static int streak(ItemStack stack) {
        CompoundTag nested = stack.m_41782_()
                ? stack.m_41783_().m_128469_(KEY)
                : new CompoundTag();
        // Divine stacks, untagged stacks and stacks whose entry is absent or of another type
        // report 0. A stored value is run through validStreak again, so a hand-edited tag is not
        // returned raw.
        return imitation(stack) && nested.m_128425_(STREAK, 3)
                ? ThyrsusRules.validStreak(nested.m_128451_(STREAK))
                : 0;
    }

    public static void streak(ItemStack stack, int value) {
        // Works on a copy of the existing nested compound so its other keys survive, then stores
        // the copy back under KEY.
        CompoundTag nested = stack.m_41784_().m_128469_(KEY).m_6426_();
        nested.m_128405_(STREAK, ThyrsusRules.validStreak(value));
        nested.m_128405_("Version", 1);
        stack.m_41784_().m_128365_(KEY, nested);
    }

    /** Builds a divine staff from a single imitation, keeping its tag minus damage, unbreakable and staff data. */
    public static ItemStack awaken(ItemStack original) {
        // Any other input, including a stack of two imitations or a divine staff, yields the empty
        // stack.
        if (imitation(original) && original.m_41613_() == 1) {
            ItemStack divine = new ItemStack(ModItems.THYRSUS.get());
            if (original.m_41782_()) {
                // The tag is copied so the new staff does not share tag data with the original.
                divine.m_41751_(original.m_41783_().m_6426_());
            }
            divine.m_41749_("Damage");
            divine.m_41749_("Unbreakable");
            divine.m_41749_(KEY);
            return divine;
        }
        return ItemStack.f_41583_;
    }

    private ThyrsusData() {
    }
}
