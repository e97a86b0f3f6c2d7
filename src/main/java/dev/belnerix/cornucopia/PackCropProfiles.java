/*
 * Loads crop profiles from JSON files under the "cornucopia_compat" resource folder on each data
 * reload, checks them, and indexes each profile by the registry id of every block it lists. apply
 * builds a new map from all loaded files and then replaces the volatile BY_BLOCK field in a single
 * assignment. Because of that, get and all see either the previous index or the new one, never a
 * half-built one. reload registers a fresh instance on every AddReloadListenerEvent, and get looks
 * profiles up by the string form of a block's registry key.
 */
package dev.belnerix.cornucopia;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PackCropProfiles extends SimpleJsonResourceReloadListener {

    /**
     * Immutable result of one JSON profile entry; apply fills absent keys with defaults, and
     * lower, upper and seed are null when their key is missing.
     */
    public record Profile(
            String name,
            Set<String> blocks,
            String mode,
            String age,
            int maximum,
            int reset,
            int height,
            Form lower,
            Form upper,
            Form seed,
            boolean replant,
            String onlyPart,
            Set<String> dropItems,
            Set<String> ignoreItems,
            Map<String, String> require,
            List<String> ageProperties,
            List<String> produce,
            int minCount,
            int maxCount,
            boolean allowEmpty
    ) {
    }

    /**
     * Block id plus a property map; the map is empty when "properties" is absent.
     */
    public record Form(String block, Map<String, String> properties) {
    }

    private static final Logger LOG = LoggerFactory.getLogger("belnerix/PackCrops");
    /**
     * Replaced whole on each reload and never changed in place, so readers need no locking.
     */
    private static volatile Map<String, Profile> BY_BLOCK = Map.of();

    public PackCropProfiles() {
        super(new Gson(), "cornucopia_compat");
    }

    /**
     * One Profile is shared by all of its blocks, so the set collapses them; a profile listing
     * three blocks gives three map entries but one element here.
     */
    public static Collection<Profile> all() {
        return new HashSet<>(BY_BLOCK.values());
    }

    /**
     * Returns null when no profile lists the block.
     */
    public static Profile get(final BlockState state) {
        return BY_BLOCK.get(String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
    }

    /**
     * A key that is present but holds an array or object fails in Gson's conversion instead of
     * using the fallback.
     */
    private static String optString(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    private static int optInt(JsonObject object, String key, int fallback) {

        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    /**
     * LinkedHashSet keeps the first-seen order and drops repeated entries; a missing key gives an
     * empty set, which apply rejects for "blocks".
     */
    private static Set<String> stringSet(JsonObject object, String key) {

        final Set<String> out = new LinkedHashSet<>();

        if (object.has(key)) {

            for (JsonElement entry : object.getAsJsonArray(key)) {
                out.add(entry.getAsString());
            }
        }

        return Collections.unmodifiableSet(out);
    }

    /**
     * Takes null for an absent object and yields an empty map; Map.copyOf makes the result
     * unmodifiable but does not keep the insertion order.
     */
    private static Map<String, String> stringMap(JsonObject object) {

        final Map<String, String> out = new LinkedHashMap<>();

        if (object != null) {

            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                out.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        return Map.copyOf(out);
    }

    /**
     * "block" is required once the key exists; a form without it fails the whole reload.
     */
    private static Form readForm(JsonObject object, String key) {

        if (!object.has(key)) {
            return null;
        }

        JsonObject value = object.getAsJsonObject(key);
        return new Form(
                value.get("block").getAsString(),
                stringMap(value.getAsJsonObject("properties"))
        );
    }

    /**
     * Any bad entry throws before BY_BLOCK is assigned, so a failed reload leaves the previous
     * index in place.
     */
    protected void apply(
            final Map<ResourceLocation, JsonElement> loaded,
            final ResourceManager resources,
            final ProfilerFiller profiler
    ) {

        final HashMap<String, Profile> profiles = new HashMap<>();

        for (Map.Entry<ResourceLocation, JsonElement> file : loaded.entrySet()) {

            for (JsonElement element : file.getValue().getAsJsonObject().getAsJsonArray("profiles")) {

                final JsonObject object = element.getAsJsonObject();
                final String name = object.get("name").getAsString();
                // Defaults: mode "single", mature age 7, reset age 0, height 1.
                final String mode = optString(object, "mode", "single");
                final int matureAge = optInt(object, "mature_age", 7);
                final int resetAge = optInt(object, "reset_age", 0);
                final int height = optInt(object, "height", 1);

                // Reset must sit strictly below mature, so mature_age 7 with reset_age 7 is
                // rejected, while 7 with 6 passes; height is limited to 1..16.
                if (
                        !Set.of("single", "pair", "column", "cane", "fruit").contains(mode) ||
                                matureAge < 1 ||
                                matureAge > 1024 ||
                                height < 1 ||
                                height > 16 ||
                                resetAge < 0 ||
                                resetAge >= matureAge
                ) {
                    throw new IllegalArgumentException("Invalid cornucopia profile: " + name);
                }

                final Set<String> blocks = stringSet(object, "blocks");

                if (blocks.isEmpty()) {
                    throw new IllegalArgumentException("Empty cornucopia profile: " + name);
                }

                final Profile profile = new Profile(
                        name,
                        blocks,
                        mode,
                        optString(object, "age_property", "age"),
                        matureAge,
                        resetAge,
                        height,
                        readForm(object, "lower"),
                        readForm(object, "upper"),
                        readForm(object, "seed"),
                        object.has("replant") && object.get("replant").getAsBoolean(),
                        optString(object, "only_part", "all"),
                        stringSet(object, "drop_items"),
                        stringSet(object, "ignore_items"),
                        stringMap(object.getAsJsonObject("require")),
                        List.copyOf(stringSet(object, "age_properties")),
                        List.copyOf(stringSet(object, "produce")),
                        optInt(object, "min_count", 1),
                        optInt(object, "max_count", 1),
                        object.has("allow_empty") && object.get("allow_empty").getAsBoolean()
                );

                // putIfAbsent spans every file in this reload, so a block claimed by two profiles
                // anywhere fails the load.
                for (String block : blocks) {

                    if (profiles.putIfAbsent(block, profile) != null) {
                        throw new IllegalArgumentException("Duplicate cornucopia block profile: " + block);
                    }
                }
            }
        }

        // Immutable snapshot published by one volatile write.
        BY_BLOCK = Map.copyOf(profiles);

        // The first count is block entries; the second counts distinct profiles through all(),
        // which already reads the new map.
        LOG.info(
                "Loaded {} explicit soil-crop blocks in {} profiles",
                profiles.size(),
                all().size()
        );
    }

    // Reload entry point of the listener; delegates to apply.
    @Override
    protected void m_5787_(
            final Map<ResourceLocation, JsonElement> loaded,
            final ResourceManager resources,
            final ProfilerFiller profiler
    ) {
        apply(loaded, resources, profiler);
    }

    @SubscribeEvent
    public static void reload(final AddReloadListenerEvent event) {
        // A new listener each time, so no state carries over from a previous reload.
        event.addListener(new PackCropProfiles());
    }
}
