// Stand-in for Minecraft's net.minecraft.locale.Language (with Forge's LanguageHook): the en_us text of every loaded mod's assets/<modid>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Map<String, String> TEXT = new HashMap<>();

    private Language() {}

    /** Host: reads assets/&lt;modid&gt;/lang/en_us.json of each mod on the class path (Forge loads mod languages on both sides). */
    public static void load(ClassLoader loader, Iterable<String> modIds) {
        try {
            for (String modId : modIds)
                for (URL url : Collections.list(loader.getResources("assets/" + modId + "/lang/en_us.json")))
                    try (InputStream in = url.openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        json.entrySet().forEach(e -> TEXT.put(e.getKey(), e.getValue().getAsString()));
                    }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** getOrDefault: the text for a key, or the key itself where no language file has it. */
    public static String get(String key) { return TEXT.getOrDefault(key, key); }
}
