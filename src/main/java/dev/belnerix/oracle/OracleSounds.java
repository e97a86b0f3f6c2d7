/*
 * Creates four oracle sound events when the class loads, each from an "oracle."-prefixed id built
 * through SacredRegistry.id. It registers them on the mod event bus when the sound-event
 * registry's RegisterEvent fires.
 */
package dev.belnerix.oracle;

import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Subscribed on the MOD bus because RegisterEvent is posted there, not on the game bus.
 */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OracleSounds {
    public static final SoundEvent ORACLE_ALTAR_AWAKEN = cue("altar_awaken");
    public static final SoundEvent ORACLE_PEDESTAL_RESPONSE = cue("pedestal_response");
    public static final SoundEvent ORACLE_READING_AMBIENCE = cue("reading_ambience");
    public static final SoundEvent ORACLE_DIVINE_ACKNOWLEDGEMENT = cue("divine_acknowledgement");
    /**
     * For example, altar_awaken is passed to SacredRegistry.id as oracle.altar_awaken.
     */
    private static SoundEvent cue(String path) { return SoundEvent.m_262824_(SacredRegistry.id("oracle." + path)); }
    /**
     * Each sound is registered under the key returned by its own m_11660_; a new sound must also
     * be added to this array or it is never registered.
     */
    @SubscribeEvent public static void register(RegisterEvent event) { event.register(ForgeRegistries.Keys.SOUND_EVENTS, registry -> { for (SoundEvent sound : new SoundEvent[]{ORACLE_ALTAR_AWAKEN,ORACLE_PEDESTAL_RESPONSE,ORACLE_READING_AMBIENCE,ORACLE_DIVINE_ACKNOWLEDGEMENT}) registry.register(sound.m_11660_(), sound); }); }
    private OracleSounds() {}
}
