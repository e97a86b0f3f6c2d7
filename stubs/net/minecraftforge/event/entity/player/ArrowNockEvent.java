// Stand-in for Forge's net.minecraftforge.event.entity.player.ArrowNockEvent: a player starts drawing a bow (set an action to override the result).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArrowNockEvent extends PlayerEvent {
    private final ItemStack bow;
    private InteractionResultHolder<ItemStack> action;

    /**
     * The hand, level and hasAmmo arguments are dropped, though Forge keeps them for getHand,
     * getLevel and hasAmmo.
     */
    public ArrowNockEvent(Player player, ItemStack bow, InteractionHand hand, Level level, boolean hasAmmo) {
        super(player);
        this.bow = bow;
    }

    public ItemStack getBow() { return bow; }

    public InteractionResultHolder<ItemStack> getAction() { return action; }

    public void setAction(InteractionResultHolder<ItemStack> action) { this.action = action; }
}
