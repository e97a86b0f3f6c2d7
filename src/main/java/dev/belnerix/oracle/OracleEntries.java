/*
 * Holds the catalog of oracle entries keyed by id, and a second map from item registry id to entry
 * id. Both maps are filled once at class load: the map literals first, then the static block, then
 * every FourGodOracles page. get(ItemStack) resolves a stack to its entry through the gateway
 * page, the item map or the tagged generic fragment, and stack(id) goes the other way. all()
 * builds its fixed order separately from the maps, so a new entry must be added in both places.
 */
package dev.belnerix.oracle;

import dev.belnerix.sacred.OracleType;
import dev.belnerix.sacred.SacredRegistry;
import dev.belnerix.sanctuary.gateway.GatewayService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Registry of the current Oracle entries and the items that carry them. */
public final class OracleEntries {
    public static final ResourceLocation GODS_EYE = SacredRegistry.id("gods_eye");
    public static final ResourceLocation STONE_OATH = SacredRegistry.id("stone_oath");
    public static final ResourceLocation MORTAL_SHADOW = SacredRegistry.id("mortal_shadow");
    public static final ResourceLocation UNQUENCHED_FLAME = SacredRegistry.id("unquenched_flame");
    public static final ResourceLocation HORN_OF_ABUNDANCE = SacredRegistry.id("horn_of_abundance");
    public static final ResourceLocation UNFINISHED_VOYAGE = SacredRegistry.id("unfinished_voyage");
    public static final ResourceLocation SHATTERED_SELF = SacredRegistry.id("shattered_self");
    public static final ResourceLocation UNBOUND_WINGS = SacredRegistry.id("unbound_wings");
    /** The {@value} key preserves legacy existing fragment identification. */
    public static final String ID_TAG = "oracle_id";

    /**
     * Map.of is copied into a LinkedHashMap so the static block can add to it; the order of these
     * first three pairs is not fixed by Map.of, while later additions keep insertion order, and
     * stack(id) returns the first item whose value matches.
     */
    private static final Map<ResourceLocation, ResourceLocation> ITEMS = new LinkedHashMap<>(Map.of(
            SacredRegistry.id("oracle_fragment_stone_oath"), STONE_OATH,
            SacredRegistry.id("oracle_fragment_mortal_shadow"), MORTAL_SHADOW,
            SacredRegistry.id("oracle_fragment_unquenched_flame"), UNQUENCHED_FLAME));

    /**
     * GODS_EYE has no item mapping; it is carried by the generic fragment item, read through
     * ID_TAG, and its entry alone holds the OPEN_FAITH completion action.
     */
    private static final Map<ResourceLocation, OracleEntry> ENTRIES = new LinkedHashMap<>(Map.of(
            GODS_EYE, new OracleEntry(GODS_EYE, OracleType.FRAGMENT, "oracle.belnerix.gods_eye.title",
                    IntStream.rangeClosed(1, 8).mapToObj(i -> "oracle.belnerix.gods_eye.line" + i).toList(), 150,
                    Optional.of(OracleEntry.CompletionAction.OPEN_FAITH)),
            STONE_OATH, fragment(STONE_OATH),
            MORTAL_SHADOW, fragment(MORTAL_SHADOW),
            UNQUENCHED_FLAME, fragment(UNQUENCHED_FLAME)));

    static {
        // The gateway page has no item mapping either; get(ItemStack) and stack(id) reach it
        // through GatewayService.
        ENTRIES.put(GatewayService.PAGE, new OracleEntry(GatewayService.PAGE, OracleType.ORACLE,
                "oracle.belnerix.mountain_afterglow.title",
                IntStream.rangeClosed(1, 10).mapToObj(i -> "oracle.belnerix.mountain_afterglow.line" + i).toList(), 420,
                Optional.empty()));
        ITEMS.put(SacredRegistry.id("oracle_fragment_shattered_self"), SHATTERED_SELF);
        ENTRIES.put(SHATTERED_SELF, new OracleEntry(SHATTERED_SELF, OracleType.FRAGMENT,
                "oracle.belnerix.shattered_self.title",
                IntStream.rangeClosed(1, 11).mapToObj(i -> "oracle.belnerix.shattered_self.line" + i).toList(), 420,
                Optional.empty()));
        ITEMS.put(SacredRegistry.id("oracle_fragment_horn_of_abundance"), HORN_OF_ABUNDANCE);
        ENTRIES.put(HORN_OF_ABUNDANCE, new OracleEntry(HORN_OF_ABUNDANCE, OracleType.FRAGMENT,
                "oracle.belnerix.horn_of_abundance.title",
                IntStream.rangeClosed(1, 8).mapToObj(i -> "oracle.belnerix.horn_of_abundance.line" + i).toList(), 420,
                Optional.empty()));
        ITEMS.put(SacredRegistry.id("oracle_fragment_unfinished_voyage"), UNFINISHED_VOYAGE);
        ENTRIES.put(UNFINISHED_VOYAGE, new OracleEntry(UNFINISHED_VOYAGE, OracleType.FRAGMENT,
                "oracle.belnerix.unfinished_voyage.title",
                IntStream.rangeClosed(1, 5).mapToObj(i -> "oracle.belnerix.unfinished_voyage.line" + i).toList(), 420,
                Optional.empty()));
        ITEMS.put(SacredRegistry.id("oracle_fragment_unbound_wings"), UNBOUND_WINGS);
        ENTRIES.put(UNBOUND_WINGS, new OracleEntry(UNBOUND_WINGS, OracleType.FRAGMENT,
                "oracle.belnerix.unbound_wings.title",
                IntStream.rangeClosed(1, 4).mapToObj(i -> "oracle.belnerix.unbound_wings.line" + i).toList(), 420,
                Optional.empty()));
        // Pages are added last, so a page whose id or item id equals an earlier key replaces that
        // mapping.
        for (FourGodOracles.Page page : FourGodOracles.PAGES) {
            ITEMS.put(page.itemId(), page.id());
            ENTRIES.put(page.id(), page.entry());
        }
    }

    /** Stable order of all entry ids, returned as an immutable copy. */
    public static List<ResourceLocation> all() {
        // HORN_OF_ABUNDANCE and UNFINISHED_VOYAGE come before the gateway page here even though
        // they are registered after it, and UNBOUND_WINGS follows SHATTERED_SELF.
        ArrayList<ResourceLocation> ids = new ArrayList<>(List.of(GODS_EYE, STONE_OATH, MORTAL_SHADOW,
                UNQUENCHED_FLAME, HORN_OF_ABUNDANCE, UNFINISHED_VOYAGE));
        ids.add(GatewayService.PAGE);
        ids.add(SHATTERED_SELF);
        ids.add(UNBOUND_WINGS);
        for (FourGodOracles.Page page : FourGodOracles.PAGES) ids.add(page.id());
        return List.copyOf(ids);
    }

    private static OracleEntry fragment(ResourceLocation id) {
        // Each fragment built here gets a title key and six line keys under one shared prefix,
        // with the value 150.
        String prefix = "oracle.belnerix." + id.m_135815_();
        return new OracleEntry(id, OracleType.FRAGMENT, prefix + ".title",
                IntStream.rangeClosed(1, 6).mapToObj(i -> prefix + ".line" + i).toList(), 150, Optional.empty());
    }

    public static OracleEntry get(ResourceLocation id) { return ENTRIES.get(id); }

    public static OracleEntry get(ItemStack stack) {
        // Stacks that OracleType does not recognise resolve to null before any map lookup.
        if (OracleType.of(stack) == null) return null;
        // The gateway test runs before the item map.
        if (GatewayService.isPage(stack)) return get(GatewayService.PAGE);
        ResourceLocation story = ITEMS.get(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        if (story != null) return get(story);
        // Only the generic fragment item reaches the tag check; any other unmapped oracle item
        // gives null.
        if (!stack.m_150930_(SacredRegistry.ORACLE_FRAGMENT)) return null;
        if (stack.m_41782_() && stack.m_41783_().m_128441_(ID_TAG)) {
            ResourceLocation legacy = ResourceLocation.m_135820_(stack.m_41783_().m_128461_(ID_TAG));
            // A tagged fragment resolves only when the tag names GODS_EYE, and any other value
            // gives null; an untagged fragment falls through to GODS_EYE below.
            return GODS_EYE.equals(legacy) ? get(GODS_EYE) : null;
        }
        return get(GODS_EYE);
    }

    public static ItemStack stack(ResourceLocation id) {
        // GODS_EYE and the gateway page have their own builders, since neither appears in the item
        // map.
        if (GODS_EYE.equals(id)) return initial();
        if (GatewayService.PAGE.equals(id)) return GatewayService.page();
        for (Map.Entry<ResourceLocation, ResourceLocation> pair : ITEMS.entrySet()) {
            // Linear scan over the item map, returning a new single stack of the first item mapped
            // to this id.
            if (pair.getValue().equals(id)) return new ItemStack(ForgeRegistries.ITEMS.getValue(pair.getKey()));
        }
        // Any id with no carrier item throws, including ids that have an entry but no item
        // mapping.
        throw new IllegalArgumentException("Unknown oracle " + id);
    }

    public static ItemStack initial() {
        ItemStack stack = new ItemStack(SacredRegistry.ORACLE_FRAGMENT);
        // Writing GODS_EYE under ID_TAG lets get(ItemStack) map this stack back through the
        // tagged-fragment branch.
        stack.m_41784_().m_128359_(ID_TAG, GODS_EYE.toString());
        return stack;
    }

    private OracleEntries() {
    }
}
