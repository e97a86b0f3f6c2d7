/*
 * Gives a relic item a boolean mode stored under MODE in its stack tag. corrupt reads that flag,
 * and m_7203_ inverts it when level.f_46443_ is false, calls HydraRelics.clear for a ServerPlayer
 * and messages the player with the new mode.
 */
package dev.belnerix.hydra;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/** Relic item. Using it toggles a corrupt-blood mode flag stored on the stack. */
public final class HydraMarrowItem extends Item {
    public static final String MODE = "belnerix:corrupt_blood";
    public HydraMarrowItem() { super(new Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_()); }
    /**
     * Short-circuits on m_41782_, so a stack that fails it reads as false without m_41783_ being
     * called.
     */
    public static boolean corrupt(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128471_(MODE); }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            // corrupt is evaluated before the write, so each use stores the opposite of the
            // current value.
            stack.m_41784_().m_128379_(MODE, !corrupt(stack));
            if (player instanceof ServerPlayer server) HydraRelics.clear(server);
            // corrupt is read again after the write, so the suffix names the new mode: corrupt
            // when the flag is now true, undying otherwise.
            player.m_5661_(Component.m_237110_("tooltip.belnerix.lernaean_marrow.mode",
                    Component.m_237115_("tooltip.belnerix.lernaean_marrow.mode." + (corrupt(stack) ? "corrupt" : "undying"))), true);
            player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
