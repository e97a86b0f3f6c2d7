// Stand-in for the game's data-pack loading at world start (WorldLoader, RegistryDataLoader, TagManager): damage types, dimension types, worldgen (noise settings, features, biomes), dimensions and tags from data/ on the class path.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.registries.ForgeRegistries;

public final class DataPack {
    /** 1.20.1 tag folders of the vanilla registries whose folder name is plural; every other registry uses its path. */
    private static final Map<String, String> TAG_FOLDERS = Map.of("items", "item", "blocks", "block",
            "entity_types", "entity_type", "fluids", "fluid", "game_events", "game_event");

    private final ResourceManager resources;
    /** Every dimension, the game's first (the overworld first), then the pack's. */
    private final Map<ResourceKey<Level>, LevelStem> dimensions = new LinkedHashMap<>();

    private DataPack(ResourceManager resources) { this.resources = resources; }

    /** Reads the data pack as a world loads it: dimension types, damage types, worldgen, dimensions, then tags. */
    public static DataPack load(ClassLoader loader) {
        DataPack pack = new DataPack(new MultiPackResourceManager(PackType.SERVER_DATA, loader));
        pack.vanillaDimensions();
        pack.read("dimension_type", (id, json) -> register(Registries.f_256787_, id, dimensionType(json)));
        pack.read("damage_type", (id, json) -> register(Registries.f_268580_, id,
                new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())));
        pack.read("worldgen/noise_settings", (id, json) -> register(Registries.f_256932_, id, noiseSettings(json)));
        pack.read("worldgen/configured_feature", (id, json) -> register(Registries.f_256911_, id, configuredFeature(json)));
        // the host places no features by generation: a placed feature and a biome's feature list are only resolved
        Set<String> placed = new HashSet<>();
        pack.read("worldgen/placed_feature", (id, json) -> { holder(Registries.f_256911_, json.get("feature").getAsString()); placed.add(id.toString()); });
        pack.read("worldgen/biome", (id, json) -> register(Registries.f_256952_, id, biome(json, placed)));
        pack.read("dimension", (id, json) -> pack.dimensions.put(ResourceKey.m_135785_(Registries.f_256858_, id), pack.stem(json)));
        pack.read("tags", (id, json) -> tag(id, json));
        return pack;
    }

    public Map<ResourceKey<Level>, LevelStem> dimensions() { return dimensions; }

    /** The game's own dimensions, which the host holds no data files for: the overworld, the Nether and the End. */
    private void vanillaDimensions() {
        register(Registries.f_256787_, new ResourceLocation("overworld"), new DimensionType(OptionalLong.empty(), true, false, -64, 384));
        register(Registries.f_256787_, new ResourceLocation("the_nether"), new DimensionType(OptionalLong.of(18000L), false, true, 0, 256));
        register(Registries.f_256787_, new ResourceLocation("the_end"), new DimensionType(OptionalLong.of(6000L), false, false, 0, 256));
        vanillaBiomes();
        // plain ground: the overworld's Terrain (stone, water to sea level 63, over plains and ocean); netherrack and
        // lava to 32; the End's island floor
        dimensions.put(Level.f_46428_, new LevelStem(holder(Registries.f_256787_, "overworld"), new Terrain(holder(Registries.f_256952_, "plains"),
                holder(Registries.f_256952_, "ocean"), Holder.m_205709_(new NoiseGeneratorSettings(Blocks.f_50069_.m_49966_(), Blocks.f_49990_.m_49966_(), 63, null)))));
        dimensions.put(Level.f_46429_, vanillaStem("the_nether", "nether_wastes", new NoiseGeneratorSettings(Blocks.f_50134_.m_49966_(), Blocks.f_49991_.m_49966_(), 32, null)));
        dimensions.put(Level.f_46430_, vanillaStem("the_end", "the_end", new NoiseGeneratorSettings(Blocks.f_50259_.m_49966_(), Blocks.f_50016_.m_49966_(), 50, null)));
    }

    /** The game's overworld biomes (plain holders: the code reads only their keys and tags) and the biome tags the code asks. */
    private static void vanillaBiomes() {
        for (String id : List.of("plains", "sunflower_plains", "snowy_plains", "ice_spikes", "desert", "swamp", "mangrove_swamp",
                "forest", "flower_forest", "birch_forest", "dark_forest", "old_growth_birch_forest", "old_growth_pine_taiga",
                "old_growth_spruce_taiga", "taiga", "snowy_taiga", "savanna", "savanna_plateau", "windswept_hills",
                "windswept_gravelly_hills", "windswept_forest", "windswept_savanna", "jungle", "sparse_jungle", "bamboo_jungle",
                "badlands", "eroded_badlands", "wooded_badlands", "meadow", "cherry_grove", "grove", "snowy_slopes", "frozen_peaks",
                "jagged_peaks", "stony_peaks", "river", "frozen_river", "beach", "snowy_beach", "stony_shore", "warm_ocean",
                "lukewarm_ocean", "deep_lukewarm_ocean", "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "frozen_ocean",
                "deep_frozen_ocean", "mushroom_fields", "dripstone_caves", "lush_caves", "deep_dark"))
            register(Registries.f_256952_, new ResourceLocation(id), new Biome(true, 0.8F, 0.4F));
        BuiltInRegistries.registry(Registries.f_256952_).addToTag(new ResourceLocation("is_ocean"), List.of("minecraft:deep_frozen_ocean",
                "minecraft:deep_cold_ocean", "minecraft:deep_ocean", "minecraft:deep_lukewarm_ocean", "minecraft:frozen_ocean",
                "minecraft:ocean", "minecraft:cold_ocean", "minecraft:lukewarm_ocean", "minecraft:warm_ocean"));
        BuiltInRegistries.registry(Registries.f_256952_).addToTag(new ResourceLocation("is_forest"), List.of("minecraft:forest",
                "minecraft:flower_forest", "minecraft:birch_forest", "minecraft:old_growth_birch_forest", "minecraft:dark_forest", "minecraft:grove"));
    }

    private static LevelStem vanillaStem(String type, String biome, NoiseGeneratorSettings settings) {
        return new LevelStem(BuiltInRegistries.registry(Registries.f_256787_).m_246971_(ResourceKey.m_135785_(Registries.f_256787_, new ResourceLocation(type))),
                new NoiseBasedChunkGenerator(new FixedBiomeSource(holder(Registries.f_256952_, biome)), Holder.m_205709_(settings)));
    }

    /** A dimension file: its type and a noise generator over a fixed biome (the forms the pack uses). */
    private LevelStem stem(JsonObject json) {
        Holder<DimensionType> type = holder(Registries.f_256787_, json.get("type").getAsString());
        JsonObject generator = json.getAsJsonObject("generator");
        if (!generator.get("type").getAsString().equals("minecraft:noise"))
            throw new IllegalArgumentException("unsupported generator " + generator.get("type"));
        JsonObject biomes = generator.getAsJsonObject("biome_source");
        if (!biomes.get("type").getAsString().equals("minecraft:fixed"))
            throw new IllegalArgumentException("unsupported biome source " + biomes.get("type"));
        return new LevelStem(type, new NoiseBasedChunkGenerator(new FixedBiomeSource(holder(Registries.f_256952_, biomes.get("biome").getAsString())),
                holder(Registries.f_256932_, generator.get("settings").getAsString())));
    }

    /** Noise settings: the blocks, sea level and surface rule (through its rule type's codec); the noise router's final
     *  density is decoded through its type's codec too, though the host runs no noise (the ground is flat to sea level). */
    private static NoiseGeneratorSettings noiseSettings(JsonObject json) {
        dispatched(Registries.f_256746_, json.getAsJsonObject("noise_router").get("final_density"));
        return new NoiseGeneratorSettings(block(json.getAsJsonObject("default_block")), block(json.getAsJsonObject("default_fluid")),
                json.get("sea_level").getAsInt(), dispatched(Registries.f_256815_, json.get("surface_rule")));
    }

    /** A value of a dispatched type ({"type": id, ...}), decoded by the codec registered for that type. */
    private static <T> T dispatched(ResourceKey<? extends Registry<Codec<? extends T>>> types, JsonElement json) {
        String type = json.getAsJsonObject().get("type").getAsString();
        Codec<? extends T> codec = BuiltInRegistries.registry(types).m_7745_(new ResourceLocation(type));
        if (codec == null) throw new IllegalStateException("Unknown type " + type + " in " + types.m_135782_());
        return codec.parse(JsonOps.INSTANCE, json).result().orElseThrow(() -> new IllegalStateException("Cannot decode " + json));
    }

    /** A block state by its "Name" (default properties). */
    private static BlockState block(JsonObject json) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(json.get("Name").getAsString()));
        if (block == null) throw new IllegalStateException("Unknown block " + json.get("Name"));
        return block.m_49966_();
    }

    /** A configured feature: the registered feature of its type, configured by its "config". */
    private static ConfiguredFeature<?, ?> configuredFeature(JsonObject json) {
        String type = json.get("type").getAsString();
        Feature<?> feature = BuiltInRegistries.registry(ForgeRegistries.Keys.FEATURES).m_7745_(new ResourceLocation(type));
        if (feature == null) throw new IllegalStateException("Unknown feature " + type);
        return feature.m_65787_().parse(JsonOps.INSTANCE, json).result().orElseThrow(() -> new IllegalStateException("Cannot decode " + json));
    }

    /** A biome's climate; each placed feature its generation steps name must be in the pack. */
    private static Biome biome(JsonObject json, Set<String> placed) {
        for (JsonElement step : json.getAsJsonArray("features")) for (JsonElement feature : step.getAsJsonArray())
            if (!placed.contains(new ResourceLocation(feature.getAsString()).toString()))
                throw new IllegalStateException("Missing placed feature " + feature.getAsString());
        return new Biome(json.get("has_precipitation").getAsBoolean(), json.get("temperature").getAsFloat(), json.get("downfall").getAsFloat());
    }

    private static DimensionType dimensionType(JsonObject json) {
        OptionalLong fixed = json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty();
        return new DimensionType(fixed, json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean(),
                json.get("min_y").getAsInt(), json.get("height").getAsInt());
    }

    /** tags/<registry folder>/<tag path>.json: its values ("#ns:tag" includes a tag) join the registry's tag. */
    private static void tag(ResourceLocation file, JsonObject json) {
        String path = file.m_135815_();
        String[] parts = path.split("/");
        // worldgen registries keep their two-part path (worldgen/biome); the others are one folder
        String folder = parts[0].equals("worldgen") ? parts[0] + "/" + parts[1] : parts[0];
        MappedRegistry<?> registry = BuiltInRegistries.registry(ResourceKey.m_135788_(new ResourceLocation(TAG_FOLDERS.getOrDefault(folder, folder))));
        List<String> members = new ArrayList<>();
        for (JsonElement value : json.getAsJsonArray("values"))
            members.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
        registry.addToTag(new ResourceLocation(file.m_135827_(), path.substring(folder.length() + 1)), members);
    }

    private static <T> Holder<T> holder(ResourceKey<? extends Registry<T>> registry, String id) {
        return BuiltInRegistries.registry(registry).m_246971_(ResourceKey.m_135785_(registry, new ResourceLocation(id)));
    }

    private static <T> void register(ResourceKey<? extends Registry<T>> registry, ResourceLocation id, T value) {
        BuiltInRegistries.registry(registry).register(ResourceKey.m_135785_(registry, id), value);
    }

    private void read(String directory, java.util.function.BiConsumer<ResourceLocation, JsonObject> use) { read(resources, directory, use); }

    /** Every data/<ns>/<directory>/**.json, parsed, by its id under the directory. */
    static void read(ResourceManager resources, String directory, java.util.function.BiConsumer<ResourceLocation, JsonObject> use) {
        for (Map.Entry<ResourceLocation, Resource> file : resources.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(), path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().m_215508_()) {
                use.accept(id, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                throw new IllegalStateException("data file " + file.getKey() + ": " + e.getMessage(), e);
            }
        }
    }
}
