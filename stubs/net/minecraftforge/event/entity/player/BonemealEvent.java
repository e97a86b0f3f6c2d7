// Stand-in for Forge's net.minecraftforge.event.entity.player.BonemealEvent: a player is about to use bone meal on a block (cancelable: nothing grows; ALLOW: used up without the block growing).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class BonemealEvent extends PlayerEvent {
    public BonemealEvent(Player player) {
        super(player);
    }
}
