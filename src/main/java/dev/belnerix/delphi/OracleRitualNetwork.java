/*
 * Carries ritual cues from server to client on one SimpleChannel whose protocol version must be
 * "1" on both sides. send builds a Cue from the controller's position, its three dial positions
 * and its reward position, and sends it to players within 48 blocks of the target point in that
 * dimension. On the client the handler forwards the cue to OracleRitualClient.receive on the main
 * thread. init registers Cue as message id 0.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Compact server-to-client ritual cue. */
public final class OracleRitualNetwork {
    public record Cue(boolean claim, BlockPos center, BlockPos dawn, BlockPos noon,
            BlockPos dusk, BlockPos pedestal) {
        /**
         * write and read must keep the same order: the claim flag, then center, dawn, noon, dusk
         * and pedestal.
         */
        static void write(Cue t, FriendlyByteBuf b) { b.writeBoolean(t.claim);
            b.m_130064_(t.center); b.m_130064_(t.dawn); b.m_130064_(t.noon);
            b.m_130064_(t.dusk); b.m_130064_(t.pedestal); }
        static Cue read(FriendlyByteBuf b) { return new Cue(b.readBoolean(),b.m_130135_(),
            b.m_130135_(),b.m_130135_(),b.m_130135_(),b.m_130135_()); }
    }
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("belnerix","delphi_ritual"), () -> "1", "1"::equals, "1"::equals);
    public static void init() {
        CHANNEL.messageBuilder(Cue.class,0,NetworkDirection.PLAY_TO_CLIENT).encoder(Cue::write).decoder(Cue::read)
            .consumerMainThread((t,c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->OracleRitualClient.receive(t));
            c.get().setPacketHandled(true); }).add();
    }
    public static void send(ServerLevel level, OracleControllerBE c, boolean claim) {
        // Claim cues target the area around the reward pedestal and other cues the controller,
        // each at the block's center.
        BlockPos p=claim?c.rewardPos():c.m_58899_();
        CHANNEL.send(PacketDistributor.NEAR.with(()->new PacketDistributor.TargetPoint(
            p.m_123341_()+.5,p.m_123342_()+.5,p.m_123343_()+.5,48,level.m_46472_())),
            new Cue(claim,c.m_58899_(),c.dialPos(0),c.dialPos(1),c.dialPos(2),c.rewardPos()));
    }
    private OracleRitualNetwork() {}
}
