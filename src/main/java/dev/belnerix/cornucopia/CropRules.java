/*
 * Loads crop rules from JSON data under the cornucopia_crops directory on every resource reload
 * and serves them by block id. reload registers a fresh listener for each reload, and the reload's
 * call to m_5787_ forwards to apply. apply validates every entry into a scratch map and only then
 * swaps it into the shared static map that get reads.
 */
package dev.belnerix.cornucopia;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CropRules extends SimpleJsonResourceReloadListener {
    public record Rule(String block, String age, int mature, boolean nativeBonemeal) {}
    /**
     * The map is replaced whole and never mutated, so a reader on another thread sees either the
     * old or the new immutable map. It stays empty until the first successful reload.
     */
    private static volatile Map<ResourceLocation, Rule> rules = Map.of();
    public CropRules() { super(new Gson(), "cornucopia_crops"); }
    /**
     * The key is the rule's block id, not the data file id, and the result is null for a block
     * with no rule.
     */
    public static Rule get(ResourceLocation id) { return rules.get(id); }
    protected void apply(Map<ResourceLocation, JsonElement> input, ResourceManager manager, ProfilerFiller profiler) {
        HashMap<ResourceLocation, Rule> next = new HashMap<>();
        for (var entry : input.entrySet()) {
            // An exception anywhere in this loop aborts apply before the swap below, so the
            // previous rules stay in force.
            JsonObject json = entry.getValue().getAsJsonObject(); String adapter = json.get("adapter").getAsString();
            // Only single-block age contracts can be declared in data.
            if (!Set.of("age", "native_bonemeal").contains(adapter)) throw new IllegalArgumentException("Unknown cornucopia crop adapter: " + adapter);
            ResourceLocation block = new ResourceLocation(json.get("block").getAsString()); String age = json.get("age_property").getAsString(); int mature = json.get("mature_age").getAsInt();
            // mature_age must lie in 1..1024, so 0 or 1025 is rejected while 7 passes. A second
            // file naming a block already seen is rejected instead of overriding it.
            if (age.isBlank() || mature < 1 || mature > 1024 || next.containsKey(block)) throw new IllegalArgumentException("Invalid cornucopia rule: " + entry.getKey());
            // nativeBonemeal is true only for the native_bonemeal adapter; both adapters read the
            // same fields.
            next.put(block, new Rule(block.toString(), age, mature, adapter.equals("native_bonemeal")));
        }
        rules = Map.copyOf(next);
    }
    @SubscribeEvent public static void reload(AddReloadListenerEvent event) { event.addListener(new CropRules()); }
    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> input, ResourceManager manager, ProfilerFiller profiler) { apply(input, manager, profiler); }
}
