/*
 * Defines a Forge channel that only accepts protocol version "1" and carries two server-to-client
 * messages. Cue holds a kind, two points, a duration and a value for one boss encounter, and goes
 * to the players near a CoeusEntity. Status holds an NBT snapshot of one participant's state and
 * goes to a single recipient. init must register ids 0 and 1 before any send. On arrival each
 * message is passed to CoeusClient on the main thread, and only when running on the client dist.
 */
package dev.belnerix.coeus;

import dev.belnerix.coeus.client.CoeusClient;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CoeusNetwork {
    /**
     * Client and server both accept only the exact string "1", so a peer reporting any other
     * version string is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("belnerix", "coeus"), () -> "1", version -> "1".equals(version), version -> "1".equals(version));

    private CoeusNetwork() { }

    /**
     * born holds the level game time when the cue was built. duration is the tick count passed to
     * cue(), not the ticks remaining.
     */
    public record Cue(ResourceLocation dimension, UUID owner, UUID encounter, int kind, long born, Vec3 from, Vec3 to, int duration, int value) {
        /**
         * Reads fields in exactly the order write emits them: dimension, owner, encounter, kind,
         * born, from, to, duration, value. Reordering one side without the other shifts every
         * later field on the wire.
         */
        static Cue read(FriendlyByteBuf buf) {
            return new Cue(buf.m_130281_(), buf.m_130259_(), buf.m_130259_(), buf.m_130242_(), buf.readLong(),
                    readVec(buf), readVec(buf), buf.m_130242_(), buf.m_130242_());
        }

        static Vec3 readVec(FriendlyByteBuf buf) {
            return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130085_(dimension);
            buf.m_130077_(owner);
            buf.m_130077_(encounter);
            buf.m_130130_(kind);
            buf.writeLong(born);
            // Writes from and then to, three doubles each, which matches the two readVec calls in
            // read.
            for (Vec3 vec : new Vec3[] { from, to }) {
                buf.writeDouble(vec.f_82479_);
                buf.writeDouble(vec.f_82480_);
                buf.writeDouble(vec.f_82481_);
            }
            buf.m_130130_(duration);
            buf.m_130130_(value);
        }
    }

    /**
     * data is an untyped tag built by status(). Receivers look up keys such as Active, Tick and
     * Seals rather than typed fields.
     */
    public record Status(UUID owner, UUID encounter, CompoundTag data) {
        static Status read(FriendlyByteBuf buf) {
            return new Status(buf.m_130259_(), buf.m_130259_(), buf.m_130260_());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130077_(owner);
            buf.m_130077_(encounter);
            buf.m_130079_(data);
        }
    }

    /**
     * The ids 0 and 1 and the direction form part of the wire format, so the client and server
     * must register them identically.
     */
    public static void init() {
        CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Cue::write).decoder(Cue::read)
                .consumerMainThread((message, context) -> {
                    // The nested supplier keeps the CoeusClient reference from being touched off
                    // the client. The packet is marked handled on either dist.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CoeusClient.cue(message));
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Status.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Status::write).decoder(Status::read)
                .consumerMainThread((message, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CoeusClient.status(message));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static void cue(CoeusEntity owner, int kind, Vec3 from, Vec3 to, int ticks, int value) {
        // Only a server level sends cues, so on a client this call does nothing.
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        // The encounter id comes from the boss's combat state. Distance is compared squared, so
        // the limit is 160 * 160 = 25600 and no square root is needed.
        Cue cue = new Cue(level.m_46472_().m_135782_(), owner.m_20148_(), owner.combat.id(), kind, level.m_46467_(), from, to, ticks, value);
        // Only players within 160 blocks receive the cue
        for (ServerPlayer player : level.m_6907_()) if (player.m_20280_(owner) < 160 * 160d) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), cue);
    }

    /**
     * Sends a snapshot to one recipient. With active false, only Active, Tick and Entity are
     * written and row is never read, so it may be null in that case. A null recipient sends
     * nothing.
     */
    public static void status(CoeusEntity boss, ServerPlayer recipient, CoeusParticipant row, boolean active) {
        if (recipient == null) return;
        CompoundTag tag = new CompoundTag();
        long now = boss.m_9236_().m_46467_();
        tag.m_128379_("Active", active); tag.m_128356_("Tick", now); tag.m_128405_("Entity", boss.m_19879_());
        if (active) {
            tag.m_128405_("Stored", row.memory.stored()); tag.m_128405_("Temporary", row.memory.temporary()); tag.m_128405_("Marks", row.memory.marks());
            tag.m_128379_("Dodge", row.memory.guaranteedDodge()); tag.m_128379_("Caged", row.cage != null);
            // Progress is cageCurrent over half of initialMaximum. For example, 10 / (40 * 0.5) =
            // 0.5. A maximum of zero or less sends 0 instead of dividing.
            tag.m_128350_("CageProgress", row.memory.initialMaximum > 0 ? (float) (row.memory.cageCurrent() / (row.memory.initialMaximum * 0.5)) : 0f);
            tag.m_128379_("Silence", boss.combat.silenceActive());
            ListTag seals = new ListTag();
            for (var entry : row.seals.entrySet()) {
                CoeusAbilities.Seal seal = entry.getValue();
                // Expired seals are skipped. Remaining is the number of ticks left from now, so a
                // seal ending at tick 1300 gives 300 at tick 1000.
                if (seal.until() <= now) continue;
                CompoundTag one = new CompoundTag(); one.m_128359_("Identity", entry.getKey());
                one.m_128359_("Ability", seal.ability()); one.m_128359_("Item", seal.item()); one.m_128405_("Remaining", (int) (seal.until() - now));
                seals.add(one);
            }
            tag.m_128365_("Seals", seals);
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), new Status(boss.m_20148_(), boss.combat.id(), tag));
    }
}
