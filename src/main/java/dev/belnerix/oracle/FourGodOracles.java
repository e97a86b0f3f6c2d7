/*
 * Defines sixteen fragment pages, four ordinals for each patron, and derives each page's item id,
 * translation keys and OracleEntry from its id path. PAGES is the one table that every other part
 * reads: get looks pages up by id, page looks them up by patron and ordinal, and register walks
 * the table to create one OracleItem per page. items() stays empty until register has run, and it
 * then lists the items in PAGES order.
 */
package dev.belnerix.oracle;

import dev.belnerix.faith.FaithPatron;
import dev.belnerix.sacred.OracleItem;
import dev.belnerix.sacred.OracleType;
import dev.belnerix.sacred.SacredRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegisterEvent;

/** Oracle fragment pages for the four faith patrons and their registered items. */
public final class FourGodOracles {
    /**
     * The id path drives the item id and the translation keys. For hebe_last_breath the item is
     * "oracle_fragment_hebe_last_breath" and the keys are
     * "oracle.belnerix.hebe_last_breath.title" plus ".line1" to ".line5".
     */
    public record Page(ResourceLocation id, FaithPatron patron, int ordinal, int paragraphs) {
        public ResourceLocation itemId() {
            return SacredRegistry.id("oracle_fragment_" + id.m_135815_());
        }

        public String prefix() {
            return "oracle.belnerix." + id.m_135815_();
        }

        public OracleEntry entry() {
            // The paragraph count sets the line keys, so 6 paragraphs give .line1 through .line6;
            // every page passes 150 and an empty Optional.
            return new OracleEntry(id, OracleType.FRAGMENT, prefix() + ".title",
                    IntStream.rangeClosed(1, paragraphs)
                            .mapToObj(i -> prefix() + ".line" + i).toList(), 150, Optional.empty());
        }
    }

    /**
     * Each patron has ordinals 1 to 4 here, and FourGodOracleProgress grants ordinals 1, 2 and 3
     * by patron and number.
     */
    public static final List<Page> PAGES = List.of(
            page("hebe_enduring_garden", FaithPatron.HEBE, 1, 5),
            page("hebe_last_breath", FaithPatron.HEBE, 2, 5),
            page("hebe_unfilled_cup", FaithPatron.HEBE, 3, 6),
            page("hebe_dawn_arrives", FaithPatron.HEBE, 4, 6),
            page("achilles_spear_question", FaithPatron.ACHILLES, 1, 4),
            page("achilles_foes_to_dust", FaithPatron.ACHILLES, 2, 4),
            page("achilles_unfinished_edge", FaithPatron.ACHILLES, 3, 4),
            page("achilles_awaiting_dawn", FaithPatron.ACHILLES, 4, 4),
            page("artemis_moonlit_forest", FaithPatron.ARTEMIS, 1, 4),
            page("artemis_small_against_giant", FaithPatron.ARTEMIS, 2, 4),
            page("artemis_unawakened_string", FaithPatron.ARTEMIS, 3, 4),
            page("artemis_stars_guard_dreams", FaithPatron.ARTEMIS, 4, 4),
            page("ares_silent_crimson_edge", FaithPatron.ARES, 1, 4),
            page("ares_blood_spent_edge_endures", FaithPatron.ARES, 2, 4),
            page("ares_unquenched_war_soul", FaithPatron.ARES, 3, 4),
            page("ares_wakeful_long_night", FaithPatron.ARES, 4, 4));

    /**
     * Filled by register and keyed by page id, and the linked map keeps registration order.
     */
    private static final Map<ResourceLocation, OracleItem> ITEMS = new LinkedHashMap<>();

    private static Page page(String id, FaithPatron patron, int ordinal, int paragraphs) {
        return new Page(SacredRegistry.id(id), patron, ordinal, paragraphs);
    }

    public static Page get(ResourceLocation id) {
        // A linear search that returns null for an unknown id, whereas page throws for an unknown
        // pair.
        return PAGES.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    public static Page page(FaithPatron patron, int ordinal) {
        // Throws NoSuchElementException for a pair that is not in the table, such as ordinal 0 or
        // 5.
        return PAGES.stream().filter(p -> p.patron == patron && p.ordinal == ordinal)
                .findFirst().orElseThrow();
    }

    public static void register(RegisterEvent.RegisterHelper<Item> helper) {
        for (var page : PAGES) {
            var item = new OracleItem(OracleType.FRAGMENT);
            // The item is recorded alongside its registration, so items() lists exactly the
            // objects that were handed to the helper.
            ITEMS.put(page.id(), item);
            helper.register(page.itemId(), item);
        }
    }

    public static Collection<OracleItem> items() {
        // A read-only view rather than a copy, so items added by register later show through it.
        return Collections.unmodifiableCollection(ITEMS.values());
    }

    private FourGodOracles() {}
}
