/*
 * Defines a one-way server-to-client message carrying a player's UUID and trial completion mask.
 * init must register it before sync sends the current mask to that player; on the receiving side
 * the message reaches code only through the consumer set with client.
 */
package dev.belnerix.faith;

import dev.belnerix.network.ModNetwork;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FaithNetwork {
   public record Progress(UUID player, int completed) {
   }

   private static final SimpleChannel CHANNEL = ModNetwork.channel("faith_progress", "2");
   private static Consumer<Progress> clientReceiver;

   private FaithNetwork() {
   }

   public static void init() {
      // The decoder keeps only the low 12 bits of the count, so 4097 would arrive as 1.
      CHANNEL.registerMessage(0, Progress.class,
         (message, buffer) -> {
            buffer.m_130077_(message.player());
            buffer.m_130130_(message.completed());
         }, buffer -> new Progress(buffer.m_130259_(), buffer.m_130242_() & 4095),
         (message, supplier) -> {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
               // Messages that arrive before a receiver is set are dropped.
               if (clientReceiver != null) {
                  clientReceiver.accept(message);
               }
            });
            // Marked handled at once, while the receiver runs later in the enqueued work.
            context.setPacketHandled(true);
         }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
   }

   /**
    * Only one receiver is kept, and a later call replaces the earlier one.
    */
   public static void client(Consumer<Progress> receiver) {
      clientReceiver = receiver;
   }

   public static void sync(ServerPlayer player) {
      ModNetwork.toPlayer(CHANNEL, player, new Progress(player.m_20148_(), FaithTrialData.completionMask(player)));
   }
}
