/*
 * Sends one-way visual cue packets from the server to nearby clients for Ares blocks, wrath and
 * hits. Each Cue is written field by field and read back in the same order on channel
 * ares_visuals, version 2. On the client it is handed to the consumer set through client(), on the
 * main thread. Senders stamp every cue with a rising sequence number and broadcast it within 48
 * blocks of the cue position.
 */
package dev.belnerix.ares;

import dev.belnerix.network.ModNetwork;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AresNetwork {
	/**
	 * Kinds travel as one unsigned byte, so they must stay within 0 to 255; outcomes is a second
	 * byte of flags built from the values below.
	 */
	public static final int BLOCK_FAKE = 1, BLOCK_TRUE = 2, WRATH = 3, HIT_FAKE = 4, HIT_TRUE = 5;
	public static final int SUPPRESSED = 1, ARMOR_SHATTERED = 2;

	public record Cue(int kind, int entityId, Vec3 position, float radius, int targetId,
			Vec3 direction, boolean divine, int outcomes, long sequence) {
		public Cue(int kind, int entityId, Vec3 position, float radius) {
			// Short form: no target (-1), a fixed direction, no outcomes and sequence 0; divine is
			// true for BLOCK_TRUE, WRATH and HIT_TRUE.
			this(kind, entityId, position, radius, -1, new Vec3(0, 0, -1),
					kind == BLOCK_TRUE || kind == WRATH || kind == HIT_TRUE, 0, 0);
		}
	}

	private static final SimpleChannel CHANNEL = ModNetwork.channel("ares_visuals", "2");
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private static Consumer<Cue> receiver;

	private AresNetwork() {
	}

	public static void init() {
		// The encoder and the decoder must list the fields in the same order. Direction is
		// narrowed to float, while position keeps double precision.
		CHANNEL.registerMessage(0, Cue.class,
				(cue, buf) -> {
					buf.writeByte(cue.kind);
					buf.m_130130_(cue.entityId);
					buf.writeDouble(cue.position.f_82479_);
					buf.writeDouble(cue.position.f_82480_);
					buf.writeDouble(cue.position.f_82481_);
					buf.writeFloat(cue.radius);
					buf.m_130130_(cue.targetId);
					buf.writeFloat((float) cue.direction.f_82479_);
					buf.writeFloat((float) cue.direction.f_82480_);
					buf.writeFloat((float) cue.direction.f_82481_);
					buf.writeBoolean(cue.divine);
					buf.writeByte(cue.outcomes);
					buf.m_130103_(cue.sequence);
				},
				buf -> new Cue(buf.readUnsignedByte(), buf.m_130242_(),
						new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
						buf.readFloat(), buf.m_130242_(),
						new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
						buf.readBoolean(), buf.readUnsignedByte(), buf.m_130258_()),
				(cue, supplier) -> {
					NetworkEvent.Context ctx = supplier.get();
					// Queued onto the client thread; receiver is read when the work runs, so cues
					// that arrive before client() is called are dropped.
					ctx.enqueueWork(() -> {
						if (receiver != null)
							receiver.accept(cue);
					});
					ctx.setPacketHandled(true);
				},
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
	}

	public static void client(Consumer<Cue> consumer) {
		receiver = consumer;
	}

	public static void hit(ServerPlayer attacker, LivingEntity target, boolean divine) {
		hit(attacker, target, divine, 0);
	}

	public static void hit(ServerPlayer attacker, LivingEntity target, boolean divine, int outcomes) {
		// Aims at 60% of the target's height. contact is where the line from the attacker's eye to
		// that point enters the target's box, or the point itself when the clip finds nothing.
		Vec3 center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0);
		Vec3 contact = target.m_20191_().m_82371_(attacker.m_146892_(), center).orElse(center);
		Vec3 away = contact.m_82546_(attacker.m_146892_()).m_82541_();
		// If the eye and the contact point coincide, the normalized vector has zero length, so the
		// attacker's look direction is used instead.
		if (away.m_82556_() < 0.1) away = attacker.m_20154_();
		send(attacker, new Cue(divine ? HIT_TRUE : HIT_FAKE, attacker.m_19879_(),
				contact, 0, target.m_19879_(), away, divine, outcomes, SEQUENCE.incrementAndGet()));
	}

	public static void cue(ServerPlayer player, int kind, float radius) {
		// Player-centred cue with no target, pointing along the player's look direction.
		send(player, new Cue(kind, player.m_19879_(), player.m_20182_(), radius,
				-1, player.m_20154_(), kind == BLOCK_TRUE || kind == WRATH, 0,
				SEQUENCE.incrementAndGet()));
	}

	private static void send(ServerPlayer player, Cue cue) {
		// Broadcasts within 48 blocks of the cue position in the player's level.
		ModNetwork.near(CHANNEL, player.m_284548_(), cue.position, 48.0, cue);
	}
}
