// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerXpEvent: experience changes of a player.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerXpEvent extends PlayerEvent {
    public PlayerXpEvent(Player player) { super(player); }

    /** Experience points are about to be added (amount editable, cancelable). */
    @Cancelable
    public static class XpChange extends PlayerXpEvent {
        private int amount;

        public XpChange(Player player, int amount) {
            super(player);
            this.amount = amount;
        }

        public int getAmount() { return amount; }

        public void setAmount(int amount) { this.amount = amount; }
    }
}
