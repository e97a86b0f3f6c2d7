// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: advancements loaded from data/<ns>/advancements/**.json (criteria and display).
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * A file that is not a JSON object loads here as an advancement with no criteria, where the game
 * logs a parsing error and skips the file.
 */
public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, Advancement> advancements = Map.of();

    public ServerAdvancementManager() { super(new Gson(), "advancements"); }

    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Advancement> loaded = new HashMap<>();
        files.forEach((id, json) -> {
            List<String> criteria = new ArrayList<>();
            JsonObject object = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            if (object.has("criteria")) criteria.addAll(object.getAsJsonObject("criteria").keySet());
            JsonObject display = object.has("display") ? object.getAsJsonObject("display") : null;
            boolean announced = display != null && (!display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean());
            String frame = display != null && display.has("frame") ? display.get("frame").getAsString() : "task";
            loaded.put(id, new Advancement(id, criteria, announced ? text(display.get("title")) : null, frame));
        });
        advancements = loaded;
    }

    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }

    /** A JSON text component: a plain string, {"text": ...} or {"translate": ...}. */
    private static Component text(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        // Titles are read only as a plain string or a text or translate object, while the game
        // accepts any JSON text component.
        return object.has("translate") ? Component.m_237115_(object.get("translate").getAsString()) : Component.m_237113_(object.get("text").getAsString());
    }
}
