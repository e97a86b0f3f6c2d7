// Stand-in for Forge's net.minecraftforge.event.entity.player.ArrowLooseEvent: a player releases a drawn bow (charge editable, cancelable).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ArrowLooseEvent extends PlayerEvent {
    private final ItemStack bow;
    private final boolean hasAmmo;
    /**
     * Fixed in this stub, unlike Forge, whose setCharge lets listeners change the charge.
     */
    private final int charge;

    public ArrowLooseEvent(Player player, ItemStack bow, Level level, int charge, boolean hasAmmo) {
        super(player);
        this.bow = bow;
        this.charge = charge;
        this.hasAmmo = hasAmmo;
    }

    public ItemStack getBow() { return bow; }

    public boolean hasAmmo() { return hasAmmo; }

    public int getCharge() { return charge; }
}
