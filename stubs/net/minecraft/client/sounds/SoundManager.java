// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: resolves sound events through the resource packs' sounds.json, tracks playing sound instances and ticks them; makes no sound.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;

public class SoundManager {
    private final Set<SoundInstance> active = new LinkedHashSet<>();
    /** Every instance ever played, in order (observable by tests). */
    public final List<SoundInstance> played = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        sound = event.getSound();
        if (sound == null || !sound.m_7767_() || !known(sound.m_7904_())) return;
        played.add(sound);
        if (sound instanceof TickableSoundInstance t) {
            if (t.m_7801_()) return;
            active.add(sound);
        } else if (sound.m_7775_()) active.add(sound);
    }
    /** Each namespace's sounds.json (read once), as the sound manager's reload reads them. */
    private final Map<String, JsonObject> soundsJson = new HashMap<>();

    /**
     * Vanilla's resolve: an event is played only when a sounds.json lists it with a sound file that exists
     * (SoundEngine warns about an unknown event or an empty sound and plays nothing). The game's own
     * sounds.json is not among the resources here, so minecraft events count as known.
     */
    private boolean known(ResourceLocation event) {
        if (event.m_135827_().equals("minecraft")) return true;
        JsonObject json = soundsJson.computeIfAbsent(event.m_135827_(), this::readSoundsJson);
        JsonElement entry = json.get(event.m_135815_());
        if (entry == null || !entry.getAsJsonObject().has("sounds")) return false;
        for (JsonElement sound : entry.getAsJsonObject().getAsJsonArray("sounds")) {
            JsonObject object = sound.isJsonObject() ? sound.getAsJsonObject() : null;
            String name = object != null ? object.get("name").getAsString() : sound.getAsString();
            if (object != null && object.has("type") && object.get("type").getAsString().equals("event")) return known(new ResourceLocation(name));
            ResourceLocation file = new ResourceLocation(name);
            if (resources().m_213713_(new ResourceLocation(file.m_135827_(), "sounds/" + file.m_135815_() + ".ogg")).isPresent()) return true;
        }
        return false;
    }

    private JsonObject readSoundsJson(String namespace) {
        Optional<Resource> resource = resources().m_213713_(new ResourceLocation(namespace, "sounds.json"));
        if (resource.isEmpty()) return new JsonObject();
        try (Reader reader = resource.get().m_215508_()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            return new JsonObject();
        }
    }

    private static net.minecraft.server.packs.resources.ResourceManager resources() { return Minecraft.m_91087_().m_91098_(); }

    /** stop */
    public void m_120399_(SoundInstance sound) { active.remove(sound); }
    /** isActive */
    public boolean m_120403_(SoundInstance sound) { return active.contains(sound); }

    /** tick: ticks tickable sounds and drops the ones that stopped (the host calls this each client tick). */
    public void m_120389_(boolean paused) {
        if (paused) return;
        for (SoundInstance s : new ArrayList<>(active)) {
            if (s instanceof TickableSoundInstance t) {
                t.m_7788_();
                if (t.m_7801_()) active.remove(s);
            }
        }
    }
}
