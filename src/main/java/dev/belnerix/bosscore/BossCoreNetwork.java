/*
 * Sends boss runtime snapshots from the server to clients and stores each one on the client entity
 * as a BossCorePresentation tag. sync pushes a State to all players tracking the entity. tracking
 * sends the same snapshot to a player who starts tracking a boss, so players arriving later also
 * get it. init must run before any send, so that message index 0 is registered.
 */
package dev.belnerix.bosscore;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class BossCoreNetwork {
    /**
     * Both sides accept only the protocol version "1"; a peer reporting any other version is
     * refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("belnerix", "boss_core"), () -> "1",
        version -> "1".equals(version), version -> "1".equals(version));

    /**
     * state carries the ordinal of runtime.state, so both sides must share the same constant
     * order.
     */
    public record State(ResourceLocation dimension, int id, UUID entity, int state, Vec3 anchor, double radius, UUID target) {
        /**
         * Reads fields in the exact order write emits them: dimension, id, UUID, state, three
         * anchor doubles, radius, then a flag before the optional target UUID.
         */
        static State read(FriendlyByteBuf buf) { return new State(buf.m_130281_(), buf.m_130242_(), buf.m_130259_(), buf.m_130242_(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readDouble(), buf.readBoolean() ? buf.m_130259_() : null); }
        void write(FriendlyByteBuf buf) { buf.m_130085_(dimension); buf.m_130130_(id); buf.m_130077_(entity); buf.m_130130_(state); buf.writeDouble(anchor.f_82479_); buf.writeDouble(anchor.f_82480_); buf.writeDouble(anchor.f_82481_); buf.writeDouble(radius); buf.writeBoolean(target != null); if (target != null) buf.m_130077_(target); }
    }

    public static void init() {
        // DistExecutor keeps the client-only Client class from being loaded on a dedicated server,
        // and the packet is marked handled either way.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(State::write).decoder(State::read).consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(message)); context.get().setPacketHandled(true); }).add();
    }

    /**
     * When no anchor is set, the vector from entity.m_20182_() is sent instead, so the client
     * never receives a null anchor.
     */
    private static State packet(PathfinderMob entity, BossRuntime runtime) { return new State(entity.m_9236_().m_46472_().m_135782_(), entity.m_19879_(), entity.m_20148_(), runtime.state.ordinal(), runtime.anchor == null ? entity.m_20182_() : runtime.anchor, runtime.radius, runtime.lastTarget); }

    /**
     * Sends only when the level's f_46443_ flag is false.
     */
    public static void sync(PathfinderMob entity, BossRuntime runtime) { if (!entity.m_9236_().f_46443_) CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), packet(entity, runtime)); }

    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) { if (event.getTarget() instanceof PathfinderMob entity && BossRegistry.isBoss(entity) && event.getEntity() instanceof ServerPlayer player) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet(entity, BossCore.of(entity))); }

    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void accept(State state) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Packets that arrive with no level loaded, or for another dimension, are dropped.
            if (level == null || !level.m_46472_().m_135782_().equals(state.dimension)) return;
            Entity entity = level.m_6815_(state.id);
            // A network id alone can point at a different entity, so the UUID must match as well.
            if (entity == null || !entity.m_20148_().equals(state.entity) || !BossRegistry.isBoss(entity)) return;
            CompoundTag data = new CompoundTag();
            data.m_128405_("state", state.state); data.m_128347_("x", state.anchor.f_82479_); data.m_128347_("y", state.anchor.f_82480_); data.m_128347_("z", state.anchor.f_82481_); data.m_128347_("radius", state.radius); if (state.target != null) data.m_128362_("target", state.target);
            // Replaces the whole tag each time, so a packet without a target removes an earlier
            // target.
            entity.getPersistentData().m_128365_("BossCorePresentation", data);
        }
    }
}
