/*
 * Sends chain-carry state from the server to nearby clients over a dedicated channel. init
 * registers the single client-bound Chain message; chain builds a tag for one player and sends it
 * to each nearby viewer in that player's level. init has to run before chain sends anything.
 */
package dev.belnerix.bulls;

import dev.belnerix.bulls.client.BullClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class BullNetwork {
    /**
     * The protocol version is "1" and both sides accept only "1", so a peer reporting any other
     * version is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("belnerix", "colchian_chains"), () -> "1", v -> "1".equals(v), v -> "1".equals(v));

    public record Chain(CompoundTag tag) {
        static Chain read(FriendlyByteBuf b) { return new Chain(b.m_130260_()); }
        void write(FriendlyByteBuf b) { b.m_130079_(tag); }
    }

    public static void init() {
        // The handler runs on the main thread and calls into client code only on the client side,
        // then marks the packet handled.
        CHANNEL.messageBuilder(Chain.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(Chain::write).decoder(Chain::read).consumerMainThread((m, ctx) -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BullClient.chain(m.tag));
            ctx.get().setPacketHandled(true);
        }).add();
    }
    public static void chain(ServerPlayer p, ChainCarry.Carry carry) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Player", p.m_20148_());
        tag.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
        // A null carry leaves out Active and the anchor coordinates, so the message then names
        // only the player and the dimension.
        if (carry != null) {
            tag.m_128379_("Active", true);
            tag.m_128347_("X", carry.anchor.f_82479_); tag.m_128347_("Y", carry.anchor.f_82480_); tag.m_128347_("Z", carry.anchor.f_82481_);
        }
        Chain message = new Chain(tag);
        // Only players in the same level within 128 blocks receive the update.
        for (ServerPlayer viewer : p.m_284548_().m_6907_())
            if (viewer.m_20280_(p) < 128 * 128) CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), message);
    }
    private BullNetwork() {}
}
