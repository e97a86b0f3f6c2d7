/*
 * Every ten ticks, sends each server player a snapshot of their own relic status over a dedicated
 * channel. `send` expires stale entries in the player's `RelicAuthority` state first. It then
 * packs the carried relics into a bit mask, clamps the timers, and computes the displayed attack
 * value. `Status.write` and `Status.read` serialize the fields in one fixed order. `init` must
 * register the message before any `send`, and on the client each decoded status goes to
 * `RelicFeedback`.
 */
package dev.belnerix.relics;

import dev.belnerix.network.ModNetwork;
import dev.belnerix.orionextras.MoonEyeCooldowns;
import dev.belnerix.orionextras.MoonEyePassive;
import dev.belnerix.relics.client.RelicFeedback;
import dev.belnerix.twins.FateContract;
import dev.belnerix.twins.TwinsRelics;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class RelicStatusNetwork {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("relic_powers", "1");

    public record Status(UUID owner, int stacks, int sealTicks, int eyeTicks, int contractTicks, String bound,
                         boolean accessible, double resistance, double attack, int carried) {
        /**
         * Reads must match `write` field for field. The bound name is limited to 1024 characters
         * on both sides.
         */
        static Status read(FriendlyByteBuf b) { return new Status(b.m_130259_(), b.m_130242_(),
            b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130136_(1024), b.readBoolean(),
            b.readDouble(), b.readDouble(), b.m_130242_()); }
        void write(FriendlyByteBuf b) {
            b.m_130077_(owner); b.m_130130_(stacks); b.m_130130_(sealTicks); b.m_130130_(eyeTicks);
            b.m_130130_(contractTicks); b.m_130072_(bound, 1024);
            b.writeBoolean(accessible); b.writeDouble(resistance); b.writeDouble(attack); b.m_130130_(carried);
        }
    }

    /**
     * Registers message id 0 as client-bound only; its handler runs on the main thread and marks
     * the packet handled.
     */
    public static void init() {
        CHANNEL.messageBuilder(Status.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(Status::write)
            .decoder(Status::read).consumerMainThread((message, context) -> {
                // `DistExecutor` runs the feedback call only on the client distribution, so that
                // code is not run on a dedicated server.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RelicFeedback.receive(message));
                context.get().setPacketHandled(true);
            }).add();
    }

    public static void send(ServerPlayer player) {
        RelicAuthority.State state = RelicAuthority.state(player);
        // Expiry runs before any field is read, so values that have lapsed are not sent.
        RelicAuthority.expire(player, state);
        // Bit values: 1 for the Seal, 2 for the Mountain Bone, 4 for the Fate Ring and 8 for the
        // Moon Eye. For example, Seal plus Fate Ring gives 5.
        int carried = (SealDefense.carries(player) ? 1 : 0)
            | (TwinsRelics.carries(player, RelicItems.MOUNTAIN_BONE) ? 2 : 0)
            | (TwinsRelics.carries(player, RelicItems.FATE_RING) ? 4 : 0)
            | (MoonEyePassive.holds(player) ? 8 : 0);
        // When the wrath modifier is absent and there is no titan level, the attack field is 0.
        AttributeModifier wrath = player.m_21051_(Attributes.f_22281_).m_22111_(TwinsRelics.WRATH);
        // Seal ticks are clamped to 0–200 and contract ticks to 0–3600, and the bound name is
        // empty when nothing is bound. At titan level 2 the attack field is raw resistance × 0.4,
        // otherwise × 0.3, so resistance 5 gives 2.0 or 1.5.
        ModNetwork.toPlayer(CHANNEL, player, new Status(player.m_20148_(), state.sealStacks,
            (int)Math.max(0, Math.min(200, state.sealUntil - RelicAuthority.now(player))),
            (int)MoonEyeCooldowns.get(player.f_8924_).remaining(player.f_8924_, player.m_20148_()),
            (int)Math.max(0, Math.min(3600, state.contractReady - RelicAuthority.now(player))),
            state.bound == null ? "" : state.name, FateContract.loaded(player) != null,
            TwinsRelics.rawResistance(player),
            TwinsRelics.titan(player) > 0 ? TwinsRelics.rawResistance(player)
                * (TwinsRelics.titan(player) == 2 ? .4 : .3)
                : (wrath == null ? 0 : wrath.m_22218_()),
            carried));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only for server players, only in the END phase, and only when the player's
        // `f_19797_` counter is a multiple of 10.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 10 == 0)
            send(player);
    }

    private RelicStatusNetwork() {}
}
