/*
 * Sets up a server-to-client channel that carries one message, Presentation, with a completion
 * count, a shake value and a center position. init must run before sync is used; it registers the
 * message as id 0 together with its encoder, decoder and handler. sync builds the message for one
 * player and sends it; the receiving client hands it to FortressClient on its main thread.
 */
package dev.belnerix.fortress;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FortressNetwork {
    /**
     * Both predicates accept only "1", so client and server must report the same version string
     * for the channel to connect.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("belnerix", "talos_fortress"),
            () -> "1",
            version -> "1".equals(version),
            version -> "1".equals(version));

    public record Presentation(int completed, int shake, BlockPos center) {
    }

    public static void init() {
        CHANNEL.messageBuilder(Presentation.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((presentation, buf) -> {
                    buf.m_130130_(presentation.completed);
                    buf.m_130130_(presentation.shake);
                    buf.m_130064_(presentation.center);
                })
                .decoder(buf -> new Presentation(buf.m_130242_(), buf.m_130242_(), buf.m_130135_()))
                .consumerMainThread((presentation, context) -> {
                    // The nested supplier keeps FortressClient from being touched unless running
                    // on the client.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> FortressClient.receive(presentation));
                    // Marked handled whichever side runs the consumer.
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    /**
     * completed is the count FortressProgress keeps for this player in the player's level; shake
     * and center are passed through unchanged.
     */
    public static void sync(ServerPlayer player, int shake, BlockPos center) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Presentation(FortressProgress.get(player.m_284548_()).count(player.m_20148_()), shake, center));
    }

    private FortressNetwork() {
    }
}
