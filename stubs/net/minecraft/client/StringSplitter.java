// Stand-in for Minecraft's net.minecraft.client.StringSplitter: measures styled text by per-glyph advances and word-wraps it.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    @FunctionalInterface
    public interface WidthProvider { float m_92515_(int codePoint, Style style); }

    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) { this.widthProvider = widthProvider; }

    /** stringWidth(String) */
    public float m_92353_(String text) {
        float w = 0;
        // Minecraft measures a plain string by decoding § formatting codes, so they add no width
        // and change the style; here every code point, including § codes, is measured with the
        // empty style.
        for (int i = 0; i < text.length(); ) { int cp = text.codePointAt(i); w += widthProvider.m_92515_(cp, Style.f_131099_); i += Character.charCount(cp); }
        return w;
    }
    /** stringWidth(FormattedText) */
    public float m_92384_(FormattedText text) { return width(sequence(text)); }
    /** width of a character sequence */
    public float width(FormattedCharSequence text) {
        float[] w = {0};
        text.m_13731_((i, style, cp) -> { w[0] += widthProvider.m_92515_(cp, style); return true; });
        return w[0];
    }

    /** The styled code points of a formatted text, in order. */
    public static FormattedCharSequence sequence(FormattedText text) {
        return sink -> text.m_7451_((style, piece) -> FormattedCharSequence.m_13714_(piece, style).m_13731_(sink) ? Optional.empty() : Optional.of(Boolean.FALSE), Style.f_131099_).isEmpty();
    }

    private record Glyph(int cp, Style style) {}

    /** Wraps at spaces (or mid-word when a word is too long), honouring explicit newlines. */
    public List<FormattedCharSequence> wrap(FormattedText text, int maxWidth) {
        List<Glyph> glyphs = new ArrayList<>();
        sequence(text).m_13731_((i, style, cp) -> { glyphs.add(new Glyph(cp, style)); return true; });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < glyphs.size() || lines.isEmpty()) {
            float w = 0;
            int end = start, lastSpace = -1;
            while (end < glyphs.size()) {
                Glyph g = glyphs.get(end);
                if (g.cp == '\n') break;
                float a = widthProvider.m_92515_(g.cp, g.style);
                if (w + a > maxWidth && end > start) break;
                if (g.cp == ' ') lastSpace = end;
                w += a;
                end++;
            }
            int cut = end;
            boolean newline = end < glyphs.size() && glyphs.get(end).cp == '\n';
            if (!newline && end < glyphs.size() && lastSpace > start) cut = lastSpace;
            lines.add(line(glyphs.subList(start, cut)));
            start = cut;
            if (start < glyphs.size() && (glyphs.get(start).cp == ' ' || glyphs.get(start).cp == '\n')) start++;
            if (start >= glyphs.size()) break;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Glyph> glyphs) {
        List<Glyph> copy = List.copyOf(glyphs);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) if (!sink.m_6411_(i, copy.get(i).style, copy.get(i).cp)) return false;
            return true;
        };
    }
}
