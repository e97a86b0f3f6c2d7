// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerDestroyItemEvent: a player's item broke (used up) in a hand.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerDestroyItemEvent extends PlayerEvent {
    public PlayerDestroyItemEvent(Player player, ItemStack original, InteractionHand hand) { super(player); }
}
