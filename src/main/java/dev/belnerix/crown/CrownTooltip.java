/*
 * Builds crown tooltip text from the client's View. body() fills a translation key per ability
 * group with numbers from the View and CrownRules. inherited() appends a section to a crown
 * weapon's tooltip listing the abilities lent by other carried crown weapons. Each entry is
 * rendered by add(), which uses the knowledge registry to decide between a heading alone and a
 * heading with text, and the seal view to decide whether it is marked sealed.
 */
package dev.belnerix.crown;

import dev.belnerix.brazen.BrazenTooltip;
import dev.belnerix.coeus.CoeusSealView;
import dev.belnerix.coeus.CoeusTooltip;
import dev.belnerix.coeus.CoeusWeaponMemory;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.narrative.MythicTooltipStyle;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanTooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CrownTooltip {
    public static Component body(Player player, String group) {
        // Through CrownNetwork, a client player gets the last synced view and a server player gets
        // a freshly computed one.
        CrownState.View v = CrownNetwork.view(player);
        String key = "crown." + group + ".body";
        return switch (group) {
            // Armor is passed twice because CrownState gives armor and toughness the same value.
            // Reduction appears as a rounded percent, so .40 shows as 40.
            case "proof" -> Component.m_237110_(key, number(v.armor()), number(v.armor()),
                    Math.round(v.reduction() * 100));
            case "memory" -> Component.m_237110_(key, number(v.health()), v.luck());
            // For example, 3 carried kinds show as 60.
            case "resonance" -> Component.m_237110_(key, Math.round(CrownRules.resonance(v.carried()) * 100));
            // Other groups use the key with no arguments.
            default -> Component.m_237115_(key);
        };
    }

    // Lists the abilities lent by carried crown weapons, shown only on the held weapon or its twin.
    public static void inherited(Player player, ItemStack stack, List<Component> lines) {
        // Nothing is added without a player, without the crown worn, or when the stack is not a
        // crown weapon.
        if (player == null || !CrownInventory.worn(player) || CrownInventory.weapon(stack) == 0) return;
        ItemStack held = player.m_21205_();
        String id = CoeusWeaponMemory.existingIdentity(stack);
        // The stack must be the held stack itself or share a non-empty identity with it. An empty
        // identity never matches, so copies without one are skipped.
        if (stack != held && (id.isEmpty() || !id.equals(CoeusWeaponMemory.existingIdentity(held))))
            return;
        ArrayList<Component> added = new ArrayList<>();
        // provider returns nothing for the held kind, so at most two kinds can lend.
        for (int kind = 1; kind <= 3; kind++) {
            ItemStack source = CrownInventory.provider(player, kind);
            if (source.m_41619_()) continue;
            int tier = TitanForgeLevel.level(source);
            ArtifactKnowledgeRegistry.Form form = ArtifactKnowledgeRegistry.form(source);
            if (form == null) continue;
            // The spear lends sweep. Its key depends on whether the tooltip stack is a bow, and
            // the number is 8 at tier 2, 5 at tier 1 and 3 otherwise.
            if (kind == 1) add(player, source, form, "sweep", null,
                    Component.m_237110_(CrownInventory.weapon(stack) == 2 ? "crown.inherited.bow_floor" : "crown.inherited.spear",
                            tier == 2 ? 8 : tier == 1 ? 5 : 3), added);
            // The bow lends guardian; "bow.guardian" is the ability checked for a seal, and its
            // text comes from the registry.
            if (kind == 2) add(player, source, form, "guardian", "bow.guardian", null, added);
            if (kind == 3) {
                // The gauntlet lends two groups, and berserk's text key ends with the forge tier.
                add(player, source, form, "suppression", null, null, added);
                add(player, source, form, "berserk", null,
                        Component.m_237115_("crown.inherited.ares." + tier), added);
            }
        }
        // The section header is written only when at least one line was added.
        if (added.isEmpty()) return;
        lines.add(Component.m_237119_());
        lines.add(Component.m_237115_("crown.inherited.section")
                .m_130938_(s -> s.m_178520_(0xBD8DF0).m_131136_(true)));
        lines.addAll(added);

    }

    private static void add(
            Player player,
            ItemStack source,
            ArtifactKnowledgeRegistry.Form form,
            String id,
            String ability,
            Component override,
            List<Component> out
    ) {
        ArtifactKnowledgeRegistry.Group group = form.groups().stream()
                .filter(g -> g.id().equals(id)).findFirst().orElse(null);
        // A group id missing from the form is skipped silently.
        if (group == null) return;
        // Learned requires both knowing the seeker crown and having learned this group on the
        // source stack.
        boolean learned = ArtifactKnowledgeRegistry.known(player, "belnerix:seeker_crown") &&
                ArtifactKnowledgeRegistry.learned(player, source, form, group);
        boolean sealed = CoeusSealView.sealed(player, source, ability);
        // The heading is always shown, marked sealed when it applies; the body lines follow only
        // when learned.
        out.add(CoeusTooltip.purple(ArtifactKnowledgeRegistry.heading(group.heading(), group.flavor(), learned), sealed));
        if (learned) {
            // A non-null override replaces the registry text for that group.
            Component text = override == null ? TitanTooltip.text(source, group.known()) : override;
            for (Component line : TitanTooltip.lines(text, 0xBD8DF0))
                out.add(CoeusTooltip.purple(MythicTooltipStyle.numbers(source, line), sealed));
        }
    }

    private static String number(double d) {
        // Delegates so crown numbers are formatted the same way as BrazenTooltip's.
        return BrazenTooltip.number(d);
    }

    private CrownTooltip() {}
}
