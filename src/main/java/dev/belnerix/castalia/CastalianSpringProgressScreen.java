/*
 * Renders a read-only journal screen from a progress snapshot tag, paging through an overview,
 * oracle chapters, one page per patron and any extension pages. The constructor calls plan, which
 * fixes the page list once; build then turns the current page into wrapped text rows. Each page
 * change, tab click or init call rebuilds the rows and clamps the scroll offset. The whole journal
 * is laid out in fixed 640 by 600 units and drawn through one scale and offset, so mouse input is
 * mapped back into those units before it reaches the buttons.
 */
package dev.belnerix.castalia;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.belnerix.castalia.knowledge.KnowledgeScreen;
import dev.belnerix.castalia.knowledge.TrialKnowledge;
import dev.belnerix.media.client.ReadingFonts;
import dev.belnerix.media.client.ReadingWrap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class CastalianSpringProgressScreen extends Screen {
    public static final ResourceLocation PAPER = new ResourceLocation("belnerix", "textures/gui/oracle_fragment_reading_bg.png");
    /**
     * W and H are the journal's size in its own units; LEFT, RIGHT, TOP and BOTTOM bound the
     * scrolling text area (492 wide, 330 tall), and GUTTER separates the two columns on patron
     * pages.
     */
    private static final int W = 640, H = 600, LEFT = 74, RIGHT = 566, TOP = 180, BOTTOM = 510, GUTTER = 20;
    private final CompoundTag snapshot;
    /**
     * Built once by plan and never changed afterwards, so page always indexes into the same list.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * The current page's text rows in drawing order; cleared and refilled by buildRows.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * section is the column that newly added rows go to: 0 for single-column pages, 1 for trials
     * and 2 for receipts.
     */
    private int page, scroll, section;
    private boolean columns;
    /**
     * scale and origin map journal units to screen pixels and are set in init.
     */
    private float scale = 1.0F, originX, originY;
    private float density = 1.0F;

    public CastalianSpringProgressScreen(CompoundTag tag) { super(ReadingFonts.heading(tr("title"))); snapshot = tag.m_6426_(); plan(); }
    private record Page(String kind, Component title, List<CompoundTag> entries) {}
    /**
     * height is the row's vertical advance, scale is the text scale used to draw it, and rule asks
     * for a small bar in the left margin.
     */
    private record Row(FormattedCharSequence text, int color, int height, int section, float scale, boolean rule) {}
    private static MutableComponent tr(String key, Object... args) { return Component.m_237110_("gui.belnerix.castalia." + key, args); }
    @Override public boolean m_7043_() { return false; }
    public CompoundTag snapshot() { return snapshot.m_6426_(); }
    public int page() { return page; }
    public int pageCount() { return pages.size(); }

    /**
     * Page order: overview, core oracles, one page per patron, oracles grouped by patron in the
     * snapshot's patron order, the remaining oracles, then extensions.
     */
    private void plan() {
        pages.add(new Page("overview", tr("overview"), List.of()));
        List<CompoundTag> core = new ArrayList<>(), other = new ArrayList<>(); Map<String, List<CompoundTag>> gods = new LinkedHashMap<>();
        for (Tag tag : snapshot.m_128437_("patrons", 10)) gods.put(((CompoundTag) tag).m_128461_("id"), new ArrayList<>());
        // Oracles naming a patron in their id go to that patron's chapter; the four main ones form the core chapter.
        for (Tag tag : snapshot.m_128437_("oracles", 10)) { CompoundTag oracle = (CompoundTag) tag; String id = oracle.m_128461_("id"); boolean found = false;
            // Matches ":<patron>_" inside the id, so "belnerix:hebe_cup" files under patron
            // "hebe". The first matching patron in snapshot order wins.
            for (Map.Entry<String, List<CompoundTag>> god : gods.entrySet()) if (id.contains(":" + god.getKey() + "_")) { god.getValue().add(oracle); found = true; break; }
            // Only these four ids count as core; any unmatched id falls through to the other
            // chapter.
            if (!found) { if (id.endsWith(":gods_eye") || id.endsWith(":stone_oath") || id.endsWith(":mortal_shadow") || id.endsWith(":unquenched_flame")) core.add(oracle); else other.add(oracle); } }
        // The core chapter passes always as true, so it keeps one empty page even when no oracle
        // is core.
        catalog("core", tr("chapter.main"), core, true);
        for (Tag tag : snapshot.m_128437_("patrons", 10)) { CompoundTag patron = (CompoundTag) tag; pages.add(new Page("patron", tr("patron." + patron.m_128461_("id")), List.of(patron))); }
        // Patrons with no matching oracles get no page here, because catalog adds nothing for an
        // empty list unless always is set.
        for (Map.Entry<String, List<CompoundTag>> god : gods.entrySet()) catalog("oracles", tr("chapter.god", tr("patron." + god.getKey())), god.getValue(), false);
        catalog("oracles", tr("chapter.other"), other, false);
        for (Tag tag : snapshot.m_128437_("extensions", 10)) { CompoundTag extension = (CompoundTag) tag; pages.add(new Page("extension", Component.m_237115_(extension.m_128461_("title")), List.of(extension))); }
    }
    /**
     * Splits entries into pages of at most four under the same title; nine entries give pages
     * holding 4, 4 and 1.
     */
    private void catalog(String kind, Component title, List<CompoundTag> entries, boolean always) {
        if (entries.isEmpty() && always) pages.add(new Page(kind, title, List.of()));
        for (int i = 0; i < entries.size(); i += 4) pages.add(new Page(kind, title, List.copyOf(entries.subList(i, Math.min(i + 4, entries.size())))));
    }

    private int trialWidth() { return 292; }
    /**
     * 566 - 74 - 20 - 292 - 8 leaves 172 units for the receipts column.
     */
    private int recordWidth() { return RIGHT - LEFT - GUTTER - trialWidth() - 8; }
    /**
     * Wraps one component into rows for the current section. The wrap width is divided by the text
     * scale so the scaled text still fits its column: body text at 1.30 in the 292-wide trial
     * column wraps at about 292 / (1.30 × metric) unscaled units. Row spacing is raised to at
     * least ceil(12 × size) + 5 so larger text never overlaps the next row.
     */
    private void line(Component component, int color, float padding, int spacing, boolean rule) {
        spacing = (int) Math.ceil(spacing * density);
        boolean head = component.m_7383_().m_131192_().equals(ReadingFonts.HEADING);
        float size = padding * density * (head ? dev.belnerix.media.client.ReadingFontMetrics.heading() : dev.belnerix.media.client.ReadingFontMetrics.body());
        // Example: with size 1.5, the spacing becomes at least 18 + 5 = 23.
        spacing = Math.max(spacing, Mth.m_14167_(12.0F * size) + 5);
        Component styled = head ? component : ReadingFonts.body(component);
        int width = columns ? (section == 1 ? trialWidth() : recordWidth()) : 480;
        boolean first = true;
        // Only the first wrapped line of a heading carries the margin bar.
        for (FormattedCharSequence wrapped : ReadingWrap.lines(f_96547_, styled, (int) (width / size))) { rows.add(new Row(wrapped, color, spacing, section, size, rule && first)); first = false; }
    }
    private void body(Component component) { line(component, 0x402B1B, columns ? (section == 1 ? 1.30F : 1.18F) : 1.42F, columns ? 23 : 26, false); }
    private void detail(Component component) { line(component, 0x594125, columns ? 1.12F : 1.25F, columns ? 22 : 24, false); }
    private void heading(Component component) { line(ReadingFonts.heading(component), 0x765229, columns ? 1.03F : 1.18F, columns ? 26 : 29, true); }
    /**
     * An empty spacer row that still belongs to the current section, so it only pushes down its
     * own column.
     */
    private void space() { rows.add(new Row(FormattedCharSequence.f_13691_, 0, Math.round((columns ? 8 : 12) * density), section, 1.0F, false)); }

    @Override protected void m_7856_() {
        // Fits the journal into the window with a 6-pixel margin on each side and never scales
        // above 1. A 500 × 400 window gives min(488/640, 388/600), about 0.647.
        scale = Math.min(1.0F, Math.min((f_96543_ - 12.0F) / W, (f_96544_ - 12.0F) / H));
        originX = (f_96543_ - W * scale) / 2.0F; originY = (f_96544_ - H * scale) / 2.0F;
        // Button positions are in journal units; they line up on screen only because render and
        // the mouse handlers apply the same scale and origin.
        m_142416_(journalButton(Component.m_237113_("‹"), LEFT, 534, 36, b -> changePage(-1), ""));
        m_142416_(journalButton(tr("close"), 294, 534, 52, b -> m_7379_(), ""));
        m_142416_(journalButton(Component.m_237115_("knowledge.belnerix.library"), 365, 534, 114, b -> f_96541_.m_91152_(new KnowledgeScreen(this)), ""));
        m_142416_(journalButton(Component.m_237113_("›"), RIGHT - 36, 534, 36, b -> changePage(1), ""));
        String[] tabs = {"overview", "core", "patron", "oracles"};
        // Each tab jumps to the first page of its kind. If no page has that kind, the button is
        // made inactive.
        for (int i = 0; i < tabs.length; i++) { String kind = tabs[i]; int target = -1;
            for (int p = 0; p < pages.size(); p++) if (pages.get(p).kind.equals(kind)) { target = p; break; }
            // build runs last so the rows exist before the first frame.
            final int destination = target; Button button = journalButton(tr("tab." + kind), LEFT + i * 126, 124, 114, b -> { page = destination; scroll = 0; build(); }, kind); button.f_93623_ = target >= 0; m_142416_(button); } build();
    }
    /**
     * An empty kind marks a plain navigation button with a solid fill; a tab gets a lighter fill
     * and a darker underline while the current page has its kind.
     */
    private Button journalButton(Component label, int x, int y, int w, Button.OnPress action, String kind) {
        return new Button(x, y, w, 28, ReadingFonts.body(label), action, supplier -> supplier.get()) {
            @Override public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
                boolean active = !kind.isEmpty() && pages.get(page).kind.equals(kind);
                int color = f_93623_ ? 0x654522 : 0x9C896B;
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), kind.isEmpty() ? (m_198029_() ? 0xFFF7E6BE : 0xF2E9D5AC) : (m_198029_() ? 0x60B69354 : 0x24B69354));
                g.m_280509_(m_252754_(), m_252907_() + m_93694_() - 1, m_252754_() + m_5711_(), m_252907_() + m_93694_(), active ? 0xDD765229 : 0x65765229);
                // The label scale is capped so the label fits within the button width minus 10;
                // max(1, …) avoids dividing by zero for an empty label.
                float fs = Math.min(1.25F * dev.belnerix.media.client.ReadingFontMetrics.body(), (m_5711_() - 10.0F) / Math.max(1, f_96547_.m_92852_(m_6035_())));
                g.m_280168_().m_85836_(); g.m_280168_().m_252880_(m_252754_() + m_5711_() / 2.0F, m_252907_() + 6, 0.0F); g.m_280168_().m_85841_(fs, fs, 1.0F);
                g.m_280614_(f_96547_, m_6035_(), -f_96547_.m_92852_(m_6035_()) / 2, 0, color, false); g.m_280168_().m_85849_();
            }};
    }
    /**
     * floorMod wraps in both directions: going back from page 0 of 7 lands on page 6.
     */
    public void changePage(int direction) { page = Math.floorMod(page + direction, pages.size()); scroll = 0; build(); }
    /**
     * Two columns are used only on patron pages, and the scroll offset is clamped again after
     * rebuilding in case the new page is shorter.
     */
    private void build() { columns = pages.get(page).kind.equals("patron"); density = 1f; buildRows(); scroll = Math.min(scroll, maximumScroll()); }
    private void buildRows() {
        rows.clear(); section = 0; Page current = pages.get(page);
        if (current.kind.equals("overview")) {
            // Stage and knowledge stage are read as keys that select translated text.
            heading(tr("section.journey")); body(tr("stage", tr("stage." + snapshot.m_128461_("stage"))));
            body(Component.m_237110_("knowledge.belnerix.stage.current", Component.m_237115_("knowledge.belnerix.stage." + snapshot.m_128451_("knowledge_stage")))); space(); heading(tr("section.records"));
            body(tr("oracle_counts", snapshot.m_128451_("oracle_reads"), snapshot.m_128451_("oracle_grants")));
            body(tr("trial_counts", snapshot.m_128451_("trials_done"))); body(tr("artifact_counts", snapshot.m_128451_("replicas"), snapshot.m_128451_("divine"))); space();
            // Per-patron faith lines appear only once the snapshot marks faith as unlocked.
            if (snapshot.m_128471_("faith_unlocked")) { for (Tag tag : snapshot.m_128437_("patrons", 10)) { CompoundTag p = (CompoundTag) tag; detail(tr("faith_summary", Component.m_237115_(p.m_128461_("proof_name")), p.m_128451_("done"))); } space(); }
            heading(tr("objective")); body(tr("objective." + snapshot.m_128461_("stage")));
        } else if (current.kind.equals("patron")) {
            CompoundTag p = current.entries.get(0); if (!columns) { body(tr("locked")); return; }
            // Trials go to the left column (section 1); the receipts further down switch to
            // section 2.
            section = 1; heading(tr("section.trials"));
            for (Tag tag : p.m_128437_("trials", 10)) { CompoundTag trial = (CompoundTag) tag; boolean done = trial.m_128471_("done"), revealed = trial.m_128471_("revealed");
                // The patron id is upper-cased to find the enum constant; Enum.valueOf throws if
                // no constant has that name.
                dev.belnerix.faith.FaithPatron patron = dev.belnerix.faith.FaithPatron.valueOf(p.m_128461_("id").toUpperCase(java.util.Locale.ROOT));
                // Finished trials get a muted colour so they stand out from open ones.
                line(ReadingFonts.heading(TrialKnowledge.title(patron, trial.m_128451_("position"), revealed)), done ? 0x70795B : 0x71502A, 1.07F, 26, false);
                // The verse is split on line breaks, and each line becomes its own wrapped body
                // row.
                for (String line : TrialKnowledge.verse(patron, trial.m_128451_("position"), revealed).getString().split("\\n")) body(Component.m_237113_(line));
                // Hidden trials show only done or pending. Revealed ones show complete, or a
                // progress line chosen by the counter type; an empty counter gives the generic
                // incomplete text.
                if (!revealed) detail(Component.m_237115_(done ? "knowledge.belnerix.done" : "knowledge.belnerix.pending"));
                else if (done) detail(tr("complete"));
                else { String counter = trial.m_128461_("counter"); if (counter.isEmpty()) detail(tr("incomplete"));
                    else { detail(switch (counter) {
                        case "combat" -> tr("counter.combat", trial.m_128451_("current"), trial.m_128451_("seconds"));
                        // The ratio is formatted with three decimals in the root locale, so 0.5
                        // shows as 0.500 whatever the player's locale.
                        case "resilience" -> tr("counter.resilience", String.format(Locale.ROOT, "%.3f", trial.m_128459_("ratio")));
                        case "army" -> tr("counter.army", trial.m_128451_("current"), trial.m_128451_("types"));
                        default -> tr("counter.count", trial.m_128451_("current"), trial.m_128451_("goal"));
                    }); } } space(); }
            section = 2; heading(tr("section.receipts")); detail(Component.m_237115_(p.m_128461_("proof_name"))); space();
            status("proof", p.m_128471_("proof")); status("offering", p.m_128471_("legal_offering_completed"));
            // An accepted offering that is not yet completed shows a waiting note below the
            // receipts.
            if (p.m_128471_("legal_offering_accepted") && !p.m_128471_("legal_offering_completed")) detail(tr("awaiting_reward"));
            status("replica", p.m_128471_("legal_replica_received")); status("divine", p.m_128471_("legal_awakened_received")); space(); heading(tr("section.inventory"));
            detail(tr("inventory", tr(p.m_128471_("proof_held") ? "yes" : "no"), tr(p.m_128471_("replica_held") ? "yes" : "no"), tr(p.m_128471_("divine_held") ? "yes" : "no")));
            // The onward section appears only once a replica or awakened item has been received,
            // or a replica is held.
            if (p.m_128471_("legal_replica_received") || p.m_128471_("replica_held") || p.m_128471_("legal_awakened_received")) {
                space(); heading(tr("section.onward")); detail(tr("achilles".equals(p.m_128461_("id")) ? "forge_achilles" : "forge_future"));
                if (p.m_128471_("awakening_implemented")) { detail(tr("awakening." + p.m_128461_("id")));
                    // Only the hebe patron shows a blessing count, and only when awakening is
                    // implemented for it.
                    if ("hebe".equals(p.m_128461_("id"))) detail(tr("blessings", p.m_128451_("blessings"), tr(p.m_128471_("armed") ? "recorded" : "no_record")));
                } else detail(tr("awakening_future"));
            }
        } else if (current.kind.equals("extension")) {
            // Extension lines are read as a list of strings (tag type 8), and each string is used
            // as a translation key.
            for (Tag tag : current.entries.get(0).m_128437_("lines", 8)) body(Component.m_237115_(tag.m_7916_()));
        } else {
            for (CompoundTag oracle : current.entries) {
                // Read takes precedence over granted; an oracle that is neither is shown as
                // absent.
                heading(Component.m_237115_(oracle.m_128461_("title"))); body(tr(oracle.m_128471_("read") ? "oracle.read" : oracle.m_128471_("granted") ? "oracle.unread" : "oracle.absent"));
                status("story_earned", oracle.m_128471_("earned")); detail(tr("possession", tr(oracle.m_128471_("held") ? "held" : "not_held"))); space(); }
            // A closing note is added after every oracle entry, even on an empty core page.
            detail(tr("hidden"));
        }
        scroll = Math.min(scroll, maximumScroll());
    }
    private void status(String key, boolean yes) { detail(tr(key, tr(yes ? "recorded" : "no_record"))); }
    /**
     * In two-column mode each section is summed separately and the tallest column sets the height;
     * otherwise every row counts toward slot 0.
     */
    private int contentHeight() { int[] heights = new int[3]; for (Row row : rows) heights[columns ? row.section : 0] += row.height; return Math.max(heights[0], Math.max(heights[1], heights[2])); }
    /**
     * The viewport is 330 units tall, so 500 units of content allow scrolling by up to 170.
     */
    private int maximumScroll() { return Math.max(0, contentHeight() - (BOTTOM - TOP)); }
    private void centered(GuiGraphics g, Component text, int x, int y, int color, float size) {
        size *= text.m_7383_().m_131192_().equals(ReadingFonts.HEADING) ? dev.belnerix.media.client.ReadingFontMetrics.heading() : dev.belnerix.media.client.ReadingFontMetrics.body();
        // Shrinks the text only when it would be wider than 492 units; shorter text keeps the
        // requested size.
        float fit = Math.min(size, 492.0F / Math.max(1, f_96547_.m_92852_(text)));
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 0.0F); g.m_280168_().m_85841_(fit, fit, 1.0F);
        g.m_280614_(f_96547_, text, -f_96547_.m_92852_(text) / 2, 0, color, false); g.m_280168_().m_85849_();
    }
    @Override public void m_88315_(GuiGraphics g, int rawX, int rawY, float pt) {
        // The mouse position is converted into journal units before it is passed to the buttons.
        m_280273_(g); int mx = (int) ((rawX - originX) / scale), my = (int) ((rawY - originY) / scale);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(originX, originY, 0.0F); g.m_280168_().m_85841_(scale, scale, 1.0F);
        RenderSystem.enableBlend(); g.m_280246_(1, 1, 1, 1); g.m_280411_(PAPER, 0, 0, W, H, 0, 0, 1024, 1280, 1024, 1280);
        centered(g, f_96539_, 320, 98, 0x765229, 1.32F); centered(g, ReadingFonts.heading(pages.get(page).title), 320, 155, 0x765229, 1.12F);
        g.m_280509_(LEFT - 7, TOP - 4, RIGHT + 4, BOTTOM + 3, 0xC9F8E8C9);
        // The scissor works in screen pixels, so the text area's edges are put through the same
        // origin and scale by hand.
        g.m_280588_((int) (originX + (LEFT - 6) * scale), (int) (originY + TOP * scale), (int) (originX + RIGHT * scale), (int) (originY + BOTTOM * scale));
        // Each column keeps its own running y. Receipts start 312 units to the right, at x 386,
        // and every row is shifted up by the scroll offset.
        int[] y = new int[3]; for (Row row : rows) { int index = columns ? row.section : 0; int x = LEFT + (index == 2 ? trialWidth() + GUTTER : 0), yy = TOP + y[index] - scroll;
            // Rows entirely outside the viewport are skipped, but their height still advances the
            // column so later rows stay in place.
            if (yy + row.height > TOP && yy < BOTTOM) { if (row.rule) g.m_280509_(x - 4, yy + 3, x - 2, yy + row.height - 3, 0x99765229); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, yy, 0.0F); g.m_280168_().m_85841_(row.scale, row.scale, 1.0F); g.m_280649_(f_96547_, row.text, 0, 0, row.color, false); g.m_280168_().m_85849_(); } y[index] += row.height; }
        // The divider sits in the middle of the gutter, at x 376.
        if (columns) g.m_280509_(LEFT + trialWidth() + GUTTER / 2, TOP, LEFT + trialWidth() + GUTTER / 2 + 1, BOTTOM, 0x38765229); g.m_280618_();
        // The thumb is the viewport's share of the content, at least 12 units; with 660 units of
        // content it is 165 tall and moves over the remaining 165 units as scroll goes from 0 to
        // its maximum.
        if (maximumScroll() > 0) { int thumb = Math.max(12, 330 * (BOTTOM - TOP) / contentHeight()), tray = TOP + (BOTTOM - TOP - thumb) * scroll / maximumScroll();
            g.m_280509_(RIGHT - 3, TOP, RIGHT - 1, BOTTOM, 0x33765229); g.m_280509_(RIGHT - 3, tray, RIGHT - 1, tray + thumb, 0xAA765229); centered(g, ReadingFonts.body(tr("scroll_short")), 320, 516, 0x71502A, 0.8F); }
        g.m_280509_(210, 534, 282, 554, 0xF2E9D5AC); centered(g, ReadingFonts.body(tr("page", page + 1, pages.size())), 246, 538, 0x654522, 0.85F);
        super.m_88315_(g, mx, my, pt); g.m_280168_().m_85849_(); g.m_280246_(1, 1, 1, 1); RenderSystem.defaultBlendFunc();
    }
    /**
     * Clicks are mapped into journal units so they hit the buttons where they are drawn.
     */
    @Override public boolean m_6375_(double x, double y, int button) { return super.m_6375_((x - originX) / scale, (y - originY) / scale, button); }
    @Override public boolean m_6348_(double x, double y, int button) { return super.m_6348_((x - originX) / scale, (y - originY) / scale, button); }
    /**
     * Each wheel notch scrolls 26 units, clamped between 0 and the maximum scroll.
     */
    @Override public boolean m_6050_(double x, double y, double delta) { scroll = Mth.m_14045_(scroll - (int) (delta * 26.0), 0, maximumScroll()); return true; }
    /**
     * GLFW key codes: left and right arrows turn pages, up and down scroll 13 units, and Page Up
     * and Page Down scroll a whole 330-unit viewport.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) { if (key == 263 || key == 262) { changePage(key == 263 ? -1 : 1); return true; } if (key == 264 || key == 265 || key == 266 || key == 267) { scroll = Mth.m_14045_(scroll + (key == 264 ? 13 : key == 265 ? -13 : key == 266 ? -330 : 330), 0, maximumScroll()); return true; } return super.m_7933_(key, scan, modifiers); }
}
