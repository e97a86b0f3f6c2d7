// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: advancements loaded from data/<ns>/advancements/**.json.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, Advancement> advancements = Map.of();

    public ServerAdvancementManager() { super(new Gson(), "advancements"); }

    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Advancement> loaded = new HashMap<>();
        files.forEach((id, json) -> {
            List<String> criteria = new ArrayList<>();
            if (json.isJsonObject() && json.getAsJsonObject().has("criteria")) criteria.addAll(json.getAsJsonObject().getAsJsonObject("criteria").keySet());
            loaded.put(id, new Advancement(id, criteria));
        });
        advancements = loaded;
    }

    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
}
