// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's interaction controller.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    /** Host: the connection to the integrated server; the packets this controller sends are handled there. */
    public java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> toServer = packet -> {};

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }
    /** attack: the attack packet, then the attack on the client's side */
    public void m_105223_(Player player, net.minecraft.world.entity.Entity target) {
        toServer.accept(net.minecraft.network.protocol.game.ServerboundInteractPacket.m_179605_(target, player.m_6144_()));
        if (!player.m_5833_()) {
            player.m_5706_(target);
            player.m_36334_();
        }
    }
    /** useItem: the use packet, then the item's use on the client's side */
    public net.minecraft.world.InteractionResult m_233721_(Player player, net.minecraft.world.InteractionHand hand) {
        toServer.accept(new net.minecraft.network.protocol.game.ServerboundUseItemPacket(hand, 0));
        net.minecraft.world.item.ItemStack stack = player.m_21120_(hand);
        if (player.m_36335_().m_41519_(stack.m_41720_())) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> result = stack.m_41682_(minecraft.f_91073_, player, hand);
        if (result.m_19095_() != stack) player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }
    /** releaseUsingItem: the release packet, then the release on the client's side */
    public void m_105277_(Player player) {
        toServer.accept(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, net.minecraft.core.BlockPos.f_121853_, net.minecraft.core.Direction.DOWN));
        player.m_21253_();
    }
}
