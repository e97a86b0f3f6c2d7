/*
 * Sends visual cues from server to nearby clients over one channel. heat, corrosion and forge each
 * build a point, radius and kind code (6, 7, 8) for send, which stamps the dimension, game time
 * and a rising sequence number and sends the Cue to each player in range. Clients hand each
 * decoded Cue to BrazenVisuals, and init registers the message that send relies on.
 */
package dev.belnerix.brazen;

import dev.belnerix.forge.HephaestusBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class BrazenNetwork {
    /**
     * Both sides report and accept only protocol version "1", so a peer with any other version is
     * rejected.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("belnerix", "brazen_relic"),
        () -> "1", value -> "1".equals(value), value -> "1".equals(value));
    /**
     * Shared across all levels; send increments it before use, so the first cue carries 1.
     */
    private static long sequence;

    public record Cue(ResourceLocation dimension, int owner, int kind, long sequence, long tick,
                      Vec3 point, double radius, int level) {
        static Cue read(FriendlyByteBuf b) {
            // Java evaluates constructor arguments left to right, so the reads happen in the same
            // order that write emits the fields; reordering either side corrupts every field after
            // the change.
            return new Cue(b.m_130281_(), b.m_130242_(), b.m_130242_(), b.readLong(), b.readLong(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readDouble(), b.m_130242_());
        }

        void write(FriendlyByteBuf b) {
            b.m_130085_(dimension);
            b.m_130130_(owner);
            b.m_130130_(kind);
            b.writeLong(sequence);
            b.writeLong(tick);
            b.writeDouble(point.f_82479_);
            b.writeDouble(point.f_82480_);
            b.writeDouble(point.f_82481_);
            b.writeDouble(radius);
            b.m_130130_(level);
        }
    }

    public static void init() {
        CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Cue::write).decoder(Cue::read).consumerMainThread((message, context) -> {
                // The nested supplier keeps BrazenVisuals from being touched unless the code is
                // running on the client.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BrazenVisuals.receive(message));
                context.get().setPacketHandled(true);
            }).add();
    }

    /**
     * coreLevel is the core level carried in Cue.level.
     */
    private static void send(ServerLevel level, int owner, int kind, Vec3 point, double radius, int coreLevel) {
        Cue cue = new Cue(level.m_46472_().m_135782_(), owner, kind, ++sequence, level.m_46467_(), point, radius, coreLevel);
        // Only players within 64 blocks receive the cue
        for (ServerPlayer player : level.m_6907_()) {
            // The squared distance is compared, so 4096 is 64 squared.
            if (player.m_20182_().m_82557_(point) < 4096)
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), cue);
        }
    }

    public static void heat(ServerPlayer player, int level, double capacity, double radius) {
        send(player.m_284548_(), player.m_19879_(), 6, player.m_20182_().m_82520_(0, 0.08, 0),
            radius, level);
    }

    public static void corrosion(LivingEntity entity, int level) {
        if (entity.m_9236_() instanceof ServerLevel level2) {
            // The cue is centred on the entity's bounding box, with its width as the radius.
            send(level2, entity.m_19879_(), 7, entity.m_20191_().m_82399_(), entity.m_20205_(), level);
        }
    }

    public static void forge(Level level, BlockPos pos, BlockState state, ItemStack core) {
        if (!(level instanceof ServerLevel level2)) return;
        Direction facing = HephaestusBlock.axis(state);
        // Owner -1 marks no entity. The point sits half a block out from the block centre toward
        // the facing, and 1.3 up: pos (10, 64, -3) facing east gives (11.0, 65.3, -2.5).
        send(level2, -1, 8, new Vec3(pos.m_123341_() + 0.5 + facing.m_122429_() * 0.50,
            pos.m_123342_() + 1.30,
            pos.m_123343_() + 0.5 + facing.m_122431_() * 0.50), 0.70, CoreData.level(core));
    }

    private BrazenNetwork() {}
}
