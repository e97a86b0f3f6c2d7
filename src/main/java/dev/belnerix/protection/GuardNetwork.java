/*
 * Sends the server's guarded health for an entity to the clients tracking it and to the entity
 * itself, and hands it to GuardClientLife on the client. The channel registers its one message
 * type, id 0 toward clients, during common setup on the mod bus. Each Receipt carries dimension,
 * UUID, network id, guarded health, the level's m_46467_() value as a sequence, and an active
 * flag. The client handler drops receipts for another dimension or with non-finite health. The
 * client tick at END drives GuardClientLife.tick.
 */
package dev.belnerix.protection;

import dev.belnerix.network.ModNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix", bus =
    Mod.EventBusSubscriber.Bus.MOD)
public final class GuardNetwork {
  private static final SimpleChannel CHANNEL =
      ModNetwork.channel("life_authority", "1");

  public record Receipt(ResourceLocation dimension, UUID uuid,
                        int id, float health, long sequence,
                        boolean active) {
    /**
     * The write order here must match the read order in decode exactly, or every later field is
     * misread.
     */
    static void encode(Receipt p, FriendlyByteBuf b) {
      b.m_130085_(p.dimension);
      b.m_130077_(p.uuid);
      b.m_130130_(p.id);
      b.writeFloat(p.health);
      b.writeLong(p.sequence);
      b.writeBoolean(p.active);
    }

    static Receipt decode(FriendlyByteBuf b) {
      return new Receipt(b.m_130281_(), b.m_130259_(),
          b.m_130242_(), b.readFloat(), b.readLong(),
          b.readBoolean());
    }
  }

  @SubscribeEvent
  public static void setup(FMLCommonSetupEvent e) {
    // consumerMainThread runs receive on the client's main thread, not the network thread.
    CHANNEL.messageBuilder(Receipt.class, 0, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(Receipt::encode)
        .decoder(Receipt::decode)
        .consumerMainThread((p, c) -> Client.receive(p))
        .add();
  }

  static void send(LivingEntity entity, boolean active) {
    // Only a ServerLevel sends. Anything else returns quietly.
    if (!(entity.m_9236_() instanceof ServerLevel level)) return;
    // Health is the guard's value from SharedGuard.read, not the entity's own. The sequence is the
    // level's m_46467_() at send time.
    ModNetwork.trackingAndSelf(CHANNEL, entity, new Receipt(
        level.m_46472_().m_135782_(), entity.m_20148_(),
        entity.m_19879_(), SharedGuard.read(entity,
            SharedGuard.raw(entity)), level.m_46467_(), active));
  }

  @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
  public static final class Client {
    static void receive(Receipt p) {
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      // With no client level, a different dimension or a NaN or infinite health, the receipt is
      // ignored.
      if (level == null
          || !level.m_46472_().m_135782_().equals(p.dimension)
          || !Float.isFinite(p.health)) return;
      GuardClientLife.receive(level, p.uuid, p.id, p.health,
          p.sequence, p.active);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
      // Runs once per client tick, in the END phase only. The level passed on may be null.
      if (e.phase == TickEvent.Phase.END) {
        GuardClientLife.tick(Minecraft.m_91087_().f_91073_);
      }
    }
  }

  private GuardNetwork() {}
}
