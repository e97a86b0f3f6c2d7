/*
 * Checks and sends multi-slot health snapshots for three trial boss kinds to the players watching
 * a server boss bar. send builds one State from the caller's arrays, which the compact constructor
 * checks against the kind's slot count, copies and clamps, then sends it to each player on the
 * bar. The client handler passes each packet to TrialBossHud. init must register the packet before
 * send is used.
 */
package dev.belnerix.bosshud;

import dev.belnerix.bosshud.client.TrialBossHud;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class TrialBossBars {
    public static final int TALOS = 0, BIRDS = 1, DRAGON = 2;
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("belnerix", "trial_boss_bars"),
        () -> "2", version -> "2".equals(version), version -> "2".equals(version));

    /**
     * kind fixes the slot count: TALOS 4, BIRDS 15, DRAGON 1; health and maximum must have exactly
     * that length or construction throws.
     */
    public record State(ResourceLocation dimension, UUID id, int kind,
                 boolean drowsy, boolean engaged,
                 float[] health, float[] maximum) {
        public State {
            int count = kind == TALOS ? 4 : kind == BIRDS ? 15 : kind == DRAGON ? 1 : 0;
            if (count == 0 || health.length != count || maximum.length != count)
                throw new IllegalArgumentException("Invalid boss bar slots");
            // The copies detach the record from the caller's arrays before the clamping below
            // writes into them.
            health = health.clone(); maximum = maximum.clone();
            // Clamp slots to finite, non-negative values
            for (int i = 0; i < count; i++) {
                // Example: with maximum 100, health 150 becomes 100 and health -5 becomes 0; a NaN
                // or non-positive maximum becomes 0 and pulls its health to 0.
                maximum[i] = Float.isFinite(maximum[i]) && maximum[i] > 0 ? maximum[i] : 0;
                health[i] = Float.isFinite(health[i]) ? Math.max(0, Math.min(maximum[i], health[i])) : 0;
            }
        }
        /**
         * Out-of-range slots and zero maxima give 0, so this never divides by zero; health 25 of
         * 100 gives 0.25.
         */
        public float ratio(int slot) {
            return slot >= 0 && slot < health.length && maximum[slot] > 0 ? health[slot] / maximum[slot] : 0;
        }
        static State read(FriendlyByteBuf b) {
            ResourceLocation dim = b.m_130281_(); UUID id = b.m_130259_();
            // An unknown kind throws before any float is read; each slot is then read as a health
            // and maximum pair, matching write.
            int kind = b.readUnsignedByte();
            boolean sleepy = b.readBoolean(), engaged = b.readBoolean();
            int count = kind == TALOS ? 4 : kind == BIRDS ? 15 : kind == DRAGON ? 1 : 0;
            if (count == 0) throw new IllegalArgumentException("Invalid boss bar kind");
            float[] h = new float[count], m = new float[count];
            for (int i = 0; i < count; i++) { h[i] = b.readFloat(); m[i] = b.readFloat(); }
            return new State(dim, id, kind, sleepy, engaged, h, m);
        }
        void write(FriendlyByteBuf b) {
            b.m_130085_(dimension); b.m_130077_(id);
            // Fits one byte, since the constructor admits only kinds 0 to 2.
            b.writeByte(kind);
            b.writeBoolean(drowsy); b.writeBoolean(engaged);
            for (int i = 0; i < health.length; i++) {
                b.writeFloat(health[i]); b.writeFloat(maximum[i]);
            }
        }
    }

    public static void init() {
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(State::write).decoder(State::read).consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TrialBossHud.receive(m));
                c.get().setPacketHandled(true);
            }).add();
    }

    public static void send(ServerLevel level, ServerBossEvent bar, int kind,
                            boolean drowsy, boolean engaged,
                            float[] health, float[] maximum) {
        // Only every 4 game ticks, and only when someone sees the bar
        if (bar.m_8324_().isEmpty() || level.m_46467_() % 4 != 0) return;
        // One State is built and shared by all recipients; arrays of the wrong length throw here.
        State state = new State(level.m_46472_().m_135782_(), bar.m_18860_(),
                                kind, drowsy, engaged, health, maximum);
        for (ServerPlayer player : bar.m_8324_())
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    private TrialBossBars() {}
}
