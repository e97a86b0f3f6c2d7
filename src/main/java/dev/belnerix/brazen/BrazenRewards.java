/*
 * Builds the reward core and ring stacks and gives them to a player, dropping the stack at the
 * player if adding it to the inventory fails.
 */
package dev.belnerix.brazen;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class BrazenRewards {
    public static ItemStack levelOneCore() {
        return BrazenModule.coreReward();
    }

    public static ItemStack furnaceVeinRing() {
        return BrazenModule.ringReward();
    }

    public static void grantLevelOneCore(ServerPlayer player) {
        give(player, levelOneCore());
    }

    public static void grantFurnaceVeinRing(ServerPlayer player) {
        give(player, furnaceVeinRing());
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        // Pushes the inventory changes to the client straight away.
        player.f_36095_.m_38946_();
    }

    private BrazenRewards() {}
}
