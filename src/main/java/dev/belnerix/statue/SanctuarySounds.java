/*
 * Creates the four statue manifest sound events as constants and registers them when the mod bus
 * fires RegisterEvent for sound events. Each id comes from StatueRegistry.id applied to
 * "statue.<patron>.manifest". ArtifactRitualProfile stores these same constants, so the profiles
 * hold the instances registered here.
 */
package dev.belnerix.statue;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix",
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SanctuarySounds
{
    public static final SoundEvent ARTEMIS_MANIFEST = cue("artemis");
    public static final SoundEvent ACHILLES_MANIFEST = cue("achilles");
    public static final SoundEvent ARES_MANIFEST = cue("ares");
    public static final SoundEvent HEBE_MANIFEST = cue("hebe");

    private SanctuarySounds()
    {
    }

    /**
     * For example, "hebe" gives "statue.hebe.manifest".
     */
    private static SoundEvent cue(String patron)
    {
        return SoundEvent.m_262824_(StatueRegistry
            .id("statue." + patron + ".manifest"));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event)
    {
        event.register(ForgeRegistries.Keys.SOUND_EVENTS, helper ->
        {
            for (SoundEvent sound : new SoundEvent[]{ARTEMIS_MANIFEST,
                ACHILLES_MANIFEST, ARES_MANIFEST, HEBE_MANIFEST})
            {
                helper.register(sound.m_11660_(), sound);
            }
        });
    }
}
