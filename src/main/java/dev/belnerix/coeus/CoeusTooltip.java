/*
 * Marks sealed abilities and enchantments in an item tooltip by recoloring lines PURPLE and
 * striking them through. groups walks caller-supplied spans of line indices and strikes whole
 * lines, or for a few abilities only part of a line through range. finish strikes heading-led
 * blocks for the Brazen core and forged bows, then strikes enchantment name lines. Both edit the
 * lines list in place, so the list must be mutable and span indices must match its current order.
 */
package dev.belnerix.coeus;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.relics.ForgedBow;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

public final class CoeusTooltip {
    /**
     * Half-open range of tooltip line indices, from inclusive and to exclusive, owned by one
     * ability id; groups calls lines.get(i) for each index in it, so to must not exceed the list
     * size.
     */
    public record Span(int from, int to, String ability) {
    }

    public static final int PURPLE = 0xBD8DF0;

    /**
     * Rebuilds the line piece by piece, keeping each piece's own style but forcing PURPLE and the
     * given strike flag; the wrapper takes the line's root style with the same overrides.
     */
    public static Component purple(Component line, boolean strike) {
        MutableComponent result = Component.m_237119_().m_6270_(
                line.m_7383_().m_178520_(PURPLE).m_178522_(strike));
        line.m_7451_((style, text) -> {
            result.m_7220_(Component.m_237113_(text).m_6270_(
                    style.m_178520_(PURPLE).m_178522_(strike)));
            return Optional.empty();
        }, Style.f_131099_);
        return result;
    }

    /**
     * Strikes only characters from..to of the line's flat text, with at holding the running offset
     * across pieces. Each piece splits into at most three parts: before, inside and after the
     * window. Example: pieces "ab" and "cde" with from=1, to=3 give "a" plain, "b" purple, "c"
     * purple, "de" plain. A piece wholly outside the window is kept unchanged.
     */
    private static Component range(Component line, int from, int to) {
        MutableComponent result = Component.m_237119_().m_6270_(line.m_7383_());
        int[] at = { 0 };
        line.m_7451_((style, text) -> {
            int start = at[0];
            int end = start + text.length();
            at[0] = end;
            int a = Math.max(start, from), b = Math.min(end, to);
            if (a >= b) {
                result.m_7220_(Component.m_237113_(text).m_6270_(style));
                return Optional.empty();
            }
            if (a > start) result.m_7220_(Component.m_237113_(text.substring(0, a - start)).m_6270_(style));
            result.m_7220_(Component.m_237113_(text.substring(a - start, b - start)).m_6270_(
                    style.m_178520_(PURPLE).m_178522_(true)));
            if (b < end) result.m_7220_(Component.m_237113_(text.substring(b - start)).m_6270_(style));
            return Optional.empty();
        }, Style.f_131099_);
        return result;
    }

    public static void groups(Player player, ItemStack stack, List<Component> lines, List<Span> spans) {
        for (Span span : spans) {
            if (!CoeusSealView.sealed(player, stack, span.ability())) continue;
            // Partial spans only strike out the sealed part of the ability text
            boolean partial = Set.of("spear.critical", "ares.armor", "ares.fury").contains(span.ability())
                    || span.ability().equals("thyrsus.stone")
                    && stack.m_150930_(ModItems.THYRSUS.get());
            for (int i = span.from(); i < span.to(); i++) {
                Component line = lines.get(i);
                String text = line.getString();
                // Abilities not marked partial, including thyrsus.stone on any other item, strike
                // every line of their span.
                if (!partial) lines.set(i, purple(line, true));
                else if (span.ability().equals("thyrsus.stone")) {
                    // On the thyrsus item only the first two lines of the span are struck.
                    if (i <= span.from() + 1) lines.set(i, purple(line, true));
                }
                else if (i == span.from()) continue;
                else if (span.ability().equals("spear.critical")) {
                    // The word is looked up case-insensitively, and the strike runs from just
                    // after the last ASCII or fullwidth semicolon before it to the end of the
                    // line. Example: in "Pierce; critical x2" the word is at 8, the semicolon at
                    // 6, so the strike starts at 7. With no semicolon the boundary is -1 and the
                    // whole line is struck.
                    String word = Component.m_237115_("coeus.critical.word").getString()
                            .toLowerCase(Locale.ROOT);
                    int at = text.toLowerCase(Locale.ROOT).indexOf(word);
                    if (at < 0) continue;
                    int boundary = Math.max(text.lastIndexOf('\uff1b', at), text.lastIndexOf(';', at));
                    lines.set(i, range(line, boundary + 1, text.length()));
                }
                else if (span.ability().equals("ares.fury")) {
                    // Only the second line of the span is struck; later lines stay as they are.
                    if (i == span.from() + 1) lines.set(i, purple(line, true));
                }
                else if (i == span.from() + 1) {
                    // The remaining partial case is ares.armor: its second line is struck from the
                    // start up to the delimiter text, or in full when the delimiter is absent.
                    String delimiter = Component.m_237115_("coeus.armor.end").getString();
                    int end = text.indexOf(delimiter);
                    lines.set(i, range(line, 0, end < 0 ? text.length() : end));
                }
            }
        }
    }

    /**
     * Once a line starts with the heading text, with any trailing ASCII or fullwidth colon
     * removed, that line and each following one are struck. Striking stops at a blank line or at a
     * line starting with any boundary text. Returning there means only the first matching block is
     * marked.
     */
    private static void block(Player player, ItemStack stack, List<Component> lines,
            String ability, String heading, Set<String> boundaries) {
        if (!CoeusSealView.sealed(player, stack, ability)) return;
        String title = Component.m_237115_(heading).getString()
                .replaceAll("[\uff1a:]$", "");
        boolean inside = false;
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i).getString();
            if (text.startsWith(title)) inside = true;
            else if (inside && (text.isBlank() || boundaries.stream().anyMatch(text::startsWith))) return;
            if (inside) lines.set(i, purple(lines.get(i), true));
        }
    }

    public static void finish(Player player, ItemStack stack, List<Component> lines) {
        // All five section headings act as boundaries, so each block stops at the next section.
        // Only heat, pursuit and shield are checked, and shield maps to the ability
        // core.fortification.
        if (stack.m_150930_(BrazenModule.CORE.get())) {
            var boundaries = new HashSet<String>();
            for (String k : List.of("heat", "corrosion", "erosion", "pursuit", "shield"))
                boundaries.add(Component.m_237115_(
                        "tooltip.belnerix.brazen." + k + ".heading").getString()
                        .replaceAll("[\uff1a:]$", ""));
            for (String k : List.of("heat", "pursuit", "shield"))
                block(player, stack, lines, "core." + (k.equals("shield") ? "fortification" : k),
                        "tooltip.belnerix.brazen." + k + ".heading", boundaries);
        }
        // With no boundaries, the forged-shot block runs until a blank line or the end of the
        // list.
        if (ForgedBow.isForged(stack))
            block(player, stack, lines, "bow.forged_shot",
                    "tooltip.belnerix.bow.forged.heading", Set.of());
        // Enchantment display names are built from the stack's Enchantments list at each stored
        // level. A stack with no tag yields an empty list, and ids that fail to parse or are not
        // registered are skipped.
        if (!CoeusSealView.enchantments(player, stack)) return;
        var names = new HashSet<String>();
        for (Tag raw : stack.m_41783_() == null ? new ListTag() : stack.m_41783_().m_128437_("Enchantments", 10)) {
            var tag = (CompoundTag) raw;
            var id = ResourceLocation.m_135820_(tag.m_128461_("id"));
            Enchantment enchantment = id == null ? null
                    : ForgeRegistries.ENCHANTMENTS.getValue(id);
            if (enchantment != null)
                names.add(enchantment.m_44700_(tag.m_128451_("lvl")).getString());
        }
        // Matching needs the whole line to equal a name, so a line with extra text is not struck;
        // index 0 is never checked.
        for (int i = 1; i < lines.size(); i++)
            if (names.contains(lines.get(i).getString()))
                lines.set(i, purple(lines.get(i), true));
    }

    private CoeusTooltip() {
    }
}
