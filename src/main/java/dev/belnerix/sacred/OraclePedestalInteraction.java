/*
 * A Forge handler running at lowest priority, after other handlers. When a sneaking player with an
 * empty main hand right-clicks an oracle offering pedestal that displays something, it marks block
 * use as allowed.
 */
package dev.belnerix.sacred;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets a sneaking player with an empty main hand use an occupied oracle pedestal. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class OraclePedestalInteraction {
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Leaves the event unchanged if it is already canceled, its block use is denied, or the
        // m_5833_ check on the player holds. It also does nothing for the off hand, for a player
        // who is not sneaking, or for one holding something in the main hand.
        if (event.isCanceled() || event.getUseBlock() == Event.Result.DENY || player.m_5833_()
                || event.getHand() != InteractionHand.MAIN_HAND || !player.m_6144_() || !player.m_21205_().m_41619_())
            return;

        // Only the pedestal block qualifies, and only when its entity shows a non-empty stack; an
        // empty pedestal keeps the default result.
        if (event.getLevel().m_8055_(event.getPos()).m_60713_(SacredRegistry.ORACLE_OFFERING_PEDESTAL)
                && event.getLevel().m_7702_(event.getPos()) instanceof PedestalBlockEntity altar
                && !altar.getDisplayedOracle().m_41619_())
            event.setUseBlock(Event.Result.ALLOW);
    }

    private OraclePedestalInteraction() {
    }
}
