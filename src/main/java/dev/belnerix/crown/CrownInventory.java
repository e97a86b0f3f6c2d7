/*
 * Gathers the inventory facts the crown logic relies on: whether the seeker crown is in the head
 * slot, whether a named crown ability is permitted, which stacks a player carries, and how many
 * distinct artifact families are acquired or carried. Family counting goes through
 * CrownRules.family, so an imitation and its source count once. Crown weapons are coded 1 for the
 * spear, 2 for the bow, 3 for the gauntlet and 0 for anything else. provider, guardianBow and
 * defenseGauntlet pick stacks by these codes and return the empty stack when nothing qualifies.
 */
package dev.belnerix.crown;

import dev.belnerix.ModItems;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.coeus.CoeusHistoryData;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class CrownInventory {
    /**
     * Only items in this tag count toward carried resonance in kind().
     */
    public static final TagKey<Item> RESONANCE = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("belnerix", "crown_resonance"));

    public static boolean worn(LivingEntity p) {
        // The head-slot stack must be the seeker crown, and both preceding checks on p must also
        // pass, or the result is false whatever the helmet.
        return p.m_6084_() && !p.m_5833_()
                && p.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.SEEKER_CROWN.get());
    }

    public static boolean enabled(LivingEntity p, String ability) {
        // Non-player wearers get every ability. A player also needs ArtifactAbilityRegistry to
        // allow "crown." plus the ability for the worn head stack, so "union" is checked as
        // "crown.union".
        return worn(p) && (!(p instanceof Player player)
                || ArtifactAbilityRegistry.allowed(player, p.m_6844_(EquipmentSlot.HEAD), "crown." + ability));
    }

    public static List<ItemStack> carried(Player p) {
        // The two inventory lists are appended in order into a new list; 37 is only a starting
        // capacity. The stacks are the same objects, so changing one changes the inventory.
        ArrayList<ItemStack> list = new ArrayList<>(37);
        list.addAll(p.m_150109_().f_35974_);
        list.addAll(p.m_150109_().f_35976_);
        return list;
    }

    public static int acquired(CoeusHistoryData.History h) {
        HashSet<String> kinds = new HashSet<>();
        // Counts distinct families, so acquiring both "belnerix:artemis_bow" and
        // "belnerix:artemis_bow_false" adds 1, not 2.
        for (String id : h.acquired) kinds.add(CrownRules.family(id));
        return kinds.size();
    }

    public static String kind(ItemStack s) {
        // An empty string means "no kind": it is returned for an empty stack, an unregistered item
        // or an item outside RESONANCE, and resonance() skips it.
        if (s.m_41619_()) return "";
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        if (id == null) return "";
        String name = id.toString();
        return s.m_204117_(RESONANCE) ? CrownRules.family(name) : "";
    }

    public static int resonance(Player p) {
        HashSet<String> kinds = new HashSet<>();
        // Two carried bows of the same family count once, so the result is the number of distinct
        // tagged families.
        for (ItemStack s : carried(p)) {
            String k = kind(s);
            if (!k.isEmpty()) kinds.add(k);
        }
        return kinds.size();
    }

    public static int weapon(ItemStack s) {
        return s.m_150930_(ModItems.ACHILLES_SPEAR.get()) ? 1 :
                s.m_150930_(ModItems.ARTEMIS_BOW.get()) ? 2 :
                        s.m_150930_(ModItems.ARES_GAUNTLET.get()) ? 3 : 0;
    }

    // Highest-forged carried weapon of the given kind, lent while a different crown weapon is held.
    public static ItemStack provider(Player p, int kind) {
        // Nothing is lent when union is disabled, when the stack from m_21205_ is not a crown
        // weapon, or when it is already of the asked kind, so a weapon never borrows its own kind.
        if (!enabled(p, "union") || weapon(p.m_21205_()) == 0 || weapon(p.m_21205_()) == kind)
            return ItemStack.f_41583_;
        ItemStack best = ItemStack.f_41583_;
        for (ItemStack s : carried(p)) {
            if (weapon(s) != kind) continue;
            // The first match replaces the empty start, and a later stack wins only on a strictly
            // higher forge level, so equal levels keep the earlier stack.
            if (best.m_41619_() ||
                    TitanForgeLevel.level(s) > TitanForgeLevel.level(best)) best = s;
        }
        return best;
    }

    public static ItemStack guardianBow(Player p) {
        ItemStack held = p.m_21205_();
        // A held bow is returned directly without the union check; otherwise one is borrowed
        // through provider, which needs union and a different crown weapon in hand.
        return weapon(held) == 2 ? held : provider(p, 2);
    }

    public static ItemStack defenseGauntlet(Player p) {
        ItemStack held = p.m_21205_();
        // Mirrors guardianBow for the gauntlet, kind 3.
        return weapon(held) == 3 ? held : provider(p, 3);
    }

    private CrownInventory() {}
}
