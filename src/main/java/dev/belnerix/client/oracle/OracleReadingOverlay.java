/*
 * Runs the client side of an oracle reading. Messages from OracleNetwork arrive in accept, which
 * starts, finishes or drops a reading and keeps OracleReadingPresentation in step. buildLayout
 * turns the entry's body keys into wrapped, weighted lines, and reflowPages spreads them over book
 * pages. Each client tick advances age, cancels the reading when the player or scene no longer
 * qualifies, and reveals characters by weight. render draws the plates, title, ink and highlight
 * strokes, and records when the full text was shown so tick can send acknowledgements. All state
 * is static and shared by the handlers, so one reading is shown at a time.
 */
package dev.belnerix.client.oracle;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.belnerix.media.client.NarrativeText;
import dev.belnerix.media.client.ReadingFontMetrics;
import dev.belnerix.media.client.ReadingFonts;
import dev.belnerix.media.client.ReadingWrap;
import dev.belnerix.oracle.FourGodOracles;
import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleEntry;
import dev.belnerix.oracle.OracleNetwork;
import dev.belnerix.oracle.OracleProgression;
import dev.belnerix.oracle.OracleReadingTiming;
import dev.belnerix.sacred.SacredRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OracleReadingOverlay {
    private static final ResourceLocation BACKGROUND = SacredRegistry.id("textures/gui/oracle_fragment_reading_bg.png");
    /**
     * Progression state waiting for a local player with a matching UUID; it is cleared only once
     * applied or on logout.
     */
    private static OracleNetwork.State pending;
    private static OracleNetwork.Start reading;
    private static OracleEntry entry;
    /**
     * Counts every end-phase client tick, whether or not a reading is active.
     */
    private static int clock;
    /**
     * Ticks since the current reading started; the reveal and the fade-in start after a 40-tick
     * pause.
     */
    private static int age;
    /**
     * -1 means the reading has not finished; otherwise it counts ticks of the closing fade, up to
     * 60.
     */
    private static int finishAge = -1;
    /**
     * Starts at -100 so the first acknowledgement is not held back by the 20-tick spacing in tick.
     */
    private static int lastAck = -100;
    /**
     * Age at which render first drew the reading with age at or past textEnd; -1 until then.
     */
    private static int fullyRenderedAt = -1;
    private static boolean first;
    private static final List<Line> LINES = new ArrayList<>();
    /**
     * Running reveal weight; after layout it equals the last character's weight, so progress 1
     * reveals every character.
     */
    private static double totalWeight;

    /**
     * Text area of one page in unscaled plate units; lines wrap to this width and pages break at
     * this height.
     */
    private static final int TEXT_WIDTH = 272;
    private static final int TEXT_HEIGHT = 294;
    private static int textPages = 1;
    private static final int LINE_HEIGHT = 15;
    /**
     * Set per entry in buildLayout from the body's total character count.
     */
    private static float bodyScale = 1F;
    private static int bodyHeight = LINE_HEIGHT;
    private static int accent = 0x765229;
    private static String title;

    /**
     * A reading counts as here when the presentation layer holds an entry for the position.
     */
    public static boolean isReadingHere(BlockPos pos) {
        return OracleReadingPresentation.at(pos) != null;
    }

    public static boolean active() {
        return reading != null;
    }

    public static int revealAge() {
        return age;
    }

    /**
     * Dispatches on the message type. Each instanceof check is independent, so the order of the
     * End branches matters only through the reading field.
     */
    private static void accept(Object message) {
        Minecraft mc = Minecraft.m_91087_();
        // State is applied at once if the player matches, otherwise it stays pending and tick
        // retries it.
        if (message instanceof OracleNetwork.State state) { pending = state; applyState(); }
        if (message instanceof OracleNetwork.Visual visual) OracleReadingPresentation.accept(visual);
        if (message instanceof OracleNetwork.Start start) {
            OracleEntry definition = OracleEntries.get(start.oracle());
            // Starts for an unknown oracle, with no loaded level, or for another dimension are
            // dropped.
            if (definition == null || mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(start.dimension())) return;
            // A repeated Start for the reading already shown is ignored so its progress is not
            // reset.
            if (reading != null && reading.token().equals(start.token())) return;
            if (reading != null) OracleReadingPresentation.remove(reading.token());
            // A reclaim start restores only the world presentation; no text overlay is opened for
            // it.
            if (start.reclaim()) { clearReading(); OracleReadingPresentation.start(start); return; }
            OracleReadingPresentation.start(start);
            reading = start;
            entry = definition;
            age = 0;
            finishAge = -1;
            lastAck = -100;
            fullyRenderedAt = -1;
            first = false;
            buildLayout();
        }
        // An End for a token other than the current reading only updates that token's
        // presentation.
        if (message instanceof OracleNetwork.End end && (reading == null || !reading.token().equals(end.token()))) {
            if (end.completed()) OracleReadingPresentation.complete(end.token());
            else OracleReadingPresentation.remove(end.token());
        }
        if (message instanceof OracleNetwork.End end && reading != null && reading.token().equals(end.token())) {
            // An incomplete End closes the overlay at once; a completed one starts the 60-tick
            // finish fade instead.
            if (!end.completed()) { clearReading(); return; }
            finishAge = 0;
            first = end.first();
            OracleReadingPresentation.complete(end.token());
        }
    }

    /**
     * Called from accept and every tick, so state that arrives before the player exists is applied
     * later.
     */
    private static void applyState() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && pending != null && pending.player().equals(player.m_20148_())) {
            OracleProgression.applyClient(player, pending.granted(), pending.decoded());
            pending = null;
        }
    }

    /**
     * Rebuilds LINES for the current entry. Each line records its y offset and one cumulative
     * weight per code point, which tick compares against the reveal target.
     */
    private static void buildLayout() {
        Font font = Minecraft.m_91087_().f_91062_;
        LINES.clear();
        totalWeight = 0;
        int y = 0;
        title = Component.m_237115_(entry.title()).getString();
        int chars = entry.bodyLines().stream().map(Component::m_237115_).mapToInt(c -> c.getString().length()).sum();
        // Short bodies are enlarged and long ones shrunk; 200 characters gives 1.04, so bodyHeight
        // is ceil(14.56) + 1 = 16.
        bodyScale = chars < 140 ? 1.12F : chars < 230 ? 1.04F : .96F;
        bodyHeight = (int) Math.ceil(14F * bodyScale) + 1;
        // The accent colour is picked from the part of the oracle id path before the first
        // underscore.
        accent = switch (entry.oracleId().m_135815_().split("_")[0]) {
            case "artemis" -> 0x385E69;
            case "achilles" -> 0x306465;
            case "ares" -> 0x843E2C;
            case "hebe" -> 0x566337;
            default -> 0x765229;
        };
        for (String key : entry.bodyLines()) {
            for (Component segment : NarrativeText.readingLines(key)) {
                String raw = segment.getString();
                // An empty segment becomes a 5-unit gap and adds 3 to the weight as a pause in the
                // reveal.
                if (raw.isEmpty()) { y += 5; totalWeight += 3; continue; }
                // Only the first laid-out line can be a lead, and only when it ends with the
                // listed suffix or contains "replica".
                boolean lead = LINES.isEmpty() && (raw.endsWith("·伪") || raw.toLowerCase(Locale.ROOT).contains("replica"));
                boolean hint = false;
                float scale = (lead ? .88F : hint ? bodyScale * .91F : bodyScale)
                        * (lead ? ReadingFontMetrics.heading() : ReadingFontMetrics.body());
                Component styledSource = lead ? ReadingFonts.heading(segment) : ReadingFonts.body(segment);
                // The wrap width is divided by the line scale so that scaled text still fits
                // TEXT_WIDTH.
                for (FormattedCharSequence fitted : ReadingWrap.lines(font, styledSource, (int)((TEXT_WIDTH - (hint ? 10 : 0)) / scale))) {
                    final StringBuilder builder = new StringBuilder();
                    MutableComponent styled = Component.m_237119_();
                    // Rebuilds the wrapped line as one literal component per code point, each
                    // keeping its style; Line later merges adjacent marked components.
                    fitted.m_13731_((i, s, c) -> { builder.appendCodePoint(c); styled.m_7220_(Component.m_237113_(new String(Character.toChars(c))).m_6270_(s)); return true; });
                    String text = builder.toString();
                    int[] cps = text.codePoints().toArray();
                    double[] weights = new double[cps.length];
                    // Each code point weighs 1 and the listed punctuation adds 0.8 after it, so
                    // "ab，c" gives weights 1, 2, 3 and 4.8.
                    for (int i = 0; i < cps.length; i++) {
                        totalWeight++;
                        weights[i] = totalWeight;
                        // Punctuation adds a short pause to the reveal.
                        if ("，；。;,".indexOf(cps[i]) >= 0) totalWeight += .8;
                    }
                    Line line = new Line(styled, text, y, 0, lead, hint, weights);
                    LINES.add(line);
                    y += line.height;
                }
            }
            // Each body key ends with a 3-weight pause and a 6-unit gap before the next key.
            totalWeight += 3;
            y += 6;
        }
        // Trailing pauses are dropped so the reveal reaches full progress exactly at the last
        // character.
        if (!LINES.isEmpty()) totalWeight = LINES.get(LINES.size() - 1).weights[LINES.get(LINES.size() - 1).weights.length - 1];
        reflowPages();
    }

    /**
     * Sets each line's page and page-relative y. It depends on buildLayout having placed lines
     * with cumulative y offsets.
     */
    private static void reflowPages() {
        textPages = 1;
        if (LINES.isEmpty()) return;
        Line last = LINES.get(LINES.size() - 1);
        int total = last.y + last.height;
        if (total <= TEXT_HEIGHT) return;
        // Only balance text that fits on two pages; longer text is paged linearly.
        int best = -1, bestScore = Integer.MAX_VALUE;
        if (total <= TEXT_HEIGHT * 2) {
            // Starting at index 2 keeps at least two lines on the first page; a candidate is
            // rejected if either side overflows TEXT_HEIGHT.
            for (int i = 2; i < LINES.size(); i++) {
                Line prev = LINES.get(i - 1), cur = LINES.get(i);
                int left = prev.y + prev.height, right = total - cur.y;
                if (left > TEXT_HEIGHT || right > TEXT_HEIGHT) continue;
                // The score is the height difference plus 60 when the split falls inside a
                // paragraph (gap under 4), so splits at paragraph gaps are preferred.
                int score = Math.abs(left - right) + (cur.y - left < 4 ? 60 : 0);
                if (score < bestScore) { bestScore = score; best = i; }
            }
        }
        if (best >= 0) {
            // Lines from the split onward move to page 1, and their y is shifted so the split line
            // starts at 0.
            int shift = LINES.get(best).y;
            for (int i = best; i < LINES.size(); i++) { Line line = LINES.get(i); line.y -= shift; line.page = 1; }
            textPages = 2;
            return;
        }
        int page = 0, pageStart = 0;
        for (Line line : LINES) {
            int old = line.y;
            // A line that would overflow starts a new page at its own y offset.
            if (old - pageStart + line.height > TEXT_HEIGHT) { page++; pageStart = old; }
            line.y = old - pageStart;
            line.page = page;
        }
        textPages = page + 1;
    }

    /**
     * Drops the overlay and its presentation without telling the server; cancel adds the refusal
     * response.
     */
    private static void clearReading() {
        if (reading != null) OracleReadingPresentation.remove(reading.token());
        reading = null;
        entry = null;
        LINES.clear();
        finishAge = -1;
    }

    private static void cancel() {
        if (reading != null) OracleNetwork.response(reading.token(), false);
        clearReading();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Work runs only in the END phase, so each client tick counts once.
        if (event.phase != TickEvent.Phase.END) return;
        clock++;
        applyState();
        Minecraft mc = Minecraft.m_91087_();
        int textEnd = reading == null ? 0 : OracleReadingTiming.textEnd(reading.revealTicks());
        // Until render confirms the full text, the scene age is held at textEnd; afterwards it
        // resumes counting from there.
        int sceneAge = fullyRenderedAt < 0 ? Math.min(age, textEnd)
                : textEnd + Math.max(0, age - fullyRenderedAt);
        OracleReadingPresentation.tick(reading == null ? null : reading.token(), sceneAge);
        if (reading == null) return;
        // The reading is cancelled if there is no level or living player, a screen is open, the
        // dimension differs, the player is beyond the 36 limit from the reading position, or,
        // after a 5-tick grace, the presentation there is no longer intact.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91080_ != null
                || mc.m_91265_() != null
                || !mc.f_91073_.m_46472_().m_135782_().equals(reading.dimension())
                || mc.f_91074_.m_20238_(reading.position().m_252807_()) > 36D
                || (age > 5 && !OracleReadingPresentation.intact(reading.position()))) { cancel(); return; }
        // While finishing, age stops advancing; the overlay is cleared once finishAge passes 60.
        if (finishAge >= 0) { if (++finishAge > 60) clearReading(); return; }
        age++;
        int pause = 40;
        // Reveal progress runs from 0 to 1 over revealTicks after the 40-tick pause; with
        // revealTicks 200, age 140 gives 0.5 of totalWeight.
        double progress = Math.max(0D, Math.min(1D, (double) (age - pause) / reading.revealTicks()));
        double target = progress * totalWeight;
        for (Line line : LINES) line.reveal(target);
        // Acknowledgements start 50 ticks after the full text was drawn and repeat every 20 ticks
        // until the reading ends.
        if (fullyRenderedAt >= 0 && age >= fullyRenderedAt + 20 + 30 && age - lastAck >= 20) {
            lastAck = age;
            OracleNetwork.response(reading.token(), true);
        }
    }

    /**
     * Draws nothing while a screen is open or during the first 40 ticks, matching the reveal pause
     * in tick.
     */
    public static void render(GuiGraphics g, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (reading == null || mc.f_91080_ != null || age < 40) return;
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // The plates fade in over 10 ticks after the pause and fade out over 22 ticks once the
        // reading finishes.
        float alpha = finishAge >= 0 ? Math.max(0F, 1F - (finishAge + partial) / 22F)
                : Math.min(1F, (age - 40 + partial) / 10F);
        if (alpha > 0F) {
            FourGodOracles.Page oraclePage = FourGodOracles.get(entry.oracleId());
            float oraclePortraitWidth = oraclePage == null ? 0F : 190F;
            // Each page plate is 360 wide with 16 between pages, and the portrait adds 190; two
            // pages with a portrait need 926 units.
            float totalPlateWidth = oraclePortraitWidth + 360F * textPages + 16F * (textPages - 1);
            // The scale fits the whole spread within 92% of the screen width (76% without a
            // portrait) and 88% of the height of a 480-unit plate.
            float bookScale = Math.min(sw * (oraclePage == null ? .76F : .92F) / totalPlateWidth,
                    sh * .88F / 480F);
            float bookX = (sw - totalPlateWidth * bookScale) / 2F;
            float bookY = (sh - 480F * bookScale) / 2F;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(bookX, bookY, 0);
            g.m_280168_().m_85841_(bookScale, bookScale, 1F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            int portraitX = 0;
            if (oraclePage != null) {
                g.m_280246_(1F, 1F, 1F, alpha);
                g.m_280411_(SacredRegistry.id("textures/gui/oracles/" + oraclePage.patron().id + ".png"),
                        portraitX, 126, 174, 218, 0, 0, 256, 320, 256, 320);
                g.m_280246_(1F, 1F, 1F, 1F);
                // With a portrait, later drawing is shifted right by its 190-unit column.
                g.m_280168_().m_252880_(190F, 0F, 0F);
            }
            for (int page = 0; page < textPages; page++) {
                g.m_280246_(1F, 1F, 1F, alpha);
                g.m_280411_(BACKGROUND, page * 376, 0, 360, 480, 0, 0, 320, 400, 320, 400);
            }
            g.m_280246_(1F, 1F, 1F, 1F);
            RenderSystem.disableBlend();
            // Alpha is kept at least 4 because a font colour with near-zero alpha bits is drawn
            // fully opaque.
            int textAlpha = Math.max(4, Math.round(alpha * 255F)) << 24;
            Component heading = ReadingFonts.heading(Component.m_237113_(title));
            // The title is scaled down when needed to fit TEXT_WIDTH; max(1, …) avoids dividing by
            // zero for an empty title.
            float titleScale = Math.min(ReadingFontMetrics.heading(), TEXT_WIDTH / (float) Math.max(1, mc.f_91062_.m_92852_(heading)));
            for (int page = 0; page < textPages; page++) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(page * 376 + 180, 80F, 0F);
                g.m_280168_().m_85841_(titleScale, titleScale, 1F);
                g.m_280614_(mc.f_91062_, heading, -mc.f_91062_.m_92852_(heading) / 2, 0, textAlpha | 0x765229, false);
                g.m_280168_().m_85849_();
            }
            for (Line line : LINES) {
                if (line.visible.isEmpty()) continue;
                int x = line.page * 376 + 44, y = 110 + line.y;
                if (line.hint) {
                    g.m_280509_(x - 5, y + 1, x + TEXT_WIDTH, y + line.height, Math.round(alpha * 24F) << 24 | accent & 16777215);
                    g.m_280509_(x - 5, y + 2, x - 3, y + line.height - 1, textAlpha | accent);
                }
                for (Line.Stroke stroke : line.strokes) {
                    // Each stroke is a highlight box behind the marked text, widened by one unit
                    // on each side of the measured span.
                    int l = x + (int)Math.floor(stroke.left()) - 1, r = x + (int)Math.ceil(stroke.right()) + 1, t = y + 1, b = y + line.height - 2;
                    int outer = Math.round(alpha * 190F) << 24 | 0xFFF04A, inner = Math.round(alpha * 95F) << 24 | 0xFFE62E;
                    g.m_280509_(l, t + 1, r, b, outer);
                    g.m_280509_(l + 1, t, r - 1, t + 1, inner);
                    g.m_280509_(l + 2, b, r - 2, b + 1, inner);
                    g.m_280509_(l - 1, t + 3, l, b - 1, inner);
                }
                Component ink = line.visibleInk;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + (line.hint ? 4 : 0), y, 0F);
                g.m_280168_().m_85841_(line.scale, line.scale, 1F);
                g.m_280614_(mc.f_91062_, ink, 0, 0, textAlpha | (line.lead || line.hint ? accent : 0x402B1B), false);
                g.m_280168_().m_85849_();
            }
            g.m_280168_().m_85849_();
            // Set only here, so the acknowledgement in tick waits until the full text has been
            // drawn.
            if (age >= OracleReadingTiming.textEnd(reading.revealTicks()) && fullyRenderedAt < 0) fullyRenderedAt = age;
        }
        if (first && finishAge >= 0) {
            // The completion line fades in over 10 ticks and out over the last 20; at finishAge 50
            // its alpha is 1 × 0.5.
            float a = Math.min(1F, (finishAge + partial) / 10F) * Math.min(1F, (60 - finishAge - partial) / 20F);
            if (a > 0F) g.m_280653_(mc.f_91062_, ReadingFonts.body(Component.m_237115_("oracle.belnerix.gods_eye.completion")), sw / 2, completionY(mc, sh), Math.max(4, Math.round(a * 255F)) << 24 | 0xDCC68C);
        }
    }

    /**
     * Places the completion text above the hotbar, at least 59 units up and 6 more than a font
     * line, and never above y = 4.
     */
    public static int completionY(Minecraft mc, int sh) {
        int hotbar = 59;
        // Stay above whatever Forge's HUD has stacked on either side.
        if (mc.f_91065_ instanceof ForgeGui gui) hotbar = Math.max(hotbar, Math.max(gui.leftHeight, gui.rightHeight));
        return Math.max(4, sh - hotbar - mc.f_91062_.f_92710_ - 6);
    }

    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone event) { OracleProgression.copy(event.getOldPlayer(), event.getNewPlayer()); }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clearReading(); OracleReadingPresentation.clear(); pending = null; }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) { event.enqueueWork(() -> OracleNetwork.client(OracleReadingOverlay::accept)); }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                // A resource reload cancels any active reading, which also sends the refusal
                // response.
                OracleReadingOverlay.cancel();
                OracleReadingPresentation.resourceReload();
            });
        }

        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("oracle_reading", (gui, g, partial, width, height) -> OracleReadingOverlay.render(g, partial));
        }
    }

    /**
     * One wrapped line of body text. It keeps the full styled line, the cumulative weights from
     * buildLayout and the revealed prefix and highlight strokes rebuilt by reveal.
     */
    private static final class Line {
        final Component styled;
        final String full;
        /**
         * offsets[i] is the char index after i code points, so reveal never cuts a surrogate pair.
         */
        final int[] offsets;
        final double[] weights;
        int y;
        int page;
        final boolean lead;
        final boolean hint;
        final float scale;
        final int height;
        String visible = "";
        /**
         * Number of code points last revealed; -1 forces the first reveal to build its output.
         */
        int count = -1;
        Line(Component styled, String text, int y, int page, boolean lead, boolean hint, double[] weights) {
            this.styled = styled;
            this.hint = hint;
            this.scale = (lead ? .88F : hint ? OracleReadingOverlay.bodyScale * .91F : OracleReadingOverlay.bodyScale)
                    * (lead ? ReadingFontMetrics.heading() : ReadingFontMetrics.body());
            this.height = lead ? 19 : OracleReadingOverlay.bodyHeight;
            this.full = text;
            this.y = y;
            this.page = page;
            this.lead = lead;
            this.weights = weights;
            // markers is usable here because field initializers run before the constructor body.
            // Adjacent marked components are merged into one range, so per-code-point components
            // form one stroke.
            int[] at = {0};
            styled.m_7451_((s, t) -> {
                int from = at[0];
                at[0] += t.length();
                if (s.m_131135_() != null && s.m_131135_().m_131265_() == 0xA34D00) {
                    if (!markers.isEmpty() && markers.get(markers.size() - 1).to() == from) markers.set(markers.size() - 1, new Marker(markers.get(markers.size() - 1).from(), at[0]));
                    else markers.add(new Marker(from, at[0]));
                }
                return Optional.empty();
            }, Style.f_131099_);
            this.offsets = new int[weights.length + 1];
            for (int i = 1; i < offsets.length; i++) offsets[i] = text.offsetByCodePoints(0, i);
        }

        /**
         * Counts weights at or below progress. The visible prefix, ink and strokes are rebuilt
         * only when that count changes.
         */
        void reveal(double progress) {
            int n = 0;
            while (n < weights.length && weights[n] <= progress) n++;
            if (count == n) return;
            count = n;
            visible = full.substring(0, offsets[n]);
            Component part = NarrativeText.slice(styled, 0, visible.length());
            MutableComponent ink = Component.m_237119_();
            part.m_7451_((s, t) -> {
                // Marked text is drawn in the normal ink colour; its highlight comes from the
                // strokes instead.
                ink.m_7220_(Component.m_237113_(t).m_6270_(
                        s.m_131135_() != null && s.m_131135_().m_131265_() == 0xA34D00
                                ? s.m_178520_(0x402B1B) : s));
                return Optional.empty();
            }, Style.f_131099_);
            visibleInk = ink;
            strokes.clear();
            StringSplitter splitter = Minecraft.m_91087_().f_91062_.m_92865_();
            for (Marker m : markers) {
                // A marker only partly revealed is cut at the visible length, and one not yet
                // reached adds no stroke.
                int to = Math.min(m.to(), visible.length());
                if (to <= m.from()) continue;
                // Stroke edges are the scaled widths of the styled prefix up to each end, so they
                // follow the line's font and scale.
                float l = splitter.m_92384_(NarrativeText.slice(styled, 0, m.from())) * scale;
                float r = splitter.m_92384_(NarrativeText.slice(styled, 0, to)) * scale;
                strokes.add(new Stroke(l, r));
            }
        }
        private record Marker(int from, int to) {}
        private record Stroke(float left, float right) {}
        final List<Marker> markers = new ArrayList<>();
        final List<Stroke> strokes = new ArrayList<>();
        Component visibleInk = Component.m_237119_();
    }

    private OracleReadingOverlay() {}
}
