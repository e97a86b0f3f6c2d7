/*
 * Registers a fixed set of sound events under the names "dragon_teeth.<key>" and plays them by
 * short key on a server level in the hostile sound category. register(bus) must attach REG to the
 * mod bus before play resolves any event.
 */
package dev.belnerix.colchis;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TeethSounds {
    static final DeferredRegister<SoundEvent> REG = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS,
            TeethModule.MOD);
    /**
     * Maps each short key to its event; a key is registered as "dragon_teeth.<key>", so "step"
     * becomes "belnerix:dragon_teeth.step".
     */
    static final Map<String, RegistryObject<SoundEvent>> EVENTS = new LinkedHashMap<>();

    static {
        for (String id : new String[]{
                "tooth_take", "tooth_sow", "emerge", "step", "spear_windup", "spear_hit", "sword_swing",
                "sword_true", "shield_raise", "shield_block", "shield_crack", "shield_stun", "shield_recover",
                "bow_draw", "bow_shoot", "arrow_special", "arrow_hit", "curse", "discord_start", "discord_end",
                "death", "victory"
        }) {
            // The enhanced-for variable id is effectively final, so each supplier captures its own
            // key and builds the matching location when the register fires.
            EVENTS.put(id, REG.register("dragon_teeth." + id,
                    () -> SoundEvent.m_262824_(TeethModule.id("dragon_teeth." + id))));
        }
    }

    public static void register(IEventBus bus) {
        REG.register(bus);
    }

    /**
     * An unknown key, such as a misspelt "stepp", is silently ignored instead of failing. A known
     * key passes volume and pitch through unchanged.
     */
    public static void play(ServerLevel level, Vec3 pos, String key, float volume, float pitch) {
        RegistryObject<SoundEvent> event = EVENTS.get(key);
        if (event != null) {
            level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, event.get(), SoundSource.HOSTILE, volume,
                    pitch);
        }
    }

    private TeethSounds() {
    }
}
