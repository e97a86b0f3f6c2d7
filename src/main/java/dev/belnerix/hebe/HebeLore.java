/*
 * Builds the tooltip for both chalice forms from translation keys under one prefix. append adds a
 * subtitle, a gradient category line, ability blocks and a quote, picking keys and colours by form
 * and by whether the cup is forged. Each ability block is a bold coloured name with optional muted
 * flavour text, followed by indented effect lines. In those lines, numbers, multipliers, lone
 * Roman numerals and infinity are drawn bold in the accent colour.
 */
package dev.belnerix.hebe;

import dev.belnerix.SpearLore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class HebeLore {
    private static final String P = "tooltip.belnerix.hebe.";
    /**
     * Matches an optional plus sign, digits with an optional decimal part and an optional percent
     * or CJK unit suffix. It also matches a × multiplier, a standalone I, II, III or V not
     * touching Latin letters, and the ∞ sign. For example, "II" in "Tier II" is highlighted.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "\\+?\\d+(?:\\.\\d+)?(?:%|秒|分钟|点)?|×\\d+(?:\\.\\d+)?"
                    + "|(?<![A-Za-z])(?:I{1,3}|V)(?![A-Za-z])|∞");
    private static final int TEXT = 0xCDD1DA;
    private static final int MUTED = 0x8C98AC;
    private static final int FAKE_TITLE = 0xBFAE99;
    private static final int TRUE_TITLE = 0xFFE3A3;
    private static final int FAKE_QUOTE = 0xC0ACBF;
    private static final int TRUE_QUOTE = 0xE9C87E;

    public static void append(ItemStack stack, List<Component> list, boolean awakened) {
        String form = awakened ? "true" : "fake";
        list.add(Component.m_237115_(P + form + ".subtitle").m_130938_(style ->
                style.m_131155_(true).m_178520_(awakened ? TRUE_TITLE : FAKE_TITLE)));
        list.add(Component.m_237119_());
        list.add(SpearLore.gradient(Component.m_237115_(P + form + ".category").getString(),
                true, awakened));
        ability(list, form + ".olympus", awakened ? 0xEBD08C : 0xD8C193);
        // The shared forged blessing replaces the form's own blessing. isForged only holds for the
        // fake cup item.
        ability(list, ForgedChalice.isForged(stack) ? "forged.blessing" : form + ".blessing",
                awakened ? 0xE5B978 : 0xDA9DA4);
        if (awakened) {
            ability(list, "true.immortal", 0xD8C1EF);
            list.add(Component.m_237119_());
            list.add(Component.m_237115_(P + "true.status").m_130938_(style ->
                    style.m_178520_(TRUE_TITLE).m_131136_(true)));
        } else {
            ability(list, "fake.ashes", 0xD6C5E5);
            // The forged effect line is only added on the dormant branch, just before the closing
            // ashes line.
            if (ForgedChalice.isForged(stack)) list.add(Component.m_237115_(
                    P + "forged.effect").m_130938_(style -> style.m_178520_(0xE5CE98)));
            // The closing line is bolded whole, with no number highlighting.
            list.add(emphasis(Component.m_237115_(P + "fake.ashes.final").getString(), 0xF3D7A1));
        }
        list.add(Component.m_237119_());
        list.add(Component.m_237115_(P + form + ".quote").m_130938_(style ->
                style.m_131155_(true).m_178520_(awakened ? TRUE_QUOTE : FAKE_QUOTE)));
    }

    private static void ability(List<Component> list, String key, int color) {
        MutableComponent name = Component.m_237115_(P + key + ".name").m_130938_(style ->
                style.m_178520_(color).m_131136_(true));
        String flavor = Component.m_237115_(P + key + ".flavor").getString();
        // A translation that resolves to empty adds nothing. The flavour is styled explicitly
        // non-bold because an appended sibling would otherwise inherit the bold name style.
        if (!flavor.isEmpty()) {
            name.m_7220_(Component.m_237113_(flavor).m_130938_(style ->
                    style.m_178520_(MUTED).m_131136_(false)));
        }
        list.add(name);
        // A multi-line effect translation is split on newlines. Each line is indented two spaces
        // and highlighted separately.
        for (String line : Component.m_237115_(P + key + ".effect").getString().split("\\n")) {
            list.add(highlight("  " + line, color));
        }
    }

    private static Component highlight(String text, int accent) {
        MutableComponent result = Component.m_237119_();
        Matcher matcher = NUMBER.matcher(text);
        int cursor = 0;
        // Example: "  +15% speed" emits "  " in the text colour, "+15%" bold in the accent, then
        // the tail " speed" after the loop. Adjacent matches just append empty plain segments
        // between them.
        while (matcher.find()) {
            result.m_7220_(Component.m_237113_(text.substring(cursor, matcher.start()))
                    .m_130938_(style -> style.m_178520_(TEXT)));
            result.m_7220_(Component.m_237113_(matcher.group()).m_130938_(style ->
                    style.m_178520_(accent).m_131136_(true)));
            cursor = matcher.end();
        }
        return result.m_7220_(Component.m_237113_(text.substring(cursor))
                .m_130938_(style -> style.m_178520_(TEXT)));
    }

    private static Component emphasis(String text, int color) {
        return Component.m_237113_(text).m_130938_(style ->
                style.m_178520_(color).m_131136_(true));
    }

    private HebeLore() {}
}
