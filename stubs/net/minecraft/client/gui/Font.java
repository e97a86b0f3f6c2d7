// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures text with the default font's advances, wraps lines, and records what is drawn (no glyphs).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;
import org.joml.Matrix4f;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** One recorded draw: the text, where, and its colour. */
    public record Drawn(String text, float x, float y, int color) {}

    /** lineHeight */
    public final int f_92710_ = 9;
    private final StringSplitter splitter = new StringSplitter((cp, style) -> advance(cp, style));
    /** Everything drawn so far (observable; the host may clear it). */
    public final List<Drawn> drawn = new ArrayList<>();

    /** Advance of one code point in the default (ASCII bitmap / unifont) font, bold adding one pixel. */
    static float advance(int cp, Style style) {
        float w;
        switch (cp) {
            case ' ' -> w = 4;
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> w = 2;
            case '`', 'l' -> w = 3;
            case '"', '(', ')', '*', 'I', '[', ']', 't', '{', '}' -> w = 4;
            case '<', '>', 'f', 'k' -> w = 5;
            case '@', '~' -> w = 7;
            default -> w = cp < 128 ? 6 : Character.isIdeographic(cp) ? 9 : 8;
        }
        return style.m_131154_() ? w + 1 : w;
    }

    /** width(String), width(FormattedText) */
    public int m_92895_(String text) { return text == null ? 0 : (int) Math.ceil(splitter.m_92353_(text)); }
    public int m_92852_(FormattedText text) { return (int) Math.ceil(splitter.m_92384_(text)); }
    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) { return (int) Math.ceil(splitter.width(text)); }
    /** split: word-wrapped lines */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) { return splitter.wrap(text, maxWidth); }
    /** getSplitter */
    public StringSplitter m_92865_() { return splitter; }

    /** drawInBatch (String) */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return draw(FormattedCharSequence.m_13714_(text, Style.f_131099_), text, x, y, color);
    }
    /** drawInBatch (Component) */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return draw(StringSplitter.sequence(text), text.getString(), x, y, color);
    }
    /** drawInBatch (FormattedCharSequence) */
    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        StringBuilder s = new StringBuilder();
        text.m_13731_((i, st, cp) -> { s.appendCodePoint(cp); return true; });
        return draw(text, s.toString(), x, y, color);
    }

    private int draw(FormattedCharSequence text, String plain, float x, float y, int color) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        StringRenderOutput out = new StringRenderOutput(x, color);
        text.m_13731_(out);
        drawn.add(new Drawn(plain, x, y, color));
        return (int) out.x + 1;
    }

    /** Walks the glyphs of a string, advancing the pen; holds the draw colour (glyph quads are not produced). */
    class StringRenderOutput implements FormattedCharSink {
        float x;
        private final float f_92941_, f_92942_, f_92943_, f_92944_;

        StringRenderOutput(float x, int color) {
            this.x = x;
            f_92941_ = (color >> 16 & 255) / 255f; f_92942_ = (color >> 8 & 255) / 255f; f_92943_ = (color & 255) / 255f;
            f_92944_ = (color >> 24 & 255) / 255f;
        }

        /** accept (mixin target) */
        @Override public boolean m_6411_(int index, Style style, int codePoint) {
            x += advance(codePoint, style);
            return true;
        }
    }
}
