/*
 * Draws a themed dialogue panel and builds its choice buttons from one shared Layout. layout
 * measures the wrapped body text and derives an unscaled height plus a screen scale and position.
 * draw pushes the pose, scales to that layout, paints background, frames, corners, divider,
 * crests, category, title and body, then pops and returns the layout. choice turns a Layout into
 * Button bounds in screen pixels, so buttons line up when given the Layout draw returned for the
 * same text and choice count.
 */
package dev.belnerix.dialogue.client;

import dev.belnerix.media.client.ReadingFonts;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class DialoguePanel {
    /**
     * Colors are plain RGB and each drawing call ORs in its own alpha. font is the suffix of a
     * belnerix:boss_ font id, and ALO and ADE share it.
     */
    public enum Theme {
        COEUS("coeus", 0xE3C482, 0x9383D9, 0x17203D, 0x090D1B),
        ORION("orion", 0xC3DDE5, 0x769DA7, 0x142C32, 0x081317),
        KYKNOS("kyknos", 0xD2C19A, 0x5CA9AB, 0x17343C, 0x08191E),
        ALO("twins", 0xE0B178, 0xD17B48, 0x38251E, 0x160E0C),
        ADE("twins", 0xD7AB89, 0x9A697A, 0x30202A, 0x140E16);

        final String font;
        final int gold;
        final int accent;
        final int top;
        final int bottom;

        Theme(String font, int gold, int accent, int top, int bottom) {
            this.font = font;
            this.gold = gold;
            this.accent = accent;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * WIDTH is the panel width in unscaled units. The wrap width 504 in layout equals WIDTH minus
     * the 96 units of margin that draw uses, so the two must change together.
     */
    private static final int WIDTH = 600;
    private static final int BODY = 66;
    private static final int LINE = 20;

    /**
     * Checks the translatable key by substring in the order below. A name that is not
     * translatable, or a key matching none of them, falls back to KYKNOS.
     */
    public static Theme theme(Component name) {
        if (name.m_214077_() instanceof TranslatableContents translatable) {
            String key = translatable.m_237508_();
            if (key.contains("coeus")) return Theme.COEUS;
            if (key.contains("orion")) return Theme.ORION;
            if (key.contains("kyknos")) return Theme.KYKNOS;
            if (key.contains("ade_afterimage")) return Theme.ADE;
            if (key.contains("alo_afterimage")) return Theme.ALO;
        }
        return Theme.KYKNOS;
    }

    public static Layout layout(int screenWidth, int screenHeight, Component text, int choices) {
        int lines = Minecraft.m_91087_().f_91062_.m_92923_(ReadingFonts.body(text), 504).size();
        // Example: 3 wrapped lines and 2 choices give 66 + 60 + 22 + 42 = 190. Empty text still
        // counts as one line, and any choices add 42 units for the button row.
        int height = BODY + Math.max(1, lines) * LINE + 22 + (choices > 0 ? 42 : 0);
        // Scale is capped at 1.15 and otherwise fits the panel within a 12-pixel margin on each
        // side. On an 854 by 480 screen with height 190 the candidates are 1.15, about 1.38 and
        // 2.4, so the result is 1.15.
        float scale = Math.min(1.15F, Math.min(
                (screenWidth - 24.0F) / WIDTH,
                (screenHeight - 24.0F) / height));
        scale = Math.max(0.1F, scale);
        // The panel centers on 76% of screen height but stays at least 14 above the bottom and 10
        // below the top. Continuing the example, min(247.5, 255.55) gives y = 247.5, and x = (854
        // - 690) / 2 = 82.
        float y = Math.max(10.0F, Math.min(screenHeight - height * scale - 14.0F,
                screenHeight * 0.76F - height * scale / 2.0F));
        return new Layout((screenWidth - WIDTH * scale) / 2.0F, y, scale, WIDTH, height);
    }

    public static Layout layout(GuiGraphics graphics, Component text, int choices) {
        return layout(graphics.m_280182_(), graphics.m_280206_(), text, choices);
    }

    public static Layout draw(GuiGraphics graphics, Component name, Component text, int choices) {
        return draw(graphics, theme(name), name, text, choices);
    }

    public static Layout draw(GuiGraphics graphics, Theme theme, Component name, Component text, int choices) {
        Minecraft minecraft = Minecraft.m_91087_();
        Layout panel = layout(graphics, text, choices);
        int width = panel.width();
        int height = panel.height();

        // Because of this translate and scale, everything up to the matching pop at the end is in
        // unscaled panel units.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(panel.x(), panel.y(), 0);
        graphics.m_280168_().m_85841_(panel.scale(), panel.scale(), 1);
        // Five faint rectangles, each one unit smaller than the last, stack so the shadow darkens
        // toward the panel. It reaches 2 units above the panel and 5 below it.
        for (int shadow = 5; shadow > 0; shadow--) {
            graphics.m_280509_(-shadow, 3 - shadow, width + shadow, height + shadow, 0x0C000000);
        }

        graphics.m_280024_(0, 0, width, height, 0xF4000000 | theme.top, 0xFA000000 | theme.bottom);
        graphics.m_280024_(3, 3, width - 3, 57, 0x552A3143, 0x00323B4C);
        // Sparse speckle texture across the panel
        for (int x = 10; x < width - 10; x += 11) {
            for (int y = 9; y < height - 8; y += 13) {
                if (Math.floorMod(x * 17 + y * 29, 7) < 2) graphics.m_280509_(x, y, x + 1, y + 1, 0x0CFFFFFF);
            }
        }
        frame(graphics, 1, 1, width - 2, height - 2, 0xD0000000 | theme.gold);
        frame(graphics, 5, 5, width - 10, height - 10, 0x45000000 | theme.accent);

        // dx and dy of ±1 mirror the corner figure so it points inward from each corner, 9 units
        // from the edges.
        for (int left : new int[] { 0, 1 }) for (int top : new int[] { 0, 1 }) {
            corner(graphics, left == 0 ? 9 : width - 9, top == 0 ? 9 : height - 9,
                    left == 0 ? 1 : -1, top == 0 ? 1 : -1, theme.gold);
        }

        for (int side : new int[] { -1, 1 }) {
            int x1 = width / 2 + side * 30;
            // For width 600 the divider halves run from x 330 to 532 and from 270 to 68.
            int x2 = width / 2 + side * (width / 2 - 68);
            line(graphics, x1, 55, x2, 55, 0x77000000 | theme.gold);
            diamond(graphics, width / 2 + side * 35, 55, 2, 0xFF000000 | theme.gold);
        }
        diamond(graphics, width / 2, 55, 4, 0xFF000000 | theme.gold);
        line(graphics, width / 2, 48, width / 2, 62, 0xFF000000 | theme.gold);
        crest(graphics, theme, 38, 31);
        crest(graphics, theme, width - 38, 31);

        // The key uses the enum name, so ALO and ADE get separate category keys even though they
        // share a font.
        MutableComponent category = Component.m_237115_("dialogue.belnerix.theme." +
                theme.name().toLowerCase(Locale.ROOT));
        centered(graphics, ReadingFonts.body(category), width / 2, 11.0F, 0.66F,
                0xFF000000 | theme.accent, width - 150);
        // The title is a copy of the name with the theme's boss font set, and the m_131155_ style
        // flag is on only for ORION.
        MutableComponent title = name.m_6881_().m_130938_(style -> style
                .m_131150_(new ResourceLocation("belnerix", "boss_" + theme.font))
                .m_131155_(theme == Theme.ORION));
        centered(graphics, title, width / 2, 28.0F, 1.08F, 0xFF000000 | theme.gold, width - 152);

        int y = BODY;
        // Wrapping at width - 96 must give the line count that layout measured, or the text runs
        // past the height it reserved.
        for (FormattedCharSequence line : minecraft.f_91062_.m_92923_(ReadingFonts.body(text), width - 96)) {
            graphics.m_280649_(minecraft.f_91062_, line, 48, y, 0xFFF0EBDF, false);
            y += LINE;
        }
        // With no choices there is no button row, so a small ornament marks the bottom instead.
        if (choices == 0) {
            line(graphics, width / 2 - 22, height - 11, width / 2 + 22, height - 11, 0x55000000 | theme.gold);
            diamond(graphics, width / 2, height - 11, 2, 0xCC000000 | theme.gold);
        }
        graphics.m_280168_().m_85849_();
        return panel;
    }

    private static void centered(GuiGraphics graphics, Component text, float x, float y, float size, int color, int maxWidth) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Text wider than maxWidth shrinks to fit: a 500-unit title with maxWidth 448 and size
        // 1.08 draws at 0.896. Math.max stops empty text from dividing by zero.
        float scale = Math.min(size, maxWidth / (float) Math.max(1, font.m_92852_(text)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        // Drawing at minus half the unscaled width after the translate centers the text on x at
        // any scale.
        graphics.m_280614_(font, text, -font.m_92852_(text) / 2, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private static void frame(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    private static void corner(GuiGraphics graphics, int x, int y, int dx, int dy, int color) {
        line(graphics, x, y, x + dx * 20, y, 0xFF000000 | color);
        line(graphics, x, y, x, y + dy * 20, 0xFF000000 | color);
        line(graphics, x + dx * 5, y + dy * 5, x + dx * 13, y + dy * 5, 0x99000000 | color);
        line(graphics, x + dx * 13, y + dy * 5, x + dx * 13, y + dy * 13, 0x99000000 | color);
        diamond(graphics, x + dx * 4, y + dy * 4, 2, 0xFF000000 | color);
    }

    private static void line(GuiGraphics graphics, double x1, double y1, double x2, double y2, int color) {
        // Steps equal the longer axis span rounded up, at least 1, and steps + 1 points are
        // plotted, so a zero-length line still draws one pixel. From (0,0) to (3,1) the points are
        // (0,0), (1,0), (2,1), (3,1).
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1))));
        for (int i = 0; i <= steps; i++) {
            int x = (int) Math.round(x1 + (x2 - x1) * i / steps);
            int y = (int) Math.round(y1 + (y2 - y1) * i / steps);
            graphics.m_280509_(x, y, x + 1, y + 1, color);
        }
    }

    private static void diamond(GuiGraphics graphics, int x, int y, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // The half-width shrinks by one per row away from the center, so radius 2 gives rows
            // 1, 3, 5, 3 and 1 pixels wide.
            int width = radius - Math.abs(dy);
            graphics.m_280509_(x - width, y + dy, x + width + 1, y + dy + 1, color);
        }
    }

    private static void ellipse(GuiGraphics graphics, double x, double y, double radiusX, double radiusY,
            double tilt, int color) {
        double cosTilt = Math.cos(tilt);
        double sinTilt = Math.sin(tilt);
        // 48 chords of π/24 close the full turn, and each point is rotated by tilt about the
        // center.
        for (int i = 0; i < 48; i++) {
            double angle = i * Math.PI / 24.0;
            double nextAngle = (i + 1) * Math.PI / 24.0;
            line(graphics,
                    x + radiusX * Math.cos(angle) * cosTilt - radiusY * Math.sin(angle) * sinTilt,
                    y + radiusX * Math.cos(angle) * sinTilt + radiusY * Math.sin(angle) * cosTilt,
                    x + radiusX * Math.cos(nextAngle) * cosTilt - radiusY * Math.sin(nextAngle) * sinTilt,
                    y + radiusX * Math.cos(nextAngle) * sinTilt + radiusY * Math.sin(nextAngle) * cosTilt,
                    color);
        }
    }

    private static void crest(GuiGraphics graphics, Theme theme, int x, int y) {
        int color = 0xD9000000 | theme.gold;
        int shadow = 0x99000000 | theme.accent;
        // Every crest starts with a circle of radius 18 in the accent color, then adds its theme's
        // figure inside it.
        ellipse(graphics, x, y, 18, 18, 0, shadow);
        switch (theme) {
            case COEUS -> {
                ellipse(graphics, x, y, 15, 6, -0.55, color);
                ellipse(graphics, x, y, 6, 15, 0.35, shadow);
                line(graphics, x, y - 17, x, y + 17, color);
                line(graphics, x - 9, y, x + 9, y, color);
                diamond(graphics, x, y, 3, 0xFFECD9A8);
            }
            case ORION -> {
                for (int i = 0; i < 35; i++) {
                    // 35 chords of 0.07 radians trace an arc of radius 14, from about -1.19 to
                    // 1.26 radians, around a center shifted 4 units left.
                    double angle = (i - 17) * 0.07;
                    line(graphics, x - 4 + 14 * Math.cos(angle), y + 14 * Math.sin(angle),
                            x - 4 + 14 * Math.cos(angle + 0.07), y + 14 * Math.sin(angle + 0.07), color);
                }
                line(graphics, x + 6, y - 13, x + 6, y + 13, shadow);
                line(graphics, x - 14, y + 11, x + 14, y - 11, color);
                diamond(graphics, x - 8, y - 9, 2, color);
            }
            case KYKNOS -> {
                for (int side : new int[] { -1, 1 }) for (int i = 0; i < 4; i++) {
                    // Four strokes per side each start higher and end higher and nearer the center
                    // than the one before.
                    line(graphics, x + side * 2, y + 7 - i * 2, x + side * (15 - i * 2), y - 7 - i, color);
                }
                line(graphics, x, y + 8, x, y - 8, color);
                ellipse(graphics, x + 3, y - 9, 3, 3, 0, color);
                line(graphics, x - 12, y + 12, x + 12, y + 12, shadow);
            }
            case ALO, ADE -> {
                ellipse(graphics, x, y, 11, 14, 0, color);
                for (int side : new int[] { -1, 1 }) {
                    line(graphics, x + side * 5, y - 13, x + side * 14, y + 9, color);
                    line(graphics, x + side * 14, y + 9, x + side * 4, y + 13, color);
                }
                line(graphics, x - 8, y, x + 8, y, shadow);
                // ALO and ADE share the figure and differ only in theme colors and this diamond's
                // radius.
                diamond(graphics, x, y, theme == Theme.ALO ? 4 : 3, 0xEE000000 | theme.accent);
            }
        }
    }

    public static Button choice(Layout panel, Theme theme, int index, Component text, Button.OnPress action) {
        // The buttons sit in two columns. For width 600 each button is 245 units wide, index 0
        // starts at 48 and index 1 at 48 + 245 + 14 = 307, ending 48 from the right edge. All
        // results are in screen pixels.
        int width = (int) ((panel.width() - 110) / 2.0F * panel.scale());
        int height = Math.max(18, (int) (28.0F * panel.scale()));
        int x = (int) (panel.x() + (48.0F + index * ((panel.width() - 110) / 2.0F + 14.0F)) * panel.scale());
        // The row sits 40 units above the panel bottom, inside the 42 units that layout added for
        // choices.
        int y = (int) (panel.y() + (panel.height() - 40) * panel.scale());
        return new Button(x, y, width, height, ReadingFonts.body(text), action, narration -> narration.get()) {
            @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                boolean hovered = m_198029_();
                int left = m_252754_();
                int top = m_252907_();
                int right = left + m_5711_();
                int bottom = top + m_93694_();
                // Index 0 starts from the top color and other indices from the bottom color.
                // Hovering raises the alpha and brightens the frame.
                graphics.m_280024_(left, top, right, bottom,
                        (hovered ? 0xEE000000 : 0xDD000000) | (index == 0 ? theme.top : theme.bottom),
                        0xF0000000 | theme.bottom);
                frame(graphics, left, top, m_5711_(), m_93694_(), (hovered ? 0xFF000000 : 0x88000000) | theme.gold);
                if (hovered) {
                    graphics.m_280509_(left + 2, top + 2, right - 2, top + 3, 0x88000000 | theme.accent);
                    graphics.m_280509_(left + 2, bottom - 3, right - 2, bottom - 2, 0x88000000 | theme.accent);
                }
                // The label uses the smaller of 0.88 times the panel scale and the scale that fits
                // the text in the button width minus 18.
                float scale = Math.min(panel.scale() * 0.88F,
                        (m_5711_() - 18.0F) / Math.max(1, Minecraft.m_91087_().f_91062_.m_92852_(m_6035_())));
                centered(graphics, m_6035_(), left + m_5711_() / 2.0F,
                        top + m_93694_() / 2.0F - 6 * panel.scale(), scale,
                        hovered ? 0xFFFFE7B1 : index == 0 ? 0xFFF0E1BD : 0xFFC2C8D2, m_5711_() - 18);
            }
        };
    }

    private DialoguePanel() {
    }

    /**
     * x and y are the screen position of the top-left corner, and width and height are unscaled
     * panel units.
     */
    public record Layout(float x, float y, float scale, int width, int height) {
    }
}
