/*
 * Builds the tooltip lines for the Ares gauntlet, with separate text sets and color palettes for
 * the divine and ordinary variants. append resolves keys under tooltip.belnerix.ares.true or .fake
 * and adds two gradient header lines through SpearLore. It then adds ability blocks separated by
 * blank lines and ends with an italic quote. Each ability's text is split into lines: the first
 * becomes a bold title, and the rest go through highlightNumbers so numbers and Roman numerals
 * stand out in bold.
 */
package dev.belnerix.ares;

import dev.belnerix.SpearLore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AresLore {
    /**
     * Matches either a number with an optional plus sign, optional decimal part and optional unit
     * suffix from the listed set, or a standalone I, II, III or V that does not touch a Latin
     * letter; for example "+12.5%" and the "II" in "Rank II" each match as one token.
     */
    private static final Pattern NUMBER = Pattern.compile("\\+?\\d+(?:\\.\\d+)?(?:%|秒|格|层|点|分钟|ticks?)?|(?<![A-Za-z])(?:I{1,3}|V)(?![A-Za-z])");
    private static final int TEXT = 0xCDD1DA;
    private static final int FAKE_TITLE = 0xD8C193;
    private static final int TRUE_TITLE = 0xE5B978;
    private static final int FAKE_NUMBER = 0xE0B878;
    private static final int TRUE_NUMBER = 0xFFD37A;
    private static final int FAKE_QUOTE = 0xB97B68;
    private static final int TRUE_QUOTE = 0xD85D45;

    private AresLore() {
    }

    /**
     * The divine flag picks both the key prefix and the palette; the divine branch adds six
     * abilities and the other adds three, and each ability has its own title color.
     */
    public static void append(List<Component> lines, boolean divine) {
        String variant = divine ? "true" : "fake";
        lines.add(SpearLore.gradient(Component.m_237115_("tooltip.belnerix.ares." + variant + ".lore1").getString(), true, divine));
        lines.add(Component.m_237119_());
        lines.add(SpearLore.gradient(Component.m_237115_("tooltip.belnerix.ares." + variant + ".section").getString(), true, divine));
        lines.add(Component.m_237119_());
        if (divine) {
            ability(lines, "tooltip.belnerix.ares.true.strength", TRUE_TITLE, TRUE_NUMBER);
            gap(lines);
            ability(lines, "tooltip.belnerix.ares.true.block", 0xE8B96D, TRUE_NUMBER);
            gap(lines);
            ability(lines, "tooltip.belnerix.ares.true.suppression", 0xE0A35F, TRUE_NUMBER);
            gap(lines);
            ability(lines, "tooltip.belnerix.ares.true.shred", 0xE58B55, TRUE_NUMBER);
            gap(lines);
            ability(lines, "tooltip.belnerix.ares.true.berserk", 0xE8734F, TRUE_NUMBER);
            gap(lines);
            ability(lines, "tooltip.belnerix.ares.true.wrath", 0xE35C47, TRUE_NUMBER);
            lines.add(Component.m_237119_());
            quote(lines, "tooltip.belnerix.ares.true.quote", TRUE_QUOTE);
        } else {
            ability(lines, "tooltip.belnerix.ares.fake.strength", FAKE_TITLE, FAKE_NUMBER);
            gap(lines);
            ability(lines, "tooltip.belnerix.ares.fake.block", 0xD6B17D, FAKE_NUMBER);
            gap(lines);
            ability(lines, "tooltip.belnerix.ares.fake.suppression", 0xC9946F, FAKE_NUMBER);
            lines.add(Component.m_237119_());
            quote(lines, "tooltip.belnerix.ares.fake.quote", FAKE_QUOTE);
        }
    }

    private static void gap(List<Component> lines) {
        lines.add(Component.m_237119_());
    }

    private static void ability(List<Component> lines, String key, int titleColor, int numberColor) {
        // Splitting on \R accepts any line-break style in the translated text; text made only of
        // line breaks yields an empty array, so nothing is added.
        String[] parts = Component.m_237115_(key).getString().split("\\R");
        if (parts.length == 0) {
            return;
        }
        lines.add(Component.m_237113_(parts[0]).m_130938_(style -> style.m_178520_(titleColor).m_131136_(Boolean.TRUE)));
        for (int i = 1; i < parts.length; i++) {
            lines.add(highlightNumbers(parts[i], numberColor));
        }
    }

    /**
     * Walks the matches left to right, adding the plain text before each match in the non-bold
     * body color and then the match itself bold in numberColor; for example "Deals +3 damage"
     * becomes "Deals ", "+3" and " damage".
     */
    private static Component highlightNumbers(String text, int numberColor) {
        MutableComponent result = Component.m_237119_();
        Matcher matcher = NUMBER.matcher(text);
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                result.m_7220_(Component.m_237113_(text.substring(last, matcher.start()))
                        .m_130938_(style -> style.m_178520_(TEXT).m_131136_(Boolean.FALSE)));
            }
            result.m_7220_(Component.m_237113_(matcher.group())
                    .m_130938_(style -> style.m_178520_(numberColor).m_131136_(Boolean.TRUE)));
            last = matcher.end();
        }
        // Adds the tail after the last match, or the whole text when nothing matched.
        if (last < text.length()) {
            result.m_7220_(Component.m_237113_(text.substring(last))
                    .m_130938_(style -> style.m_178520_(TEXT).m_131136_(Boolean.FALSE)));
        }
        return result;
    }

    private static void quote(List<Component> lines, String key, int color) {
        lines.add(Component.m_237115_(key)
                .m_130938_(style -> style.m_178520_(color).m_131155_(Boolean.TRUE)));
    }
}
