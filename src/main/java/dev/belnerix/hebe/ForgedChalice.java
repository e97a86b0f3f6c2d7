/*
 * Recognises Hebe's fake cup by its item type and reads or raises its divine-forge level through
 * DivineForgeProgress. It also scans a player's inventory for the highest such level, which
 * ForgeTierBalance turns into a revival chance.
 */
package dev.belnerix.hebe;

import dev.belnerix.ModItems;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Forging is the shared divine-forge upgrade step applied to Hebe's fake cup. */
public final class ForgedChalice {
    public static final String KEY = "belnerix:immortal_head_forged";
    public static boolean isFake(ItemStack stack) {
        return stack.m_150930_(ModItems.HEBE_CHALICE_FAKE.get());
    }

    public static boolean isForged(ItemStack stack) {
        return isFake(stack) && DivineForgeProgress.level(stack) > 0;
    }

    public static ItemStack forge(ItemStack input) {
        // Any input that is not the fake cup yields the empty stack rather than null, so callers
        // test for emptiness.
        return isFake(input) ? DivineForgeProgress.upgraded(input) : ItemStack.f_41583_;
    }

    public static int strongestLevel(Player player) {
        int strongest = 0;
        // Every inventory slot is checked. An unforged fake counts as level 0 and other items are
        // skipped, so a player holding no forged fake gets 0.
        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (isFake(stack)) strongest = Math.max(strongest, DivineForgeProgress.level(stack));
        }
        return strongest;
    }

    /** Revival chance taken from the strongest forged chalice in the inventory. */
    public static float revivalChance(ServerPlayer player) {
        return ForgeTierBalance.revival(strongestLevel(player));
    }

    private ForgedChalice() {}
}
