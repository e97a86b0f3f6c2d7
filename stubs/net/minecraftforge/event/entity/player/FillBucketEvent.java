// Stand-in for Forge's net.minecraftforge.event.entity.player.FillBucketEvent: a player uses a bucket on a target (cancelable; ALLOW uses the filled bucket set).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class FillBucketEvent extends PlayerEvent {
    private final HitResult target;

    public FillBucketEvent(Player player, ItemStack current, Level level, HitResult target) {
        super(player);
        this.target = target;
    }

    public HitResult getTarget() { return target; }
}
