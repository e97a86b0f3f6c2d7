/*
 * Carries boss music state from the server to clients over one channel. The server calls state and
 * cue, which send to every player tracking the boss. The client installs handlers with receivers,
 * and each decoded message is passed to them on the client main thread. setup registers both
 * message types during common setup.
 */
package dev.belnerix.media;

import dev.belnerix.kyknoscombat.KyknosFighter;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MediaNetwork {

	public record State(ResourceLocation dimension, int entity, UUID uuid, boolean combat) {
	}

	public record Cue(ResourceLocation dimension, int entity, UUID uuid, int kind, long serial) {
	}

	/**
	 * Both sides advertise protocol "2" and accept only an exact "2", so a peer reporting any
	 * other version string for this channel fails the check.
	 */
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			MediaSounds.id("media"),
			() -> "2",
			value -> value.equals("2"),
			value -> value.equals("2"));
	/**
	 * Handlers start as no-ops, so messages that arrive before receivers is called are dropped.
	 */
	private static Consumer<State> stateReceiver = state -> {};
	private static Consumer<Cue> cueReceiver = cue -> {};

	public static void receivers(Consumer<State> state, Consumer<Cue> cue) {
		stateReceiver = state;
		cueReceiver = cue;
	}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// Indices 0 and 1 identify the two message types on the wire. Each decoder must read
		// fields in the same order and width its encoder wrote them: kind goes as a
		// variable-length int, and the rest as fixed ints, a long and a boolean.
		event.enqueueWork(() -> {
			CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
					.encoder((message, buffer) -> {
						buffer.m_130085_(message.dimension);
						buffer.writeInt(message.entity);
						buffer.m_130077_(message.uuid);
						buffer.writeBoolean(message.combat);
					})
					.decoder(buffer -> new State(
							buffer.m_130281_(),
							buffer.readInt(),
							buffer.m_130259_(),
							buffer.readBoolean()))
					.consumerMainThread((message, context) -> stateReceiver.accept(message))
					.add();
			CHANNEL.messageBuilder(Cue.class, 1, NetworkDirection.PLAY_TO_CLIENT)
					.encoder((message, buffer) -> {
						buffer.m_130085_(message.dimension);
						buffer.writeInt(message.entity);
						buffer.m_130077_(message.uuid);
						buffer.m_130130_(message.kind);
						buffer.writeLong(message.serial);
					})
					.decoder(buffer -> new Cue(
							buffer.m_130281_(),
							buffer.readInt(),
							buffer.m_130259_(),
							buffer.m_130242_(),
							buffer.readLong()))
					.consumerMainThread((message, context) -> cueReceiver.accept(message))
					.add();
		});
	}

	static void state(KyknosFighter boss, boolean combat) {
		CHANNEL.send(
				PacketDistributor.TRACKING_ENTITY.with(() -> boss),
				new State(boss.m_9236_().m_46472_().m_135782_(), boss.m_19879_(), boss.m_20148_(), combat));
	}

	static void cue(KyknosFighter boss, int kind, long serial) {
		CHANNEL.send(
				PacketDistributor.TRACKING_ENTITY.with(() -> boss),
				new Cue(boss.m_9236_().m_46472_().m_135782_(), boss.m_19879_(), boss.m_20148_(), kind, serial));
	}

	private MediaNetwork() {
	}
}
