/*
 * Stores a forge level from 0 to 2 under KEY in an item's NBT. An item is eligible if it is a
 * non-empty stack of a listed item; the core also needs core level 5. level() reads the stored int
 * and clamps it. upgraded() returns a single-item copy one level higher. The value() overloads
 * pick one of three numbers by tier, and other classes use them to scale bonuses.
 */
package dev.belnerix.titan;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.mirror.MirrorModule;
import dev.belnerix.orpheus.OrpheusModule;
import dev.belnerix.relics.RelicItems;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TitanForgeLevel {
    public static final String KEY = "belnerix:titan_forge_level";

    public static List<Item> items() {
        return List.of(ModItems.ACHILLES_SPEAR.get(), ModItems.ARTEMIS_BOW.get(), ModItems.ARES_GAUNTLET.get(),
                ModItems.HEBE_CHALICE.get(), ModItems.GOLDEN_FLEECE.get(),
                ModItems.IMPERVIOUS_HERMES_WINGED_BOOTS.get(), MirrorModule.MIRROR.get(), OrpheusModule.LYRE.get(),
                ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get(), BrazenModule.CORE.get(), RelicItems.SEAL,
                ModItems.MOON_CHASING_EYE.get(), RelicItems.MOUNTAIN_BONE, RelicItems.FATE_RING,
                ModItems.LERNAEAN_MARROW.get(), ModItems.THYRSUS.get(), ModItems.PEGASUS_BRIDLE.get());
    }

    public static boolean eligible(ItemStack stack) {
        return !stack.m_41619_() && items().contains(stack.m_41720_())
                && (!stack.m_150930_(BrazenModule.CORE.get()) || CoreData.level(stack) == 5);
    }

    public static int level(ItemStack stack) {
        // Tag type 3 is an NBT int. Stored values clamp, so 5 reads as 2 and -1 as 0. Ineligible
        // stacks read 0 even when tagged, for example a core below level 5.
        return eligible(stack) && stack.m_41782_() && stack.m_41783_().m_128425_(KEY, 3)
                ? Math.max(0, Math.min(2, stack.m_41783_().m_128451_(KEY))) : 0;
    }

    public static boolean upgradable(ItemStack stack) { return stack.m_41613_() == 1 && eligible(stack) && level(stack) < 2; }

    public static ItemStack upgraded(ItemStack stack) {
        // Non-upgradable input returns ItemStack.f_41583_ and leaves the input unchanged; only
        // single-item stacks below level 2 qualify.
        if (!upgradable(stack)) return ItemStack.f_41583_;
        ItemStack out = stack.m_255036_(1);
        // The level written is one above the input's: 0 becomes 1, and 1 becomes 2.
        out.m_41784_().m_128405_(KEY, level(stack) + 1);
        return out;
    }

    public static double value(int tier, double base, double first, double second) {
        // Tier 2 or more picks second, tier 1 picks first, and anything lower, including negative
        // tiers, picks base.
        return tier >= 2 ? second : tier == 1 ? first : base;
    }

    public static double value(ItemStack stack, double base, double first, double second) {
        return value(level(stack), base, first, second);
    }

    /**
     * Levels 0, 1 and 2 give caps of 5, 7 and 10.
     */
    public static int comboCap(ItemStack stack) { return (int) value(stack, 5, 7, 10); }

    private TitanForgeLevel() {}
}
