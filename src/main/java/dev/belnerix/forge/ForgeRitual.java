/*
 * Sends forge progress cues from the server to nearby clients over a dedicated channel and plays
 * matching sounds at the block. work, complete and cancel wrap their state in a Cue with phase 0,
 * 1 or 2. send delivers each cue to clients within 64 blocks of the block centre, and the client
 * handler passes it to ForgeRitualClient. init registers the message on the channel.
 */
package dev.belnerix.forge;

import dev.belnerix.forge.client.ForgeRitualClient;
import dev.belnerix.network.ModNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ForgeRitual {
    public record Cue(ResourceLocation dimension, BlockPos pos, byte phase, int progress,
                      int duration, ItemStack input, ItemStack material) {
        /**
         * Fields are read in the same order write emits them; changing one side without the other
         * corrupts every cue.
         */
        static Cue read(FriendlyByteBuf buffer) {
            return new Cue(buffer.m_130281_(), buffer.m_130135_(), buffer.readByte(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130267_(), buffer.m_130267_());
        }
        void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension); buffer.m_130064_(pos); buffer.writeByte(phase);
            buffer.m_130130_(progress); buffer.m_130130_(duration);
            buffer.m_130055_(input); buffer.m_130055_(material);
        }
    }

    private static final SimpleChannel CHANNEL=ModNetwork.channel("forge_ritual", "1");

    public static void init() {
        CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Cue::write).decoder(Cue::read).consumerMainThread((cue, contextSupplier) -> {
                // The client handler runs only on the client distribution, so a dedicated server
                // never loads the client class.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    ForgeRitualClient.receive(cue));
                contextSupplier.get().setPacketHandled(true);
            }).add();
    }

    public static void work(Level level, BlockPos pos, ItemStack input, ItemStack material,
                            int progress, int total) {
        // Single-item copies carry the items without their stack sizes; the start sound plays only
        // when progress is 0.
        send(level, pos, (byte) 0, progress, total, input.m_255036_(1), material.m_255036_(1));
        if (progress == 0) level.m_5594_(null, pos, SoundEvents.f_11671_, SoundSource.BLOCKS, 0.7f, 0.65f);
    }

    public static void complete(Level level, BlockPos pos, ItemStack output) {
        // Completion reuses the input field for the result, with a fixed duration of 20 and no
        // material.
        send(level, pos, (byte) 1, 0, 20, output.m_255036_(1), ItemStack.f_41583_);
        level.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.65f, 1.3f);
    }

    public static void cancel(Level level, BlockPos pos) {
        send(level, pos, (byte) 2, 0, 0, ItemStack.f_41583_, ItemStack.f_41583_);
    }

    private static void send(Level level, BlockPos pos, byte phase, int progress, int total,
                             ItemStack input, ItemStack material) {
        // A client-side level sends nothing; the cue carries an immutable copy of pos.
        if (level instanceof ServerLevel server) {
            ModNetwork.near(CHANNEL, server, Vec3.m_82512_(pos), 64.0,
                new Cue(server.m_46472_().m_135782_(), pos.m_7949_(), phase,
                    progress, total, input, material));
        }
    }

    private ForgeRitual() {}
}
