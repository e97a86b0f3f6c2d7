/*
 * Defines five sound events under the belnerix namespace and registers them during the sound-event
 * registry event. id also names the network channel.
 */
package dev.belnerix.media;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MediaSounds {

	/**
	 * Built once at class load; each registers under the location it was made with, e.g.
	 * belnerix:kyknos.attack.
	 */
	public static final SoundEvent ATTACK = cue("kyknos.attack");
	public static final SoundEvent RAGE = cue("kyknos.rage");
	public static final SoundEvent BATTLE = cue("kyknos.battle");
	public static final SoundEvent TWINS_BATTLE = cue("twins.battle");
	public static final SoundEvent UNDERWORLD = cue("underworld.ambience");

	public static ResourceLocation id(String path) {
		return new ResourceLocation("belnerix", path);
	}

	private static SoundEvent cue(String path) {
		// Creates a variable-range event, so how far the sound carries follows the volume it is
		// played at.
		return SoundEvent.m_262824_(id(path));
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		// RegisterEvent fires for each registry, but event.register only runs the helper for the
		// matching key, so no key check is needed here.
		event.register(ForgeRegistries.Keys.SOUND_EVENTS, helper -> {
			for (SoundEvent sound : new SoundEvent[] {
					ATTACK,
					RAGE,
					BATTLE,
					TWINS_BATTLE,
					UNDERWORLD
			}) {
				helper.register(sound.m_11660_(), sound);
			}
		});
	}

	private MediaSounds() {
	}
}
