// Stand-in data: the members of the vanilla tags the mod asks about (vanilla ships these as data/minecraft/tags JSON).
package net.minecraft.tags;

import java.util.List;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps a fixed copy of some vanilla tag contents in code, keyed first by registry path and then
 * by tag name. Vanilla instead reads tag contents from data pack JSON when resources load. fill
 * copies the matching lists into a registry, and only registries in the minecraft namespace get
 * any.
 */
public final class VanillaTags {
    private static final Map<String, Map<String, List<String>>> TAGS = Map.of(
        "block", m(
            "logs", List.of("#logs_that_burn", "crimson_stem", "stripped_crimson_stem", "crimson_hyphae", "stripped_crimson_hyphae", "warped_stem", "stripped_warped_stem", "warped_hyphae", "stripped_warped_hyphae"),
            "logs_that_burn", List.of("oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log",
                    "oak_wood", "spruce_wood", "birch_wood", "jungle_wood", "acacia_wood", "dark_oak_wood", "mangrove_wood", "cherry_wood",
                    "stripped_oak_log", "stripped_spruce_log", "stripped_birch_log", "stripped_jungle_log", "stripped_acacia_log", "stripped_dark_oak_log", "stripped_mangrove_log", "stripped_cherry_log"),
            "leaves", List.of("oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves"),
            "flowers", List.of("#small_flowers", "#tall_flowers", "flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals"),
            "small_flowers", List.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower"),
            "tall_flowers", List.of("sunflower", "lilac", "peony", "rose_bush", "pitcher_plant"),
            "sand", List.of("sand", "red_sand", "suspicious_sand"),
            "crops", List.of("beetroots", "carrots", "potatoes", "wheat", "melon_stem", "pumpkin_stem", "torchflower_crop", "pitcher_crop"),
            "fire", List.of("fire", "soul_fire"),
            "beacon_base_blocks", List.of("netherite_block", "emerald_block", "diamond_block", "gold_block", "iron_block"),
            "dirt", List.of("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots")),
        "item", m(
            "swords", List.of("diamond_sword", "stone_sword", "golden_sword", "netherite_sword", "wooden_sword", "iron_sword")),
        "fluid", m(
            "water", List.of("water", "flowing_water"),
            "lava", List.of("lava", "flowing_lava")),
        "damage_type", m(
            "is_fire", List.of("in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball"),
            "is_projectile", List.of("arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown"),
            "is_fall", List.of("fall", "stalagmite"),
            "is_explosion", List.of("fireworks", "explosion", "player_explosion", "bad_respawn_point"),
            "bypasses_armor", List.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath", "starve",
                    "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border"),
            "bypasses_invulnerability", List.of("out_of_world", "generic_kill"),
            "bypasses_shield", List.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath", "starve",
                    "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border", "falling_anvil", "falling_stalactite"),
            "bypasses_resistance", List.of("out_of_world", "generic_kill"),
            "bypasses_effects", List.of("starve"),
            "bypasses_enchantments", List.of("sonic_boom"),
            "bypasses_cooldown", List.<String>of()),
        "worldgen/biome", m(
            "is_ocean", List.of("deep_frozen_ocean", "deep_cold_ocean", "deep_ocean", "deep_lukewarm_ocean", "frozen_ocean", "ocean", "cold_ocean", "lukewarm_ocean", "warm_ocean"),
            "is_forest", List.of("forest", "flower_forest", "birch_forest", "old_growth_birch_forest", "dark_forest", "grove")));

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> m(Object... kv) {
        Map<String, List<String>> out = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], (List<String>) kv[i + 1]);
        return out;
    }

    /** Seeds a fresh registry store with the vanilla members of its tags. */
    public static void fill(MappedRegistry<?> registry) {
        ResourceLocation key = registry.m_123023_().m_135782_();
        if (!key.m_135827_().equals("minecraft")) return;
        // Lookup uses the registry path, such as worldgen/biome. A registry with no entry in this
        // map is left with no tag members.
        Map<String, List<String>> tags = TAGS.get(key.m_135815_());
        if (tags != null) tags.forEach((tag, members) -> registry.addToTag(new ResourceLocation(tag), members));
    }
}
