/*
 * Reads and writes a brazen core's state in a compound kept under KEY on the item's tag, and
 * derives capacity and fortification figures from it. Stored capacity is rescaled by the ratio of
 * the current titan factor to the one saved at write time, and data written before version 2 has
 * it doubled. Unlocked cores take capacity live from the player's health, armour and toughness,
 * leaving out this mod's fortification modifiers so the bonus cannot feed itself.
 */
package dev.belnerix.brazen;

import dev.belnerix.titan.TitanForgeLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CoreData {
    public static final String KEY = "belnerix:brazen_core";
    public static final int VERSION = 2;
    public static final double CAPACITY_RATIO = 0.40D;
    public static final double PRESSURE_PER_HP = 2.5D, PRESSURE_PER_HEALED_HP = 1.5D;
    public static CompoundTag read(ItemStack stack) {
        return stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_128469_(KEY);
    }
    /**
     * Missing or out-of-range levels clamp into 1..5, so an untagged stack reads as level 1.
     */
    public static int level(ItemStack stack) { return Mth.m_14045_(read(stack).m_128451_("Level"), 1, 5); }
    public static double pressure(ItemStack stack) {
        return number(read(stack).m_128459_("Pressure"));
    }
    public static double capacity(ItemStack stack) {
        // Stored 20, saved with factor 1.3, on a stack now at titan level 2 gives 20 * 1.5 / 1.3,
        // about 23.1. A saved factor of 0 or less is treated as 1.
        CompoundTag data = read(stack); double storedCapacity = number(data.m_128459_("Capacity"));
        double saved = data.m_128441_("TitanCapacityFactor") ? data.m_128459_("TitanCapacityFactor") : 1D;
        return storedCapacity * (data.m_128451_("Version") < 2 ? 2D : 1D)
                * titanFactor(stack) / (saved > 0D ? saved : 1D);
    }
    /**
     * Negative, zero, NaN and infinite values all become 0.
     */
    private static double number(double value) { return Double.isFinite(value) && value > 0D ? value : 0D; }
    public static boolean locked(ItemStack stack) {
        return read(stack).m_128471_("Locked") && capacity(stack) > 0D;
    }
    public static double currentCapacity(Player player) {
        // Max health plus armour plus toughness, without the fortification modifiers, times 0.4,
        // never below 1e-4. For example, 20 health, 20 armour and 8 toughness give 19.2.
        return Math.max(1e-4D, (player.m_21233_() + Math.max(0D,
                        CoreFortification.unboosted(player.m_21051_(Attributes.f_22284_), CoreFortification.ARMOR))
                + Math.max(0D, CoreFortification.unboosted(player.m_21051_(Attributes.f_22285_),
                CoreFortification.TOUGHNESS))) * CAPACITY_RATIO);
    }

    public static double titanFactor(ItemStack stack) {
        int titan = TitanForgeLevel.level(stack);
        return titan == 2 ? 1.5D : titan == 1 ? 1.3D : 1D;
    }

    /**
     * Locked cores keep their stored capacity. Unlocked ones follow the live player value times
     * the titan factor, or 0 with no player.
     */
    public static double fixedCapacity(ItemStack stack, Player player) {
        return locked(stack) ? capacity(stack) : player == null ? 0D
                : currentCapacity(player) * titanFactor(stack);
    }

    public static double effectiveCapacity(ItemStack stack, Player player) {
        return expandedCapacity(player, level(stack), fixedCapacity(stack, player),
                locked(stack) ? pressure(stack) : 0D, TitanForgeLevel.level(stack));
    }
    public static double expandedCapacity(Player player, int level, double fixed, double pressure) {
        return expandedCapacity(player, level, fixed, pressure, 0);
    }
    public static double expandedCapacity(
            Player player, int level, double fixed, double pressure, int titan) {
        // Only a living, non-creative, non-spectator player at level 5 gains the attribute-based
        // increase; every other case returns fixed unchanged.
        return level == 5 && player != null && player.m_6084_()
                && !player.m_7500_() && !player.m_5833_()
                ? fixed + CoreFortification.capacityIncrease(
                player, fortification(level, pressure, fixed, titan))
                : fixed;
    }
    public static double threshold(ItemStack stack) {
        // At levels 4 and 5 the threshold is 80% of capacity.
        return capacity(stack) * (level(stack) >= 4 ? 0.8D : 1D);
    }
    public static double fortification(ItemStack stack) {
        return locked(stack) ? fortification(level(stack), pressure(stack), capacity(stack),
                TitanForgeLevel.level(stack)) : 0D;
    }
    public static double fortification(int level, double pressure, double fixed) {
        return fortification(level, pressure, fixed, 0);
    }
    public static double fortification(
            int level, double pressure, double fixed, int titan) {
        // Rises linearly with pressure and caps once pressure reaches 80% of fixed. With no titan
        // level, fixed 20 and pressure 8 give 0.6 * 8 / 16 = 0.3, and pressure 16 or more gives
        // 0.6.
        double cap = titan > 0 ? 0.8D : 0.6D;
        return level == 5 && fixed > 0D && Double.isFinite(fixed)
                ? Math.min(cap, cap * number(pressure) / (0.8D * fixed)) : 0D;
    }
    public static void write(ItemStack stack, int level, double pressure, double capacity, boolean locked) {
        // Copying the existing compound keeps unrelated keys. Saving the current titan factor lets
        // capacity() divide it back out later.
        CompoundTag data = read(stack).m_6426_(); data.m_128405_("Version", VERSION);
        data.m_128347_("TitanCapacityFactor", titanFactor(stack));
        data.m_128405_("Level", Math.max(1, Math.min(5, level)));
        data.m_128347_("Pressure", number(pressure)); data.m_128347_("Capacity", number(capacity));
        // Locked is stored only together with a positive, finite capacity.
        data.m_128379_("Locked", locked && capacity > 0D && Double.isFinite(capacity));
        stack.m_41784_().m_128365_(KEY, data);
    }
    public static ItemStack upgraded(ItemStack in) {
        // Only the core item below level 5 upgrades; any other input yields the empty stack.
        // Capacity is read through capacity() and re-saved with the current titan factor, so it
        // reads back unchanged at the new level.
        if (!in.m_150930_(BrazenModule.CORE.get()) || level(in) >= 5) return ItemStack.f_41583_;
        ItemStack out = in.m_255036_(1);
        write(out, level(in) + 1, pressure(in), capacity(in), locked(in));
        return out;
    }
    /**
     * Levels past the listed branches reuse the last value. Corrosion and erosion are 0 below
     * levels 2 and 3 respectively.
     */
    public static double radius(int level) { return level == 1 ? 7D : level == 2 ? 8D : 9D; }
    public static double multiplier(int level) {
        return level == 1 ? 1D : level == 2 ? 1.2D : level == 3 ? 1.5D : 1.6D;
    }
    public static int corrosionSeconds(int level) {
        return level < 2 ? 0 : level == 2 ? 4 : 5;
    }
    public static double erosion(int level) {
        return level < 3 ? 0D : level == 3 ? .2D : .3D;
    }
    public static int erosionTicks(int level) {
        return level < 3 ? 0 : level == 3 ? 120 : 200;
    }
    private CoreData() {}
}
