/*
 * Shows a paged catalog of knowledge entries in six volumes, plus a reading view that reveals one
 * entry's prose over time. Everything is laid out on a fixed 640×600 canvas, which is scaled to
 * fit the window and centred by ox and oy. Mouse positions are mapped back into that canvas before
 * widgets see them. m_7856_ rebuilds the entry list from KnowledgeView's catalog and recreates the
 * buttons, and each button handler changes volume, page or reading and then calls it again.
 * m_86600_ rebuilds when KnowledgeView's revision moves and advances reveal, which m_88315_ turns
 * into a prefix of the prose to wrap and draw.
 */
package dev.belnerix.castalia.knowledge;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.belnerix.castalia.CastalianSpringProgressScreen;
import dev.belnerix.media.client.NarrativeText;
import dev.belnerix.media.client.ReadingFontMetrics;
import dev.belnerix.media.client.ReadingFonts;
import dev.belnerix.media.client.ReadingWrap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class KnowledgeScreen extends Screen {
    /**
     * Canvas size in virtual pixels. The paper texture fills it, and the scale factor is derived
     * from it.
     */
    private static final int W = 640;
    private static final int H = 600;
    /**
     * LEFT, RIGHT, TOP and BOTTOM bound the text area: the clip rectangle for prose, the
     * click-to-reveal zone, and the base for the row and tab positions.
     */
    private static final int LEFT = 74;
    private static final int RIGHT = 566;
    private static final int TOP = 214;
    private static final int BOTTOM = 500;
    private static final float BODY_SCALE = 1.60f;
    /**
     * Vertical step between wrapped body lines in canvas pixels; maxScroll multiplies the line
     * count by it.
     */
    private static final int BODY_LINE_HEIGHT = 28;

    private final Screen parent;
    /**
     * Entry whose prose is shown, or null while the catalog list is shown; m_7856_ replaces it
     * with the matching catalog row on every rebuild.
     */
    private CompoundTag reading;
    /**
     * Multiplies the fixed body scale by the reading font's body metric, so the wrap width and the
     * line scaling both follow the chosen font.
     */
    private static float bodyScale() { return BODY_SCALE * ReadingFontMetrics.body(); }
    /**
     * Selected volume 1–6, matched against each row's category tag.
     */
    private int volume = 1;
    private int page;
    private int scroll;
    /**
     * Number of prose code points shown. It grows by 2 per tick and jumps to Integer.MAX_VALUE / 2
     * on a click or key, leaving ample room for further +2 steps.
     */
    private int reveal;
    /**
     * Canvas-to-window factor, with ox and oy as the window position of the canvas corner; every
     * mouse handler divides by it.
     */
    private float scale;
    private float ox;
    private float oy;
    /**
     * KnowledgeView revision seen at the last rebuild; m_86600_ compares it to detect new data.
     */
    private long revision;
    private final List<CompoundTag> entries = new ArrayList<>();
    /**
     * Lines wrapped during the last frame; maxScroll reads them, so scroll limits follow what was
     * last drawn.
     */
    private List<FormattedCharSequence> textLines = List.of();

    public KnowledgeScreen(Screen parent) { this(parent, null); }

    /**
     * With an entry, the screen opens directly in reading mode on that entry's volume, taken from
     * its category tag.
     */
    public KnowledgeScreen(Screen parent, CompoundTag entry) {
        super(tr("title"));
        this.parent = parent;
        this.reading = entry == null ? null : entry.m_6426_();
        if (entry != null) volume = entry.m_128451_("category");
    }

    /**
     * Every key gets the "knowledge.belnerix." prefix, so "tab.3" becomes
     * "knowledge.belnerix.tab.3".
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("knowledge.belnerix." + key, args);
    }

    @Override public boolean m_7043_() { return false; }

    @Override protected void m_7856_() {
        // Fits the canvas with a 6-pixel margin on each side and never enlarges it. For a 480×400
        // window: min(468/640, 388/600) = 0.6467, so ox ≈ 33 and oy = 6.
        scale = Math.min(1f, Math.min((f_96543_ - 12f) / W, (f_96544_ - 12f) / H));
        ox = (f_96543_ - W * scale) / 2f;
        oy = (f_96544_ - H * scale) / 2f;
        m_169413_();
        entries.clear();
        // The revision is recorded before the catalog is read, so any later update triggers
        // another rebuild in m_86600_.
        revision = KnowledgeView.revision();
        for (CompoundTag row : KnowledgeView.catalog()) {
            // Refresh the open entry from the latest catalog row.
            if (reading != null && row.m_128461_("id").equals(reading.m_128461_("id"))) reading = row.m_6426_();
            if (row.m_128451_("category") == volume) entries.add(row);
        }
        // Volume 6 stays empty until the afterglow is open.
        if (volume == 6 && !KnowledgeView.afterglow()) {
            // Clearing reading as well drops an entry opened through the constructor back to the
            // locked-volume message.
            entries.clear();
            reading = null;
        }
        // Negative stages sort last; then by order and id.
        entries.sort(Comparator.comparingInt((CompoundTag row) ->
                row.m_128451_("minimum_stage") < 0 ? Integer.MAX_VALUE
                        : row.m_128451_("minimum_stage"))
                .thenComparingInt(row -> row.m_128451_("order"))
                .thenComparing(row -> row.m_128461_("id")));

        // Six tabs 83 pixels apart and 77 wide; tab 6 starts at 489 and ends at 566, which is
        // RIGHT. tabVolume is a per-iteration copy because the lambda cannot capture the changing
        // i.
        for (int i = 1; i <= 6; i++) {
            int tabVolume = i;
            m_142416_(button(tr("tab." + i), LEFT + (i - 1) * 83, 136, 77, b -> {
                // Switching volume resets page, reading and scroll so no stale position carries
                // over.
                volume = tabVolume; page = 0; reading = null; scroll = 0; m_7856_();
            }));
        }
        // Back leaves the reading view first; only from the list does it return to the parent
        // screen.
        m_142416_(button(tr("back"), LEFT, 532, 74, b -> {
            if (reading != null) { reading = null; scroll = 0; m_7856_(); } else m_7379_();
        }));
        m_142416_(button(tr("close"), 492, 532, 74, b -> m_7379_()));
        if (reading == null) {
            // Clamps page when a rebuild shrinks the list. With 13 entries the last page index is
            // 12 / 6 = 2; an empty list gives 0.
            page = Math.min(page, Math.max(0, (entries.size() - 1) / 6));
            // Six rows per page, 44 pixels apart from TOP, so rows sit at 214 through 434.
            for (int i = page * 6; i < Math.min(entries.size(), page * 6 + 6); i++) {
                final CompoundTag entry = entries.get(i);
                int y = TOP + (i % 6) * 44;
                // Status priority: learned, then any row naming an unlocking oracle, then
                // available, else locked.
                MutableComponent status = tr(entry.m_128471_("learned") ? "catalog.learned"
                        : entry.m_128441_("oracle_title") ? "catalog.oracle_locked"
                        : entry.m_128471_("available") ? "catalog.available" : "catalog.locked");
                MutableComponent label = Component.m_237115_(entry.m_128461_("title"))
                        .m_130946_(" · ").m_7220_(status);
                m_142416_(button(label, 86, y, 468, b -> {
                    // Opening an entry resets reveal so its prose animates from the start.
                    reading = entry.m_6426_(); reveal = 0; scroll = 0; m_7856_();
                }));
            }
            // (size + 5) / 6 is the page count, e.g. 13 entries give 3. floorMod wraps from page 0
            // back to page 2, and the next button wraps from 2 to 0.
            if (entries.size() > 6) {
                m_142416_(button(Component.m_237113_("‹"), 252, 532, 42, b -> { page = Math.floorMod(page - 1, (entries.size() + 5) / 6); m_7856_(); }));
                m_142416_(button(Component.m_237113_("›"), 346, 532, 42, b -> { page = (page + 1) % ((entries.size() + 5) / 6); m_7856_(); }));
            }
        }
    }

    private Button button(Component label, int x, int y, int width, Button.OnPress action) {
        // Buttons are 26 high. Those below y = 520 (back, close and paging) get the more opaque
        // fill.
        return new Button(x, y, width, 26, ReadingFonts.body(label), action, s -> s.get()) {
            @Override public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(),
                        m_252907_() > 520 ? (m_198029_() ? 0xFFF7E6BE : 0xF2E9D5AC)
                                : m_198029_() ? 0x99DBBE87 : 0x55E4CAA0);
                g.m_280509_(m_252754_(), m_252907_() + m_93694_() - 1, m_252754_() + m_5711_(), m_252907_() + m_93694_(), 0x99765531);
                // Shrinks the label to the button width minus 12, capped at 1.10 times the body
                // metric. A 500-wide label in a 468-wide button gets at most 456 / 500 = 0.912.
                float labelScale = Math.min(1.10f * ReadingFontMetrics.body(),
                        (m_5711_() - 12f) / Math.max(1, f_96547_.m_92852_(m_6035_())));
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(m_252754_() + m_5711_() / 2f, m_252907_() + 6, 0);
                g.m_280168_().m_85841_(labelScale, labelScale, 1f);
                // Drawing at minus half the label width after translating to the button centre
                // keeps the label centred at any scale.
                g.m_280614_(f_96547_, m_6035_(), -f_96547_.m_92852_(m_6035_()) / 2, 0, 0x654522, false);
                g.m_280168_().m_85849_();
            }
        };
    }

    @Override public void m_86600_() {
        // Rebuilds when KnowledgeView has received new data or been cleared since the last
        // rebuild.
        if (revision != KnowledgeView.revision()) m_7856_();
        // Reveal two characters per tick.
        if (reading != null) reveal += 2;
    }

    private void centered(GuiGraphics g, Component text, int y, float size) {
        // Apply the heading font before measuring.
        text = ReadingFonts.heading(text);
        // Caps the scale so the text fits the 492-pixel text width. A 600-wide heading with size
        // 1.07 gets min(1.07 × metric, 0.82).
        float textScale = Math.min(size * ReadingFontMetrics.heading(), (float) (RIGHT - LEFT) / Math.max(1, f_96547_.m_92852_(text)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(W / 2f, y, 0);
        g.m_280168_().m_85841_(textScale, textScale, 1f);
        g.m_280614_(f_96547_, text, -f_96547_.m_92852_(text) / 2, 0, 0x70502B, false);
        g.m_280168_().m_85849_();
    }

    private boolean readable() {
        // Requires a string-typed body (tag type 8). Rows from KnowledgeView's catalog carry the
        // learned flag, so for them only learned rows qualify.
        return reading != null && reading.m_128425_("body", 8)
                && (!reading.m_128441_("learned") || reading.m_128471_("learned"));
    }

    private Component prose() {
        // Only valid while reading is non-null; full() guards this. Fallback order: body, oracle
        // hint, required-oracle message, learn prompt, then the future-stage message.
        return readable() ? KnowledgeProse.component(reading.m_128461_("body"))
                : reading.m_128441_("oracle_hint")
                ? Component.m_237115_(reading.m_128461_("oracle_hint"))
                : reading.m_128441_("oracle_title")
                ? tr("catalog.oracle_required", Component.m_237115_(reading.m_128461_("oracle_title")))
                : reading.m_128471_("available")
                ? tr("catalog.learn")
                : tr("catalog.future", tr("stage." + reading.m_128451_("minimum_stage")));
    }

    private String full() { return reading == null ? "" : prose().getString(); }

    /**
     * 286 is BOTTOM − TOP, the visible height; 15 lines take 420 pixels and allow a scroll of 134.
     */
    private int maxScroll() { return Math.max(0, textLines.size() * BODY_LINE_HEIGHT - 286); }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        // Everything up to the matching pop is drawn in canvas coordinates.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(ox, oy, 0f);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        RenderSystem.enableBlend();
        graphics.m_280246_(1f, 1f, 1f, 1f);
        graphics.m_280411_(CastalianSpringProgressScreen.PAPER, 0, 0, W, H, 0f, 0f, 1024, 1280, 1024, 1280);
        centered(graphics, f_96539_, 96, 1.07f);
        centered(graphics, reading == null ? tr("volume." + volume) : Component.m_237115_(reading.m_128461_("title")), 177, 1.15f);
        // Volume 6 shows afterglow status; the list shows the current stage; an entry shows its
        // lesson stage, or the legacy label when its stage is negative.
        Component stage = volume == 6 ? tr(KnowledgeView.afterglow() ? "afterglow.open" : "catalog.oracle_locked")
                : reading == null ? tr("stage.current", tr("stage." + KnowledgeView.stage()))
                : reading.m_128451_("minimum_stage") < 0 ? tr("stage.legacy")
                : tr("stage.lesson", tr("stage." + reading.m_128451_("minimum_stage")));
        centered(graphics, stage, 195, .72f);
        graphics.m_280509_(LEFT - 8, 206, RIGHT + 8, BOTTOM + 6, 0xCDF8E8C9);
        if (reading != null) {
            String full = full();
            // Turns reveal into a char offset without splitting surrogate pairs, capped at the
            // code point count; reveal 10 on a 6-code-point text gives full.length().
            int end = full.offsetByCodePoints(0, Math.min(reveal, full.codePointCount(0, full.length())));
            // Wrap the revealed prose in the body font at the scaled width.
            textLines = ReadingWrap.lines(f_96547_, ReadingFonts.body(
                    NarrativeText.slice(prose(), 0, end)), (int)((RIGHT - LEFT - 80) / bodyScale()));
            // Re-clamped each frame because the line count changes as reveal grows. The wrap width
            // above is (492 − 80) / 1.6 = 257 at a body metric of 1.
            scroll = Math.min(scroll, maxScroll());
            // This rectangle is given in window coordinates, converted with ox, oy and scale,
            // unlike the canvas coordinates used for drawing.
            graphics.m_280588_((int)(ox + LEFT * scale), (int)(oy + TOP * scale), (int)(ox + RIGHT * scale), (int)(oy + BOTTOM * scale));
            // Lines start at TOP shifted up by scroll.
            int y = TOP - scroll;
            for (FormattedCharSequence line : textLines) {
                // Scale each line around its own origin.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(LEFT + 40f, y, 0f);
                graphics.m_280168_().m_85841_(bodyScale(), bodyScale(), 1f);
                graphics.m_280649_(f_96547_, line, 0, 0, 0x402B1B, false);
                graphics.m_280168_().m_85849_();
                y += BODY_LINE_HEIGHT;
            }
            graphics.m_280618_();
            graphics.m_280509_(154, 505, 486, 526, 0xF2E9D5AC);
            // The footer prompts to reveal until the whole text is shown, then offers reread or
            // the reason the entry is unread.
            centered(graphics, tr(end < full.length() ? "reveal"
                    : readable() ? "reread" : reading.m_128441_("oracle_hint")
                    ? "catalog.voyage_unread"
                    : reading.m_128441_("oracle_title")
                    ? "catalog.oracle_unread" : "catalog.unread"), 509, .7f);
        } else if (entries.isEmpty()) {
            // The empty-list message is wrapped at 460 canvas pixels without body scaling.
            textLines = ReadingWrap.lines(f_96547_, ReadingFonts.body(tr(volume == 6 && !KnowledgeView.afterglow() ? "afterglow.required" : "empty")), RIGHT - LEFT - 32);
            int y = 262;
            for (FormattedCharSequence line : textLines) { graphics.m_280649_(f_96547_, line, LEFT + 16, y, 0x6E583B, false); y += 22; }
        }
        // Page indicator, e.g. "2 / 3" for the second of three pages.
        if (reading == null && entries.size() > 6) centered(graphics, Component.m_237113_((page + 1) + " / " + ((entries.size() + 5) / 6)), 538, .75f);
        // Pass the cursor in canvas coordinates.
        super.m_88315_(graphics, (int)((mouseX - ox) / scale), (int)((mouseY - oy) / scale), partial);
        graphics.m_280168_().m_85849_();
        graphics.m_280246_(1f, 1f, 1f, 1f);
    }

    /**
     * Returns to the screen that opened this one; used by back and close.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override public boolean m_6375_(double mouseX, double mouseY, int mouseButton) {
        double vx = (mouseX - ox) / scale;
        double vy = (mouseY - oy) / scale;
        // Inside the text area while reading, a click only completes the reveal and is consumed;
        // other clicks reach widgets in canvas coordinates.
        if (reading != null && vx >= LEFT && vx <= RIGHT && vy >= TOP && vy <= BOTTOM) {
            reveal = Integer.MAX_VALUE / 2; return true;
        }
        return super.m_6375_(vx, vy, mouseButton);
    }

    @Override public boolean m_6348_(double mouseX, double mouseY, int mouseButton) {
        // Releases must use the same canvas mapping as clicks.
        return super.m_6348_((mouseX - ox) / scale, (mouseY - oy) / scale, mouseButton);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolls 24 canvas pixels per wheel notch, clamped to 0..maxScroll.
        scroll = Mth.m_14045_(scroll - (int)(delta * 24), 0, maxScroll());
        return true;
    }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys 32 and 257 complete the reveal, but only while reading.
        if (reading != null && (keyCode == 32 || keyCode == 257)) { reveal = Integer.MAX_VALUE / 2; return true; }
        if (keyCode == 264 || keyCode == 265 || keyCode == 266 || keyCode == 267) {
            // 264 scrolls down 24, 265 up 24, 266 up 240 and 267 down 240, all clamped like the
            // wheel.
            int delta = keyCode == 264 ? 24 : keyCode == 265 ? -24 : keyCode == 266 ? -240 : 240;
            scroll = Mth.m_14045_(scroll + delta, 0, maxScroll());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
