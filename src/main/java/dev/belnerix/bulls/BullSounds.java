/*
 * Registers the colchian_bull sound events under the belnerix namespace and plays them by short
 * name. The static block registers fifteen names through SOUNDS, which must be registered before
 * at, event or play can resolve them. A name outside that list makes EVENTS.get return null, and
 * the call then fails with a NullPointerException.
 */
package dev.belnerix.bulls;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BullSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "belnerix");
    private static final Map<String, RegistryObject<SoundEvent>> EVENTS = new HashMap<>();

    static { for (String n : new String[]{"idle","hoof","charge_windup","charge","charge_hit","recovery", "flame_windup","flame","flame_hit","exhausted","chain_pickup","chain_drag","bound","enraged", "victory"}) EVENTS.put(n, SOUNDS.register("colchian_bull." + n, () -> SoundEvent.m_262824_(new ResourceLocation("belnerix", "colchian_bull." + n)))); }

    /**
     * With no excluded player (null), the sound reaches every nearby listener, in the hostile
     * category.
     */
    public static void at(ServerLevel level, Vec3 pos, String name, float volume, float pitch) {
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, EVENTS.get(name).get(), SoundSource.HOSTILE, volume, pitch);
    }
    public static SoundEvent event(String name) { return EVENTS.get(name).get(); }
    /** Plays a sound at the bull's position on the server; the "flame" sound is never sent from here. */
    public static void play(BronzeBull bull, String sound, float volume, float pitch) { if (!sound.equals("flame") && bull.m_9236_() instanceof ServerLevel level) at(level, bull.m_20182_(), sound, volume, pitch); }
    public static void stopFlame(BronzeBull bull) {}

    private BullSounds() {}
}
