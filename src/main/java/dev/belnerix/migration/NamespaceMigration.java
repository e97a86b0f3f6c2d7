/*
 * Rewrites identifiers from the legacy namespaces into the `belnerix` namespace wherever old saves
 * keep them: NBT trees, saved data, missing registry mappings, config files, and the per-player
 * stats and advancements JSON. Every path goes through `canonical`, which returns its input
 * unchanged when no rule applies, so callers detect a change with `equals`. `walk` and `merge`
 * rewrite NBT in place and report whether anything changed. `savedData` and the mixins call `nbt`
 * while data is being read. The two event handlers run on their own, and `copyConfig` runs only
 * where it is called.
 */
package dev.belnerix.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryManager;

@Mod.EventBusSubscriber(modid = NamespaceMigration.ID)
public final class NamespaceMigration {

    /**
     * Target namespace, also used as the prefix for new config file names, new saved-data names
     * and the chunk marker key.
     */
    public static final String ID = "belnerix";

    /**
     * Exact ids are checked before the prefix rules. Without this, renamed entries would keep
     * their old path: "kyknos_combat:kyknos_prototype" would become
     * "belnerix:kyknos_prototype".
     */
    private static final Map<String, String> HISTORICAL = Map.of(
            "imaginationkiller:kyknos", ID + ":kyknos_afterimage",
            "kyknos_combat:kyknos_prototype", ID + ":kyknos_afterimage",
            "imaginationkiller:kyknos_spawn_egg", ID + ":kyknos_afterimage_spawn_egg",
            "kyknos_combat:kyknos_spawn_egg", ID + ":kyknos_afterimage_spawn_egg"
    );

    /**
     * The first matching rule returns, in this order: exact table, namespace prefix, separator
     * prefix, dotted replacement. So "imaginationkiller:x" becomes "belnerix:x" and never reaches
     * the later steps. The value must be non-null, because the `Map.of` lookup rejects null.
     */
    public static String canonical(String value) {
        String special = HISTORICAL.get(value);
        if (special != null) {
            return special;
        }
        // Each prefix is matched together with its colon, so a namespace that merely starts with
        // one of these words, such as "castaliax:altar", is left alone.
        for (String old : List.of("imaginationkiller", "kyknos_combat", "castalia", "artemis_sanctuary")) {
            // The colon is kept from the input, so "castalia:altar" gives "belnerix:altar".
            if (value.startsWith(old + ":")) {
                return ID + value.substring(old.length());
            }
        }
        // Only imaginationkiller has separator-style prefixes: "imaginationkiller_tide" gives
        // "belnerix_tide".
        for (String old : List.of("imaginationkiller_", "imaginationkiller.", "imaginationkiller-")) {
            if (value.startsWith(old)) {
                // Cutting by the bare word's length keeps the separator character, so
                // "imaginationkiller.tide" gives "belnerix.tide".
                return ID + value.substring("imaginationkiller".length());
            }
        }
        // Dotted keys such as "item.kyknos_combat.blade" give "item.belnerix.blade".
        return value.replace(".imaginationkiller.", ".belnerix.")
                .replace(".kyknos_combat.", ".belnerix.");
    }

    /**
     * Mutates `root` in place and returns true if any key or string changed. Callers use the
     * result to flag the data or chunk as changed.
     */
    public static boolean nbt(CompoundTag root) {
        return walk(root);
    }

    /**
     * Depth-first, so children are migrated before their parent's string value or key is
     * rewritten.
     */
    private static boolean walk(Tag tag) {
        boolean changed = false;
        if (tag instanceof CompoundTag compound) {
            // Iterates over a copy of the keys because the loop replaces and removes entries in
            // the same compound.
            for (String key : new ArrayList<>(compound.m_128431_())) {
                Tag value = compound.m_128423_(key);
                // Recursing first means a nested compound moved under a new key below is already
                // migrated.
                changed |= walk(value);
                if (value instanceof StringTag text) {
                    String next = canonical(text.m_7916_());
                    if (!next.equals(text.m_7916_())) {
                        // `value` is reassigned so that the rename step below moves the rewritten
                        // string, not the stale tag.
                        value = StringTag.m_129297_(next);
                        compound.m_128365_(key, value);
                        changed = true;
                    }
                }
                String nextKey = canonical(key);
                if (!key.equals(nextKey)) {
                    // When both "castalia:altar" and "belnerix:altar" exist, the old entry is
                    // merged into the existing one instead of overwriting it.
                    if (compound.m_128441_(nextKey)) {
                        compound.m_128365_(nextKey, merge(compound.m_128423_(nextKey), value));
                    } else {
                        compound.m_128365_(nextKey, value);
                    }
                    compound.m_128473_(key);
                    changed = true;
                }
            }
        } else if (tag instanceof ListTag list) {
            // List elements have no keys, so only nested tags and string elements are rewritten,
            // each kept at the same index.
            for (int i = 0; i < list.size(); i++) {
                Tag item = list.get(i);
                changed |= walk(item);
                if (item instanceof StringTag text) {
                    String next = canonical(text.m_7916_());
                    if (!next.equals(text.m_7916_())) {
                        list.set(i, StringTag.m_129297_(next));
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * The entry under the new key wins. Compounds are merged recursively, and keys present only in
     * `old` are added via `m_6426_`. Two bytes that are both 0 or 1 are OR'ed: current 0 with old
     * 1 gives 1. Any other pair, such as bytes 2 and 1, keeps `current`.
     */
    private static Tag merge(Tag current, Tag old) {
        if (current instanceof CompoundTag currentCompound && old instanceof CompoundTag oldCompound) {
            for (String childKey : oldCompound.m_128431_()) {
                currentCompound.m_128365_(childKey, currentCompound.m_128441_(childKey)
                        ? merge(currentCompound.m_128423_(childKey), oldCompound.m_128423_(childKey))
                        : oldCompound.m_128423_(childKey).m_6426_());
            }
            return currentCompound;
        }
        if (current instanceof ByteTag currentByte && old instanceof ByteTag oldByte
                && (currentByte.m_7063_() == 0 || currentByte.m_7063_() == 1)
                && (oldByte.m_7063_() == 0 || oldByte.m_7063_() == 1)) {
            return ByteTag.m_128273_(currentByte.m_7063_() != 0 || oldByte.m_7063_() != 0);
        }
        return current;
    }

    /**
     * Looks up `name` first. If nothing is found, it tries the legacy "imaginationkiller_" name
     * and stores a migrated instance under `name`. If neither exists, `empty` supplies a fresh
     * instance that is stored unflagged.
     */
    public static <T extends SavedData> T savedData(
            DimensionDataStorage storage,
            Function<CompoundTag, T> load,
            Supplier<T> empty,
            String name) {
        // Every tag read through this wrapper passes through `nbt` before `load`. When something
        // changed, the loaded instance gets `m_77762_`.
        Function<CompoundTag, T> migrated = tag -> {
            boolean changed = nbt(tag);
            T data = load.apply(tag);
            if (changed) {
                data.m_77762_();
            }
            return data;
        };
        T current = storage.m_164858_(migrated, name);
        if (current != null) {
            return current;
        }
        // "belnerix_tide" gives "imaginationkiller_tide". A name without the ID_ prefix
        // stays equal, so no old data is looked up.
        String old = name.replaceFirst("^" + ID + "_", "imaginationkiller_");
        T previous = old.equals(name) ? null : storage.m_164858_(migrated, old);
        // The legacy instance is serialized via `m_7176_` into a fresh tag and loaded again, so
        // the stored object is a new instance rather than the one registered under the old name.
        T next = previous == null ? empty.get() : migrated.apply(previous.m_7176_(new CompoundTag()));
        storage.m_164855_(name, next);
        // Only an instance built from old data is flagged and logged.
        if (previous != null) {
            next.m_77762_();
            System.out.println("OLYMPIAN_MIGRATION saved-data " + old + " -> " + name);
        }
        return next;
    }

    @SubscribeEvent
    public static void missing(MissingMappingsEvent event) {
        ForgeRegistry registry = RegistryManager.ACTIVE.getRegistry(event.getKey().m_135782_());
        if (registry == null) {
            throw new IllegalStateException("Missing live registry " + event.getKey().m_135782_());
        }
        List<MissingMappingsEvent.Mapping<Object>> mappings = event.getAllMappings(event.getKey());
        for (MissingMappingsEvent.Mapping<Object> mapping : mappings) {
            String before = mapping.getKey().toString();
            String after = canonical(before);
            if (before.equals(after)) {
                continue;
            }
            ResourceLocation target = new ResourceLocation(after);
            if (registry.containsKey(target)) {
                mapping.remap(registry.getValue(target));
                System.out.println("OLYMPIAN_MIGRATION registry " + event.getKey().m_135782_() + " " + before + " -> " + after);
            } else {
                mapping.fail();
                System.err.println("OLYMPIAN_MIGRATION unresolved owned registry entry " + before);
            }
        }
    }

    /**
     * Copies rather than moves, and only when the new file is absent, so an existing new config is
     * never overwritten and the old file stays in place. Any IO error is rethrown unchecked.
     */
    public static void copyConfig() {
        Path config = FMLPaths.CONFIGDIR.get();
        for (String suffix : List.of("-vfx-client.toml", "-tide.toml")) {
            Path old = config.resolve("imaginationkiller" + suffix);
            Path next = config.resolve(ID + suffix);
            try {
                if (Files.isRegularFile(old) && !Files.exists(next)) {
                    Files.copy(old, next);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException("Cannot preserve prior mod configuration", ex);
            }
        }
    }

    /**
     * Builds a new tree, rewriting object keys and string values through `canonical` and
     * deep-copying numbers, booleans and nulls. If two keys map to the same name, `JsonObject.add`
     * keeps the later one.
     */
    private static JsonElement json(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                out.add(canonical(entry.getKey()), json(entry.getValue()));
            }
            return out;
        }
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                out.add(json(child));
            }
            return out;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(canonical(element.getAsString()));
        }
        return element.deepCopy();
    }

    @SubscribeEvent
    public static void files(ServerAboutToStartEvent event) {
        Path root = event.getServer().m_129843_(LevelResource.f_78182_);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        for (String category : List.of("stats", "advancements")) {
            Path dir = root.resolve(category);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (var stream = Files.list(dir)) {
                for (Path file : stream.filter(path -> path.getFileName().toString().matches("[0-9a-fA-F-]{36}\\.json")).toList()) {
                    JsonElement original = JsonParser.parseString(Files.readString(file));
                    JsonElement updated = json(original);
                    if (original.equals(updated)) {
                        continue;
                    }
                    Path backup = file.resolveSibling(file.getFileName() + ".pre-belnerix");
                    // The backup is made only once, so a rerun never replaces the first
                    // pre-migration copy.
                    if (!Files.exists(backup)) {
                        Files.copy(file, backup);
                    }
                    // The new content goes to a temporary sibling first, so the target is replaced
                    // in one move instead of being written partially.
                    Path tmp = file.resolveSibling(file.getFileName() + ".belnerix.tmp");
                    Files.writeString(tmp, gson.toJson(updated), StandardCharsets.UTF_8);
                    try {
                        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException ex) {
                        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException | JsonParseException ex) {
                throw new IllegalStateException("Could not safely migrate " + category + "; original files retained", ex);
            }
        }
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private NamespaceMigration() {
    }
}
