/*
 * Sends a player's rite state to clients over a channel with one message type. sync packs the site
 * id, the state name and a copy of the site's Locked compound; when site is null it sends an empty
 * tag instead. The tag goes out with the player's UUID to that player and to everyone tracking
 * them. On the client, the handler queues RiteClient.accept on the main thread. Both sides must
 * report protocol version "1".
 */
package dev.belnerix.mirror.rite;

import dev.belnerix.mirror.rite.client.RiteClient;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RiteNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            RiteModule.id("shattered_rite"), () -> "1",
            version -> "1".equals(version), version -> "1".equals(version));

    /**
     * The wire format is the UUID followed by the NBT compound, read in the same order as it is
     * written.
     */
    public record State(UUID owner, CompoundTag data) {
        State(FriendlyByteBuf buf) {
            this(buf.m_130259_(), buf.m_130260_());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130077_(owner);
            buf.m_130079_(data);
        }
    }

    public static void init() {
        CHANNEL.registerMessage(0, State.class, State::write, State::new, (message, context) -> {
            NetworkEvent.Context networkContext = context.get();
            // enqueueWork moves the handling onto the game thread, and DistExecutor runs
            // RiteClient only on a client.
            networkContext.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> RiteClient.accept(message)));
            networkContext.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void sync(ServerPlayer player, RiteSite site) {
        CompoundTag tag = new CompoundTag();
        if (site != null) {
            tag.m_128362_("Site", site.id);
            tag.m_128359_("State", site.state.name());
            // Copying gives the message its own tag, separate from the site's snapshot.
            tag.m_128365_("Locked", site.snapshot.m_128469_("Locked").m_6426_());
        }
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new State(player.m_20148_(), tag));
    }

    private RiteNetwork() {
    }
}
