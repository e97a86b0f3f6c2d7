// Helper for the client stand-ins (no Minecraft counterpart): reads a shader/program JSON's "uniforms" and "samplers" lists.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShaderUniforms {
    private ShaderUniforms() {}

    static JsonObject read(Reader reader) throws IOException {
        try (reader) { return JsonParser.parseReader(reader).getAsJsonObject(); }
    }

    /** Uniforms declared by the JSON, with their default values. */
    static Map<String, Uniform> uniforms(JsonObject json) {
        Map<String, Uniform> out = new LinkedHashMap<>();
        JsonArray list = json.has("uniforms") ? json.getAsJsonArray("uniforms") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject u = e.getAsJsonObject();
            JsonArray values = u.has("values") ? u.getAsJsonArray("values") : new JsonArray();
            int count = u.has("count") ? u.get("count").getAsInt() : values.size();
            Uniform uniform = new Uniform(u.get("name").getAsString(), count);
            // Values beyond count are dropped and missing ones stay zero; Minecraft requires
            // count, repeats a single given value across all slots and rejects any other
            // shortfall.
            for (int i = 0; i < Math.min(values.size(), uniform.values().length); i++) uniform.values()[i] = values.get(i).getAsFloat();
            out.put(uniform.m_85599_(), uniform);
        }
        return out;
    }

    static List<String> samplers(JsonObject json) {
        List<String> out = new java.util.ArrayList<>();
        if (json.has("samplers")) for (JsonElement e : json.getAsJsonArray("samplers")) out.add(e.getAsJsonObject().get("name").getAsString());
        return out;
    }
}
