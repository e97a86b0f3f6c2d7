/*
 * Draws a custom health panel for each nearby pair of twins on the client GUI and hides the
 * vanilla boss bars those twins own. visible() groups loaded AloEntity instances by presentation
 * pair into Pair records and sorts them nearest first. The boss-progress handler fills the shared
 * KNOWN set with twin boss ids, and render() uses that set to count the other vanilla bars so its
 * panels sit below them. Registration supplies the shader, places the overlay above the vanilla
 * boss bar and clears state on resource reload. render draws nothing until that shader has been
 * stored.
 */
package dev.belnerix.twins.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.media.client.KyknosHud;
import dev.belnerix.media.mixin.BossOverlayAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TwinsHud {
    /**
     * Panel size at scale 1 in GUI pixels; render multiplies both by its scale, and draw stretches
     * the whole texture over that area.
     */
    public static final float WIDTH = 420, HEIGHT = 140;
    public static final ResourceLocation TEXTURE = new ResourceLocation("belnerix",
            "textures/gui/twins/twins_health.png");
    /**
     * Boss event ids owned by twins, shared by the boss-bar handler and render; it is cleared on a
     * world change, on reload, and once it holds more than 256 ids.
     */
    private static final Set<UUID> KNOWN = new HashSet<>();
    /**
     * Level the KNOWN set was built for, compared by identity so that a different level clears the
     * set.
     */
    private static Object world;
    private static ShaderInstance shader;
    /**
     * Becomes true once the texture's filter mode has been set, so that call runs only once until
     * reset() clears it.
     */
    private static boolean filtered;
    /**
     * Outputs of the latest render call; renderedPairs is zeroed at its start, so it stays 0 when
     * render returns early.
     */
    public static int renderedPairs;
    /**
     * lastAlo and lastAde hold the two ratios of the last panel drawn in a frame, not of every
     * panel.
     */
    public static float lastAlo, lastAde, lastScale, lastTop, lastBottom;
    public static long frames;

    /**
     * Either twin may be null when only one is loaded, but visible() never builds a Pair with both
     * null.
     */
    public record Pair(UUID id, AloEntity alo, AloEntity ade) {
    }

    /**
     * An empty list means no panel: there is no level or player, the player fails the m_6084_
     * check, or the m_5833_ check is true.
     */
    public static List<Pair> visible() {
        final var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_())
            return List.of();
        // A LinkedHashMap keeps first-seen order, and List.sort is stable, so pairs at equal
        // distance keep the order in which entities were iterated.
        final Map<UUID, AloEntity[]> groups = new LinkedHashMap<>();
        for (final var entity : mc.f_91073_.m_104735_()) {
            // Slot 1 holds the Ade twin and slot 0 the other; a second entity of the same kind in
            // one pair overwrites the first.
            if (entity instanceof AloEntity a && a.m_6084_() && !a.m_213877_()
                    && mc.f_91074_.m_20280_(a) <= 2304)
                groups.computeIfAbsent(a.presentationPair(), k -> new AloEntity[2])[a.isAde() ? 1 : 0] = a;
        }
        final var pairs = new ArrayList<Pair>();
        groups.forEach((id, v) -> pairs.add(new Pair(id, v[0], v[1])));
        // Each group has at least one twin, so the fallback to ade() never reaches a null; sorting
        // uses the player's m_20280_ to the non-Ade twin when present.
        pairs.sort(Comparator.comparingDouble(p -> mc.f_91074_.m_20280_(p.alo() != null ? p.alo() : p.ade())));
        return pairs;
    }

    /**
     * Clearing world forces the next boss event to rebuild KNOWN, and clearing filtered makes
     * render set the texture filter again.
     */
    public static void reset() {
        KNOWN.clear();
        filtered = false;
        world = null;
    }

    @SubscribeEvent
    public static void cancelVanilla(CustomizeGuiOverlayEvent.BossEventProgress e) {
        // Hides the vanilla boss bar of any twin whose health this HUD draws instead.
        final var mc = Minecraft.m_91087_();
        // The set is rebuilt from scratch whenever the client level object changes, so ids from an
        // old level cannot hide bars in a new one.
        if (world != mc.f_91073_) {
            world = mc.f_91073_;
            KNOWN.clear();
        }
        if (mc.f_91073_ == null)
            return;
        // Every loaded twin's id is re-added on each event, so the set refills right after it is
        // cleared.
        for (final var entity : mc.f_91073_.m_104735_())
            if (entity instanceof AloEntity a && a.hudBossId() != null)
                KNOWN.add(a.hudBossId());
        // Setting the increment to 0 as well as cancelling keeps the hidden bar from taking
        // vertical space, so later bars do not shift down.
        if (KNOWN.contains(e.getBossEvent().m_18860_())) {
            e.setCanceled(true);
            e.setIncrement(0);
        }
        if (KNOWN.size() > 256)
            KNOWN.clear();
    }

    /**
     * Uses the twin's own health over max health, clamped to 0..1; for a missing twin it falls
     * back to the brother's brotherHealth(), floored at 0, and gives 0 when both are null.
     * Example: own health 150 of 300 gives 0.5.
     */
    private static float ratio(AloEntity own, AloEntity brother) {
        return own != null ? Mth.m_14036_(own.m_21223_() / own.m_21233_(), 0, 1)
                : brother == null ? 0 : Math.max(0, brother.brotherHealth());
    }

    public static void render(GuiGraphics g, int width, int height) {
        renderedPairs = 0;
        final var mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91073_ == null || mc.f_91074_ == null || shader == null) return;
        final var pairs = visible(); if (pairs.isEmpty()) return;
        // Fits the panel both to the width less 16 pixels and to 27% of the height, never above 1.
        // Example: 400x300 gives min(384/420=0.914, 81/140=0.579), so scale is 0.579.
        final float scale = Math.min(1, Math.min((width - 16) / WIDTH, height * .27f / HEIGHT));
        int normal = 0;
        // Counts only vanilla boss bars not owned by twins, since twin bars are cancelled and take
        // no room.
        for (final var entry : ((BossOverlayAccessor) mc.f_91065_.m_93090_()).media$bossEvents().entrySet())
            if (!KNOWN.contains(entry.getKey())) normal++;
        // Each bar takes 19 pixels, capped at the number fitting in a quarter of the height.
        // Example: height 300 allows 75/19=3 bars, so 5 bars give top = 6 + 3*19 = 63.
        float top = 6 + Math.min(normal, Math.max(0, (height / 4) / 19)) * 19;
        // When KyknosHud.visible() is not empty, top moves below all boss bars (twin bars
        // included) plus a 112-pixel area scaled by ks and a 5-pixel gap, whichever is lower.
        if (!KyknosHud.visible().isEmpty()) {
            final float ks = Math.min(1, Math.min((width - 16) / 336f, height * .23f / 112f));
            top = Math.max(top, 6
                    + Math.min(((BossOverlayAccessor) mc.f_91065_.m_93090_()).media$bossEvents().size(),
                    Math.max(0, (height / 4) / 19)) * 19 + 112f * ks + 5);
        }
        // One or two panels, from the space between top and 43% of the height. Example: height
        // 300, top 63, scale 0.579 gives (129-63)/81 = 0.8, which becomes 0 and is raised to 1.
        final int slots = Math.min(2, Math.max(1, (int) ((height * .43f - top) / (HEIGHT * scale))));
        if (!filtered) mc.m_91097_().m_118506_(TEXTURE).m_117960_(true, false);
        filtered = true;
        // Centres the panel horizontally; all panels share this x.
        float x = (width - WIDTH * scale) / 2f;
        for (Pair pair : pairs) {
            if (renderedPairs >= slots) break;
            // a is the non-Ade twin's ratio and d the Ade twin's; each falls back to the other's
            // brotherHealth() when its twin is missing.
            float a = ratio(pair.alo(), pair.ade()), d = ratio(pair.ade(), pair.alo());
            // Panels stack downward with a 3-pixel gap, the same step used for lastBottom.
            draw(g, x, top + renderedPairs * (HEIGHT * scale + 3), scale, a, d);
            lastAlo = a; lastAde = d; renderedPairs++;
        }
        lastScale = scale; lastTop = top; lastBottom = top + renderedPairs * (HEIGHT * scale + 3); frames++;
    }

    /**
     * Draws one textured quad with the twins shader, passing both ratios as the two-float Health
     * uniform, then sets a stock GameRenderer shader and disables blending for the GUI drawing
     * after it.
     */
    private static void draw(GuiGraphics g, float x, float y, float scale, float a, float d) {
        g.m_280262_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, TEXTURE); shader.m_173356_("Health").m_7971_(a, d);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_(); var b = Tesselator.m_85913_().m_85915_(); float w = WIDTH * scale, h = HEIGHT * scale;
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Vertices run from bottom-left round to top-left with UVs 0..1, so the whole texture maps
        // onto the w by h rectangle at full white colour.
        b.m_252986_(m,x,y+h,0).m_7421_(0,1).m_85950_(1,1,1,1).m_5752_();
        b.m_252986_(m,x+w,y+h,0).m_7421_(1,1).m_85950_(1,1,1,1).m_5752_();
        b.m_252986_(m,x+w,y,0).m_7421_(1,0).m_85950_(1,1,1,1).m_5752_();
        b.m_252986_(m,x,y,0).m_7421_(0,0).m_85950_(1,1,1,1).m_5752_();
        BufferUploader.m_231202_(b.m_231175_()); RenderSystem.setShader(GameRenderer::m_172817_); RenderSystem.disableBlend();
    }

    /**
     * Subscribed on the mod event bus, where shader, overlay and reload-listener registration
     * events are posted.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void shader(RegisterShadersEvent e) throws IOException {
            // Uses the same vertex format that draw builds its quad with; the callback stores the
            // shader, which lets render stop returning early.
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    new ResourceLocation("belnerix", "twins_health"), DefaultVertexFormat.f_85819_), s -> shader = s);
        }

        @SubscribeEvent
        public static void overlay(RegisterGuiOverlaysEvent e) {
            // Placing the overlay above the vanilla boss bar layer draws the panels after those
            // bars.
            e.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "twins_health",
                    (gui, g, partial, w, h) -> render(g, w, h));
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent e) {
            // Each client resource reload calls reset(), so KNOWN is rebuilt and the texture
            // filter is set again on the next frame.
            e.registerReloadListener((ResourceManagerReloadListener) r -> reset());
        }
    }
    private TwinsHud() {
    }
}
