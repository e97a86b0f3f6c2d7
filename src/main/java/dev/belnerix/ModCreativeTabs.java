package dev.belnerix;

import dev.belnerix.faith.FaithPatron;
import dev.belnerix.oracle.FourGodOracles;
import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.sacred.OracleItem;
import dev.belnerix.sacred.SacredRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModCreativeTabs {
    /**
     * The path of ARTIFACTS is "items", not "artifacts", to match the tab's translation key
     * "itemGroup.belnerix.items".
     */
    public static final ResourceKey<CreativeModeTab> ARTIFACTS   = key("items");
    public static final ResourceKey<CreativeModeTab> BLOCKS      = key("blocks");
    public static final ResourceKey<CreativeModeTab> ORACLES     = key("oracles");

    private static ResourceKey<CreativeModeTab> key(String path) {
        return ResourceKey.m_135785_(Registries.f_279569_, SacredRegistry.id(path));
    }

    /**
     * This order decides how oracle pages are grouped in the oracles tab. Pages whose patron is
     * missing here get no position and sort after every listed name.
     */
    private static final List<FaithPatron> PATRONS =
            List.of(FaithPatron.ACHILLES, FaithPatron.ARTEMIS, FaithPatron.ARES, FaithPatron.HEBE);
    /**
     * A name's position in the list is its place in the artifacts tab. Registered items not listed
     * here come after all listed ones. Listed names with no registered item are ignored, because
     * ordering starts from registry keys.
     */
    private static final List<String> ITEM_ORDER = List.of(
            "achilles_spear_false", "achilles_spear",
            "artemis_bow_false", "artemis_bow",
            "ares_gauntlet_fake", "ares_gauntlet",
            "hebe_chalice_fake", "hebe_chalice",
            "imagination_killer_ex", "omphalos", "seeker_crown",
            "golden_fleece", "medeas_potion", "pegasus_bridle", "athena_trial_saddle",
            "hermes_winged_boots", "impervious_hermes_winged_boots",
            "cornucopia", "thyrsus_imitation", "thyrsus", "dionysus_shattered_mirror",
            "divine_wine", "apollo_solar_laurel", "orpheus_lyre", "blade_rejection_seal",
            "moon_chasing_eye", "mountain_bearer_bone", "ring_of_shared_fate",
            "lernaean_marrow", "heracles_poison_arrow",
            "unstoppable_heracles_poison_arrow", "talos_brazen_core", "divine_forge_fuel",
            "unbreakable_bone", "moon_hunt_string", "bronze_giant_shackle",
            "immortal_head_crystal", "flowing_hydra_venom_bucket", "stymphalian_feather",
            "talos_furnace_vein_ring",
            "proof_of_valor", "proof_of_serenity", "proof_of_war", "proof_of_vitality",
            "castalian_spring_blueprint",
            "achilles_temple_blueprint", "artemis_temple_blueprint", "ares_temple_blueprint",
            "hebe_temple_blueprint",
            "kyknos_afterimage_spawn_egg", "orion_spawn_egg", "alo_afterimage_spawn_egg",
            "ade_afterimage_spawn_egg", "hydra_afterimage_spawn_egg", "talos_spawn_egg",
            "stymphalian_bird_spawn_egg", "colchian_dragon_spawn_egg");
    private static final List<String> BLOCK_ORDER = List.of(
            "achilles_statue", "artemis_statue", "ares_statue", "hebe_statue",
            "offering_pedestal", "oracle_offering_pedestal", "hephaestus_forge",
            "orpheus_lyre_altar",
            "olympus_white_marble", "olympus_light_carved_marble", "olympus_carved_marble",
            "olympus_white_tile", "olympus_light_pattern_tile", "olympus_sacred_tile",
            "olympus_column_base", "olympus_column_shaft_bottom", "olympus_column_shaft",
            "olympus_column_shaft_top", "olympus_column_capital",
            "underworld_ash_marble", "underworld_ash_marble_slab",
            "underworld_ash_marble_stairs", "underworld_ash_marble_wall",
            "underworld_funerary_bricks", "underworld_funerary_bricks_slab",
            "underworld_funerary_bricks_stairs", "underworld_funerary_bricks_wall",
            "underworld_bronze_inlay", "underworld_column_shaft",
            "underworld_mourning_lamp");

    /** Every item belongs to exactly one of the three tabs. */
    public static ResourceKey<CreativeModeTab> category(Item item) {
        // OracleItem is tested before BlockItem, so an oracle that is also a block item goes to
        // ORACLES. Swapping the checks would move it to BLOCKS.
        return item instanceof OracleItem ? ORACLES
                : item instanceof BlockItem ? BLOCKS : ARTIFACTS;
    }

    /**
     * Returns this mod's registered item ids that category() places in the given tab, in display
     * order. It reads the item registry, so it is only useful after items are registered. A key
     * other than the three tabs matches no item and gives an empty list.
     */
    public static List<ResourceLocation> ordered(ResourceKey<CreativeModeTab> tab) {
        ArrayList<String> order = new ArrayList<>();
        if (tab.equals(ARTIFACTS)) {
            order.addAll(ITEM_ORDER);
        } else if (tab.equals(BLOCKS)) {
            order.addAll(BLOCK_ORDER);
        } else {
            // The fixed fragments come first, then each patron's pages, then the remaining
            // fragments, and the two oracles come last.
            order.addAll(List.of(
                    "oracle_fragment", "oracle_fragment_stone_oath",
                    "oracle_fragment_mortal_shadow", "oracle_fragment_unquenched_flame"));
            // Within one patron, pages sort by ordinal. If a page path repeats an earlier name,
            // indexOf uses the first occurrence.
            for (FaithPatron patron : PATRONS) {
                FourGodOracles.PAGES.stream()
                        .filter(page -> page.patron() == patron)
                        .sorted(Comparator.comparingInt(FourGodOracles.Page::ordinal))
                        .forEach(page -> order.add(page.itemId().m_135815_()));
            }
            order.addAll(List.of(
                    "oracle_fragment_horn_of_abundance", "oracle_fragment_unfinished_voyage",
                    "oracle_fragment_shattered_self", "oracle_fragment_unbound_wings"));
            order.add("oracle");
            order.add("nameless_oracle");
        }
        return ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> id.m_135827_().equals("belnerix"))
                .filter(id -> category(ForgeRegistries.ITEMS.getValue(id)).equals(tab))
                .sorted(Comparator.<ResourceLocation>comparingInt(id -> {
                            // Unlisted ids share a key equal to the list size, placing them after
                            // the last listed name. For example, with 4 names listed, an unlisted
                            // id gets 4 and sorts after index 3. Ties are then broken by the full
                            // id string.
                            int index = order.indexOf(id.m_135815_());
                            return index < 0 ? order.size() : index;
                        })
                        .thenComparing(ResourceLocation::toString))
                .toList();
    }

    /**
     * Builds the stack shown in a tab. The oracle fragment starts from OracleEntries.initial()
     * rather than a bare stack.
     */
    public static ItemStack stack(ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // This is an identity comparison, so it only matches if SacredRegistry.ORACLE_FRAGMENT is
        // the same Item instance that is registered.
        return item == SacredRegistry.ORACLE_FRAGMENT
                ? OracleEntries.initial() : new ItemStack(item);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The consumer runs only when the creative tab registry is being filled.
        event.register(
                Registries.f_279569_,
                helper -> {
                    helper.register(ARTIFACTS.m_135782_(), CreativeModeTab.builder()
                            .m_257941_(Component.m_237115_("itemGroup.belnerix.items"))
                            .m_257737_(() -> new ItemStack(ModItems.IMAGINATION_KILLER_EX.get()))
                            .withTabsBefore(CreativeModeTabs.f_256797_)
                            .m_257501_((params, output) -> ordered(ARTIFACTS).forEach(
                                    id -> output.m_246342_(stack(id))))
                            .m_257652_());
                    helper.register(BLOCKS.m_135782_(), CreativeModeTab.builder()
                            .m_257941_(Component.m_237115_("itemGroup.belnerix.blocks"))
                            .m_257737_(() -> new ItemStack(ForgeRegistries.ITEMS.getValue(
                                    SacredRegistry.id("olympus_carved_marble"))))
                            .withTabsBefore(ARTIFACTS)
                            .m_257501_((params, output) -> ordered(BLOCKS).forEach(
                                    id -> output.m_246342_(stack(id))))
                            .m_257652_());
                    helper.register(ORACLES.m_135782_(), CreativeModeTab.builder()
                            .m_257941_(Component.m_237115_("itemGroup.belnerix.oracles"))
                            .m_257737_(() -> new ItemStack(SacredRegistry.ORACLE))
                            .withTabsBefore(BLOCKS)
                            .m_257501_((params, output) -> ordered(ORACLES).forEach(
                                    id -> output.m_246342_(stack(id))))
                            .m_257652_());
                });
    }

    private ModCreativeTabs() {
    }
}
