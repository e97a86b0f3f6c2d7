/*
 * Builds the animated tooltip text for the bow from translation keys under one prefix, picking
 * awakened or plain text by the bow's flag. Section titles are drawn one code point at a time with
 * colours from a looping four-colour palette, so they shift as the clock advances. Body lines are
 * split on newlines, and every number in them is set bold in an accent colour. The numbers shown
 * are passed in as format arguments, so they follow the form rather than the translation text.
 */
package dev.belnerix;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class BowLore {
    private static final String P = "tooltip.belnerix.bow.";
    /**
     * Matches an optional plus, digits, optional decimals and an optional percent sign, e.g.
     * "+20", "1.5" or "40%".
     */
    private static final Pattern NUMBER = Pattern.compile("\\+?\\d+(?:\\.\\d+)?%?");
    /**
     * Palettes the gradient cycles through: MOON for the plain form, CROWN for the awakened one.
     */
    private static final int[] MOON = {0xA7_D6FF, 0xEB_F5FF, 0x99_BCE9, 0xC8_BCF1};
    private static final int[] CROWN = {0xFF_E3A3, 0xFF_F6DA, 0xB5_D8F2, 0xE3_BD70};

    private BowLore() {}

    public static void append(ItemStack stack, List<Component> tooltip) {
        // Precondition: the stack's item must be an ArtemisBowItem, or this cast throws.
        boolean awakened = ((ArtemisBowItem)stack.m_41720_()).isAwakened();
        // The form string becomes a key segment, for example
        // "tooltip.belnerix.bow.true.subtitle".
        String form = awakened ? "true" : "false";
        // A translated subtitle may hold several lines; each becomes its own styled tooltip line.
        for (String line : Component.m_237115_(P + form + ".subtitle").getString().split("\n"))
            tooltip.add(Component.m_237113_(line).m_130938_(s -> s.m_131155_(true).m_178520_(0xaf_bbd2)));
        section(tooltip, form + ".hunter", awakened);
        tooltip.add(Component.m_237115_(P + "ranged").m_130938_(s -> s.m_178520_(0xad_b7c9)));
        // 40 and 160 for the awakened form, 20 and 150 otherwise, fill the critical text's
        // placeholders.
        body(tooltip, Component.m_237110_(P + "critical",
                awakened ? 40 : 20,
                awakened ? 160 : 150).getString(), awakened);
        section(tooltip, "ballistics", awakened);
        body(tooltip, Component.m_237115_(P + form + ".ballistics").getString(), awakened);
        section(tooltip, "blessing", awakened);
        body(tooltip, Component.m_237110_(P + "blessing.effect",
                awakened ? 25 : 20).getString(), awakened);
        if (awakened) {
            section(tooltip, "gaze", true); body(tooltip, Component.m_237115_(P + "gaze.effect").getString(), true);
            section(tooltip, "guardian", true); body(tooltip, Component.m_237115_(P + "guardian.effect").getString(), true);
            tooltip.add(Component.m_237115_(P + "guardian.combat").m_130938_(s -> s.m_178520_(0x8598b0)));
        } else {
            section(tooltip, "trial", false); body(tooltip, Component.m_237115_(P + "trial.effect").getString(), false);
            tooltip.add(Component.m_237115_(P + "trial.preserve").m_130938_(s -> s.m_178520_(0x8598b0)));
        }
        // An empty component serves as a blank separator line before the quote.
        tooltip.add(Component.m_237119_());
        for (String line : Component.m_237115_(P + form + ".quote").getString().split("\n"))
            tooltip.add(Component.m_237113_(line).m_130938_(s -> s.m_131155_(true).m_178520_(awakened ? 0xe9_c87e : 0xb9_b5e8)));
    }

    private static void section(List<Component> tooltip, String id, boolean awakened) {
        // Each section opens with a blank line, then its title as a bold gradient.
        tooltip.add(Component.m_237119_());
        tooltip.add(gradient(Component.m_237115_(P + id).getString(), true, awakened));
    }

    private static void body(List<Component> tooltip, String text, boolean awakened) {
        for (String line : text.split("\n")) {
            MutableComponent result = Component.m_237119_();
            Matcher matcher = NUMBER.matcher(line);
            int start = 0;
            // Alternates the plain text before each number with the number itself; "Deals +20%
            // more" yields "Deals ", a bold "+20%", and then " more" after the loop.
            while (matcher.find()) {
                result.m_7220_(Component.m_237113_(line.substring(start, matcher.start())).m_130938_(s -> s.m_178520_(0xd1_d9e6)));
                result.m_7220_(Component.m_237113_(matcher.group()).m_130938_(s -> s.m_131136_(true).m_178520_(awakened ? 0xff_e3a0 : 0x8c_ddfb)));
                start = matcher.end();
            }
            // Appends the text after the last match, or the whole line if nothing matched.
            tooltip.add(result.m_7220_(Component.m_237113_(line.substring(start)).m_130938_(s -> s.m_178520_(0xd1_d9e6))));
        }
    }

    public static int color(double offset, boolean awakened) {
        int[] palette = awakened ? CROWN : MOON;
        // Takes the phase in the 9000-unit clock cycle plus the offset, wraps it to [0,1) and
        // scales it to a palette position. With a clock remainder of 2250 and offset 0, pos = 0.25
        // * 4 = 1.0, so index 1 with blend 0.
        double pos = ((Util.m_137550_() % 9_000L) / 9_000.0 + offset) % 1.0 * palette.length;
        int index = (int)pos;
        double blend = pos - index;
        // Smoothstep eases the blend: 0.5 stays 0.5, 0.25 becomes 0.15625.
        blend *= blend * (3.0 - 2.0 * blend);
        // The next colour wraps, so index 3 blends back into index 0.
        int from = palette[index], to = palette[(index + 1) % palette.length];
        // Red, green and blue are each interpolated separately and packed back into one int.
        return (int)(((from >> 16) & 255) * (1 - blend) + ((to >> 16) & 255) * blend) << 16
                | (int)(((from >> 8) & 255) * (1 - blend) + ((to >> 8) & 255) * blend) << 8
                | (int)((from & 255) * (1 - blend) + (to & 255) * blend);
    }

    public static Component gradient(String text, boolean bold, boolean awakened) {
        MutableComponent result = Component.m_237119_();
        // Code points rather than chars, so a character outside the basic plane is not split in
        // two.
        int[] chars = text.codePoints().toArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character's phase is 0.017 of a cycle after the previous one, about 0.068
            // palette steps.
            int color = color(i * 0.017, awakened);
            result.m_7220_(Component.m_237113_(new String(Character.toChars(chars[i]))).m_130938_(s -> s.m_178520_(color).m_131136_(bold)));
        }
        return result;
    }
}
