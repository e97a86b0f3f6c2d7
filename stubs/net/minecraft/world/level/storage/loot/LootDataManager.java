// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootDataManager: the server's loot tables, each read from data/<ns>/loot_tables/ the first time it is asked for (one the pack lacks, such as a vanilla table, starts empty), Forge's LootTableLoadEvent fired as it loads.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class LootDataManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    public LootDataManager(ResourceManager resources) { this.resources = resources; }

    /** getLootTable */
    public LootTable m_278676_(ResourceLocation id) { return tables.computeIfAbsent(id, this::load); }

    private LootTable load(ResourceLocation id) {
        LootTable table = new LootTable();
        // Minecraft reads every table when data packs load and gives an empty table for an unknown
        // id. This stub reads each table on first request, caches a new empty table when the file
        // is missing, and posts the load event for that table too.
        resources.m_213713_(new ResourceLocation(id.m_135827_(), "loot_tables/" + id.m_135815_() + ".json")).ifPresent(file -> read(id, file, table));
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(id, table));
        return table;
    }

    /** The forms the pack uses: pools of item entries, rolled a number (or uniform min..max) of times, with random-chance conditions. */
    private static void read(ResourceLocation id, Resource file, LootTable table) {
        try (Reader reader = file.m_215508_()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                LootPool.Builder builder = LootPool.m_79043_().m_165133_(number(pool.get("rolls")));
                if (pool.has("conditions")) for (JsonElement c : pool.getAsJsonArray("conditions")) {
                    JsonObject condition = c.getAsJsonObject();
                    // Minecraft accepts many condition types, but this stub throws on any
                    // condition other than random_chance.
                    if (!condition.get("condition").getAsString().equals("minecraft:random_chance"))
                        throw new IllegalArgumentException("unsupported condition " + condition.get("condition"));
                    builder.m_79080_(LootItemRandomChanceCondition.m_81927_(condition.get("chance").getAsFloat()));
                }
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    // Entry types other than minecraft:item are valid in Minecraft but throw here.
                    if (!entry.get("type").getAsString().equals("minecraft:item")) throw new IllegalArgumentException("unsupported entry " + entry.get("type"));
                    ResourceLocation name = new ResourceLocation(entry.get("name").getAsString());
                    Item item = ForgeRegistries.ITEMS.getValue(name);
                    if (!ForgeRegistries.ITEMS.containsKey(name)) throw new IllegalArgumentException("unknown item " + name);
                    builder.m_79076_(LootItem.m_79579_(item));
                }
                table.addPool(builder.m_79082_());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            throw new IllegalStateException("loot table " + id + ": " + e.getMessage(), e);
        }
    }

    private static NumberProvider number(JsonElement json) {
        if (json.isJsonPrimitive()) return ConstantValue.m_165692_(json.getAsFloat());
        JsonObject range = json.getAsJsonObject();
        if (range.has("type") && !range.get("type").getAsString().equals("minecraft:uniform")) throw new IllegalArgumentException("unsupported number " + range.get("type"));
        int min = range.get("min").getAsInt(), max = range.get("max").getAsInt();
        return random -> min + random.m_188503_(max - min + 1);
    }
}
