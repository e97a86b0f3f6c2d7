/*
 * Tells clients that a server-side living entity is engaged by NativeHealthDispatch, by setting a
 * boolean in that entity's client-side persistent data. A play-to-client Policy message carries
 * the entity's dimension key, UUID and network id. The server sends it through send() when an
 * entity changes, and through Tracking when a player starts tracking an engaged entity, so late
 * viewers also get the flag. Client.receive resolves the message against the current client level.
 * The message is registered during common setup, so sending relies on that setup having run.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.network.ModNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NativeLifeNetwork {
    private static final SimpleChannel CHANNEL =
            ModNetwork.channel("ex_native_life", "1");

    /**
     * The three fields serve separate checks: the dimension rejects messages meant for another
     * level, the network id finds the entity, and the UUID confirms that the id still belongs to
     * the same entity.
     */
    public record Policy(ResourceLocation dimension, UUID uuid, int id) {
        /**
         * The write order here (location, UUID, int) must match the read order in decode, or the
         * fields are misread.
         */
        static void encode(Policy policy, FriendlyByteBuf buf) {
            buf.m_130085_(policy.dimension);
            buf.m_130077_(policy.uuid);
            buf.m_130130_(policy.id);
        }

        static Policy decode(FriendlyByteBuf buf) {
            return new Policy(
                    buf.m_130281_(), buf.m_130259_(), buf.m_130242_());
        }
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registered as index 0 on this channel; consumerMainThread defers receive to the client
        // main thread, so the level is read there and not on the network thread.
        CHANNEL.messageBuilder(
                        Policy.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Policy::encode)
                .decoder(Policy::decode)
                .consumerMainThread((policy, context) ->
                        Client.receive(policy))
                .add();
    }

    /**
     * Captures the entity's current level key, so a message sent before a dimension change is
     * dropped by clients already in the new level.
     */
    private static Policy policy(LivingEntity entity) {
        return new Policy(
                entity.m_9236_().m_46472_().m_135782_(),
                entity.m_20148_(),
                entity.m_19879_());
    }

    static void send(LivingEntity entity) {
        ModNetwork.trackingAndSelf(CHANNEL, entity, policy(entity));
    }

    @Mod.EventBusSubscriber(modid = "belnerix")
    public static final class Tracking {
        @SubscribeEvent
        public static void track(PlayerEvent.StartTracking event) {
            // Only engaged living entities are announced to the new tracker; the message goes to
            // that player alone.
            if (event.getEntity() instanceof ServerPlayer player
                    && event.getTarget() instanceof LivingEntity living
                    && NativeHealthDispatch.engaged(living)) {
                ModNetwork.toPlayer(
                        CHANNEL, player, policy(living));
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static final class Client {
        static void receive(Policy policy) {
            ClientLevel world = Minecraft.m_91087_().f_91073_;
            // There is no level while the client is not in a world, and the message is dropped
            // then; a dimension mismatch is also ignored.
            if (world == null
                    || !world.m_46472_().m_135782_().equals(policy.dimension)) {
                return;
            }

            var entity = world.m_6815_(policy.id);
            // An id can be reused by a later entity, so the flag is set only when the UUID also
            // matches. This class never clears the flag.
            if (entity instanceof LivingEntity living
                    && living.m_20148_().equals(policy.uuid)) {
                living.getPersistentData().m_128379_(
                        "belnerix:ex_native_life", true);
            }
        }
    }

    private NativeLifeNetwork() {}
}
