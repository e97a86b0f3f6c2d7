/*
 * Bow trial hooks that turn a false bow into its awakened form once forge progress allows, and
 * pass accepted deaths on to dragon awakening.
 */
package dev.belnerix.combat;

import dev.belnerix.ModItems;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.DragonAwakening;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class BowTrialEvents {
    private BowTrialEvents() {
    }

    /**
     * Returns the input unchanged unless it is the false bow and can awaken; otherwise saves it to
     * a tag, swaps only the id for the awakened bow, and builds a new stack.
     */
    public static ItemStack awaken(Player player, ItemStack current) {
        if (!current.m_150930_(ModItems.ARTEMIS_BOW_FALSE.get())
                || !DivineForgeProgress.canAwaken(current)) return current;
        CompoundTag saved = current.m_41739_(new CompoundTag());
        saved.m_128359_("id", ForgeRegistries.ITEMS.getKey(
                ModItems.ARTEMIS_BOW.get()).toString());
        return ItemStack.m_41712_(saved);
    }

    public static void afterDeathAccepted(LivingEntity target, DamageSource source) {
        DragonAwakening.accepted(target, source);
    }
}
