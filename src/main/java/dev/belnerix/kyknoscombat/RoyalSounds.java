/*
 * Creates four sound events, kyknos_royal_intro_0 to kyknos_royal_intro_3 in the belnerix
 * namespace, when the class loads, and registers them through the mod event bus.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RoyalSounds {
    public static final SoundEvent[] CUES = new SoundEvent[4];
    static {
        for (int i = 0; i < CUES.length; i++) {
            CUES[i] = SoundEvent.m_262824_(new ResourceLocation("belnerix", "kyknos_royal_intro_" + i));
        }
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent also arrives for other registries; only the one matching
        // Registries.f_256840_ receives the cues, each under the key from m_11660_().
        if (!event.getRegistryKey().equals(Registries.f_256840_)) return;
        event.register(Registries.f_256840_, helper -> {
            for (SoundEvent cue : CUES) helper.register(cue.m_11660_(), cue);
        });
    }
}
