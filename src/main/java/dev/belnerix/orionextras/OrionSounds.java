/*
 * Creates Orion's battle sound event once, as a variable-range event. It registers that event
 * under its own location when the mod bus fires the registry event for sound events.
 */
package dev.belnerix.orionextras;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OrionSounds {
    public static final SoundEvent BATTLE = SoundEvent.m_262824_(
            new ResourceLocation("belnerix", "orion.battle"));

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        // The callback is invoked only when the event's registry key is the sound-event key.
        e.register(ForgeRegistries.Keys.SOUND_EVENTS, r -> r.register(
                BATTLE.m_11660_(), BATTLE));
    }

    private OrionSounds() {}
}
