/*
 * Builds a fixed table of artifact abilities in a static block, each tied to item paths and a
 * stage predicate, then answers whether a player may use an ability. forItem lists the sealable
 * abilities that match a stack. The three allowed overloads all end in CoeusEffects.sealed: one
 * checks a single stack, one scans the inventory for stacks of a given item, and one scans every
 * stack, but only while Coeus bosses are present. An unknown or non-sealable id is always allowed.
 */
package dev.belnerix.artifact.ability;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.coeus.CoeusEffects;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.hydra.HydraMarrowItem;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Central registry of artifact abilities and the checks for whether they are sealed. */
public final class ArtifactAbilityRegistry {
    /** Ability categories; only ACTIVE, PASSIVE and BUFF abilities can be sealed. */
    public enum Kind { ACTIVE, PASSIVE, BUFF, RESOURCE, CORE_SETTLEMENT }
    /**
     * items holds item paths only. A stack matches when its item key has namespace
     * "belnerix", the m_135815_ part is in items, and stage accepts the stack.
     */
    public record Ability(String id, Kind kind, Set<String> items, Predicate<ItemStack> stage) {
        /**
         * The stage test runs last, so predicates such as CoreData.level or
         * HydraMarrowItem.corrupt are only called on stacks whose item path is already listed.
         */
        public boolean matches(ItemStack stack) { ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_()); return key != null && key.m_135827_().equals("belnerix") && items.contains(key.m_135815_()) && stage.test(stack); }
        public boolean sealable() { return kind == Kind.ACTIVE || kind == Kind.PASSIVE || kind == Kind.BUFF; }
    }
    /**
     * LinkedHashMap keeps registration order, so all() and forItem return abilities in the order
     * they are added below.
     */
    private static final Map<String, Ability> ABILITIES = new LinkedHashMap<>();

    static {
        add("laurel.experience", Kind.BUFF, "apollo_solar_laurel");
        add("spear.chain", Kind.PASSIVE, "achilles_spear");
        add("spear.critical", Kind.PASSIVE, "achilles_spear_false", "achilles_spear");
        add("bow.critical", Kind.PASSIVE, "artemis_bow_false", "artemis_bow");
        add("bow.guardian", Kind.PASSIVE, "artemis_bow");
        // An artemis_bow_false stack at forge level 0 fails this stage; at level 1 it matches. The
        // real artemis_bow is not listed, so it never matches.
        add("bow.forged_shot", Kind.PASSIVE, s -> DivineForgeProgress.level(s) > 0, "artemis_bow_false");
        add("ares.block", Kind.ACTIVE, "ares_gauntlet_fake", "ares_gauntlet");
        add("ares.armor", Kind.BUFF, "ares_gauntlet_fake", "ares_gauntlet");
        add("ares.fury", Kind.BUFF, "ares_gauntlet");
        add("hebe.drink", Kind.ACTIVE, "hebe_chalice_fake");
        add("hebe.revival", Kind.PASSIVE, "hebe_chalice_fake", "hebe_chalice");
        // A real chalice always passes this stage; a fake one passes only once its forge level is
        // above 0.
        add("hebe.food", Kind.BUFF, s -> s.m_150930_(ModItems.HEBE_CHALICE.get()) || DivineForgeProgress.level(s) > 0, "hebe_chalice_fake", "hebe_chalice");
        add("hebe.blessing", Kind.BUFF, "hebe_chalice");
        add("hebe.ascension", Kind.CORE_SETTLEMENT, "hebe_chalice_fake");
        add("fleece.shield", Kind.PASSIVE, "golden_fleece");
        add("fleece.regeneration", Kind.BUFF, "golden_fleece");
        add("fleece.healing", Kind.BUFF, "golden_fleece");
        add("fleece.reserve", Kind.RESOURCE, "golden_fleece");
        add("fleece.life_return", Kind.CORE_SETTLEMENT, "golden_fleece");
        add("mirror.manifest", Kind.ACTIVE, "dionysus_shattered_mirror");
        add("core.heat", Kind.PASSIVE, "talos_brazen_core");
        // For a core at level 3 neither pursuit nor fortification matches; level 4 gives pursuit
        // only; level 5 gives both.
        add("core.pursuit", Kind.PASSIVE, s -> CoreData.level(s) >= 4, "talos_brazen_core");
        add("core.fortification", Kind.BUFF, s -> CoreData.level(s) == 5, "talos_brazen_core");
        add("core.pressure", Kind.RESOURCE, "talos_brazen_core");
        add("lyre.requiem", Kind.ACTIVE, "orpheus_lyre");
        add("lyre.borrowed_time", Kind.PASSIVE, "orpheus_lyre");
        add("lyre.debt", Kind.CORE_SETTLEMENT, "orpheus_lyre");
        add("hermes.flight", Kind.ACTIVE, "hermes_winged_boots", "impervious_hermes_winged_boots");
        add("hermes.stealth", Kind.PASSIVE, "hermes_winged_boots", "impervious_hermes_winged_boots");
        add("hermes.return", Kind.PASSIVE, "hermes_winged_boots", "impervious_hermes_winged_boots");
        add("hermes.feather_armor", Kind.PASSIVE, "impervious_hermes_winged_boots");
        add("hermes.feather_fan", Kind.PASSIVE, "impervious_hermes_winged_boots");
        add("pegasus.summon", Kind.ACTIVE, "pegasus_bridle");
        add("cornucopia.harvest", Kind.ACTIVE, "cornucopia");
        add("thyrsus.stone", Kind.ACTIVE, "thyrsus_imitation", "thyrsus");
        add("thyrsus.frenzy", Kind.ACTIVE, "thyrsus");
        add("thyrsus.stasis", Kind.PASSIVE, "thyrsus");
        add("wine.sustenance", Kind.BUFF, "divine_wine");
        add("seal.confiscation", Kind.PASSIVE, "blade_rejection_seal");
        add("seal.resistance", Kind.BUFF, "blade_rejection_seal");
        add("eye.projectile", Kind.PASSIVE, "moon_chasing_eye");
        add("mountain.body", Kind.BUFF, "mountain_bearer_bone");
        add("mountain.wrath", Kind.BUFF, "mountain_bearer_bone");
        add("mountain.resistance", Kind.PASSIVE, "mountain_bearer_bone");
        add("fate.contract", Kind.PASSIVE, "ring_of_shared_fate");
        // These two stages are complementary, so every lernaean_marrow stack matches exactly one
        // of regeneration and infection.
        add("marrow.regeneration", Kind.PASSIVE, s -> !HydraMarrowItem.corrupt(s), "lernaean_marrow");
        add("marrow.infection", Kind.PASSIVE, HydraMarrowItem::corrupt, "lernaean_marrow");
        add("marrow.reserve", Kind.RESOURCE, "lernaean_marrow");
        add("heracles.poison", Kind.PASSIVE, "heracles_poison_arrow", "unstoppable_heracles_poison_arrow");
        add("heracles.pierce", Kind.PASSIVE, "unstoppable_heracles_poison_arrow");
        add("heracles.burst", Kind.PASSIVE, "unstoppable_heracles_poison_arrow");
        // Registers six passives, crown.proof through crown.union, all on seeker_crown.
        for (String p : List.of("proof","theft","memory","counter","resonance","union")) add("crown."+p, Kind.PASSIVE, "seeker_crown");
    }

    /**
     * The default stage accepts every stack.
     */
    private static void add(String id, Kind kind, String... items) { add(id, kind, s -> true, items); }
    private static void add(String id, Kind kind, Predicate<ItemStack> stage, String... items) {
        // putIfAbsent returns the earlier entry, so a repeated id keeps the first ability and
        // throws during static initialisation, which stops the class from loading.
        if (ABILITIES.putIfAbsent(id, new Ability(id, kind, Set.of(items), stage)) != null)
            throw new IllegalStateException("Duplicate artifact ability " + id);
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the table.
     */
    public static Collection<Ability> all() { return List.copyOf(ABILITIES.values()); }
    public static List<Ability> forItem(ItemStack stack) {
        // Only ACTIVE, PASSIVE and BUFF abilities are listed; RESOURCE and CORE_SETTLEMENT entries
        // are filtered out even when their item matches.
        return ABILITIES.values().stream().filter(a -> a.sealable() && a.matches(stack)).toList();
    }
    /** False only when the ability is sealed on this stack for a server player. */
    public static boolean allowed(Player p, ItemStack stack, String ability) { return !(p instanceof ServerPlayer sp) || !CoeusEffects.sealed(sp, stack, ability); }
    public static boolean allowed(Player p, Item item, String id) {
        Ability a = ABILITIES.get(id); if (a == null || !a.sealable()) return true; boolean matched = false;
        // The scan returns true at the first matching stack that is not sealed. For example, with
        // two spears where the first is sealed and the second is not, the result is true.
        for (int i=0;i<p.m_150109_().m_6643_();i++){ ItemStack s=p.m_150109_().m_8020_(i); if(s.m_150930_(item)&&a.matches(s)){matched=true;if(allowed(p,s,id))return true;}}
        // If no stack matched, the ability is allowed; it is blocked only when at least one stack
        // matched and every matching stack was sealed.
        return !matched;
    }
    /** While Coeus bosses are present, blocks the ability if every matching stack is sealed. */
    public static boolean allowed(Player p, String id) {
        // Non-server players, and server players with no Coeus bosses, pass without any inventory
        // scan.
        if (!(p instanceof ServerPlayer sp) || CoeusEffects.bosses(sp).isEmpty()) return true;
        Ability a=ABILITIES.get(id); if(a==null||!a.sealable()) return true; boolean matched=false;
        // Unlike the item overload, a stack of any item listed for the ability counts here.
        for(int i=0;i<p.m_150109_().m_6643_();i++){ItemStack s=p.m_150109_().m_8020_(i);if(a.matches(s)){matched=true;if(allowed(p,s,id))return true;}}
        return !matched;
    }
    private ArtifactAbilityRegistry() {}
}
