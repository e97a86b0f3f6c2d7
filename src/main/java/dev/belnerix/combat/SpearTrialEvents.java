/*
 * Swaps a stack matching ACHILLES_SPEAR_FALSE, when DivineForgeProgress.canAwaken accepts it, for
 * an ACHILLES_SPEAR stack. It clears the player's combo, rewrites the id in the saved NBT,
 * rebuilds the stack and drops its belnerix:SpearCombo key. Any other stack is returned unchanged.
 */
package dev.belnerix.combat;

import dev.belnerix.ModItems;
import dev.belnerix.forge.DivineForgeProgress;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class SpearTrialEvents {
    private SpearTrialEvents() {
    }

    public static ItemStack awaken(Player player, ItemStack current) {
        if (!current.m_150930_(ModItems.ACHILLES_SPEAR_FALSE.get()) || !DivineForgeProgress.canAwaken(current))
            return current;
        SpearCombatEvents.clearCombo(player);
        // Rebuild the stack from its saved NBT under the awakened spear's id.
        CompoundTag saved = current.m_41739_(new CompoundTag());
        saved.m_128359_("id", ForgeRegistries.ITEMS.getKey(ModItems.ACHILLES_SPEAR.get()).toString());
        ItemStack awakened = ItemStack.m_41712_(saved);
        // A rebuilt stack without a tag has no combo key to remove.
        if (awakened.m_41782_())
            awakened.m_41783_().m_128473_("belnerix:SpearCombo");
        return awakened;
    }
}
