/*
 * Replaces the vanilla boss bar of hydra bosses with a bar drawn through a custom shader on the
 * client. cancelVanilla runs for each vanilla boss bar. It records boss event ids owned by hydras
 * in KNOWN and cancels those bars. Registration installs render as an overlay above the vanilla
 * boss bars; render counts the remaining non-hydra rows from KNOWN to find its top edge, then
 * draws one bar per hydra returned by visible(). render draws nothing until the Registration
 * shader callback has run, and a resource reload calls reset to drop KNOWN, the remembered world
 * and the texture setup flag.
 */
package dev.belnerix.hydra;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.media.mixin.BossOverlayAccessor;
import dev.belnerix.protection.GuardLife;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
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
public final class HydraHud {
    public static final float WIDTH = 420f;
    public static final float HEIGHT = 129f;
    public static final ResourceLocation TEXTURE = new ResourceLocation("belnerix", "textures/gui/hydra/hydra_health.png");
    /**
     * Boss event ids owned by hydras. Only cancelVanilla adds ids, and none are removed one by
     * one, so ids of departed hydras stay until a world change, a reset or the 256 cap.
     */
    private static final Set<UUID> KNOWN = new HashSet<>();
    private static ShaderInstance shader;
    /**
     * The last world object seen by cancelVanilla, compared by reference so that a new or unloaded
     * world empties KNOWN before it is refilled.
     */
    private static Object world;
    private static boolean filtered;
    private HydraHud() { }
    public static void reset() { KNOWN.clear(); world = null; filtered = false; }
    /**
     * Keeps hydras that pass m_6084_, are not m_213877_, own a boss event still present in the
     * overlay and have an m_20280_ value from f_91074_ of at most 72 squared (5184). They are
     * sorted ascending by that same value, so the first entries get the bar slots; the list is
     * empty when there is no world or f_91074_ fails its checks.
     */
    public static List<HydraEntity> visible() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_()) return List.of();
        Map<UUID, LerpingBossEvent> bars = ((BossOverlayAccessor)mc.f_91065_.m_93090_()).media$bossEvents();
        var out = new ArrayList<HydraEntity>();
        for (Entity e : mc.f_91073_.m_104735_()) if (e instanceof HydraEntity h && h.m_6084_() && !h.m_213877_() && h.hudBossId() != null && bars.containsKey(h.hudBossId()) && mc.f_91074_.m_20280_(h) <= 72d * 72d) out.add(h);
        out.sort(Comparator.comparingDouble(h -> mc.f_91074_.m_20280_(h)));
        return out;
    }
    /**
     * Setting the increment to 0 as well as cancelling keeps a hidden hydra bar from taking
     * vertical space, so the vanilla bars after it leave no gap.
     */
    @SubscribeEvent public static void cancelVanilla(CustomizeGuiOverlayEvent.BossEventProgress e) {
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) { world = mc.f_91073_; KNOWN.clear(); }
        if (mc.f_91073_ == null) return;
        for (Entity entity : mc.f_91073_.m_104735_()) if (entity instanceof HydraEntity h && h.hudBossId() != null) KNOWN.add(h.hudBossId());
        // hide the vanilla bar for any boss event owned by a hydra
        if (KNOWN.contains(e.getBossEvent().m_18860_())) { e.setCanceled(true); e.setIncrement(0); }
        // Once more than 256 ids have accumulated, the set is emptied and refilled from the loaded
        // hydras on the next event.
        if (KNOWN.size() > 256) KNOWN.clear();
    }
    /**
     * renderedBars is zeroed at the start of every render, so it reads 0 after an early return,
     * while frames and the last* values change only on frames that reach the draw loop.
     */
    public static int renderedBars;
    public static long frames;
    public static float lastHealth, lastTop, lastBottom;
    /**
     * Bars stack 3 px apart below the vanilla rows of non-hydra bosses (19 px each, up to a
     * quarter of the height), as many as fit above 43% of the height, always at least one and at
     * most two.
     */
    public static void render(GuiGraphics g, int screenW, int screenH) {
        renderedBars = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91073_ == null || shader == null) return;
        List<HydraEntity> hydras = visible();
        if (hydras.isEmpty()) return;
        // Scale can only shrink: for a 300 by 240 screen, (300-16)/420 is 0.676 and 240*0.27/129
        // is 0.502, so scale is 0.502.
        float scale = Math.min(1f, Math.min((screenW - 16) / WIDTH, screenH * .27f / HEIGHT));
        int normal = 0;
        // Any boss event id not in KNOWN counts as a vanilla row, including a hydra bar that
        // cancelVanilla has not seen yet.
        for (UUID id : ((BossOverlayAccessor) mc.f_91065_.m_93090_()).media$bossEvents().keySet()) if (!KNOWN.contains(id)) normal++;
        // With screenH 240, the row cap is 240/4/19 = 3 in integer division, so one vanilla bar
        // gives top = 6 + 19 = 25.
        float top = 6 + Math.min(normal, Math.max(0, screenH / 4 / 19)) * 19;
        // Continuing the example, (103.2 - 25) / (129 * 0.502) is about 1.2, which truncates to 1
        // slot.
        int slots = Math.min(2, Math.max(1, (int) ((screenH * .43f - top) / (HEIGHT * scale))));
        // The m_117960_ call on TEXTURE runs once; filtered stops it from repeating until reset.
        if (!filtered) mc.m_91097_().m_118506_(TEXTURE).m_117960_(true, false);
        filtered = true;
        float x = (screenW - WIDTH * scale) / 2f;
        for (HydraEntity hydra : hydras) {
            if (renderedBars >= slots) break;
            // The health fraction passed to the shader: GuardLife.health 150 over m_21233_ 600
            // gives 0.25, clamped to 0..1.
            float health = Mth.m_14036_(GuardLife.health(hydra) / hydra.m_21233_(), 0f, 1f);
            draw(g, x, top + renderedBars * (HEIGHT * scale + 3), scale, health);
            lastHealth = health; renderedBars++;
        }
        lastTop = top; lastBottom = top + renderedBars * (HEIGHT * scale + 3); frames++;
    }
    /**
     * Draws one quad, w by h, at x,y through the hydra shader with its Health uniform set, mapping
     * u from 0 to 1 across the full width and v between v0 and v1. It then restores the
     * GameRenderer m_172817_ shader and disables blend so that later overlays are not drawn with
     * this state.
     */
    private static void draw(GuiGraphics g, float x, float y, float scale, float health) {
        g.m_280262_();
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, TEXTURE);
        shader.m_173356_("Health").m_5985_(health);
        float w = WIDTH * scale, h = HEIGHT * scale;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // vertical texture range of the bar within the sheet
        float v0 = 0.14123581f;
        float v1 = 0.9079445f;
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Vertices run bottom-left, bottom-right, top-right, top-left, each positioned through the
        // pose matrix m.
        b.m_252986_(m, x, y + h, 0).m_7421_(0, v1).m_85950_(1f,1f,1f,1f).m_5752_();
        b.m_252986_(m, x + w, y + h, 0).m_7421_(1, v1).m_85950_(1f,1f,1f,1f).m_5752_();
        b.m_252986_(m, x + w, y, 0).m_7421_(1, v0).m_85950_(1f,1f,1f,1f).m_5752_();
        b.m_252986_(m, x, y, 0).m_7421_(0, v0).m_85950_(1f,1f,1f,1f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.disableBlend();
    }
    /**
     * Listens on the MOD bus, unlike the outer class, because the shader, overlay and
     * reload-listener registration events are fired there.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * The callback stores the loaded shader in HydraHud.shader, which render and draw depend
         * on.
         */
        @SubscribeEvent public static void shader(RegisterShadersEvent e) throws IOException { e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("belnerix", "hydra_health"), DefaultVertexFormat.f_85819_), s -> HydraHud.shader = s); }
        /**
         * Registered above the vanilla boss bar overlay, so it runs after that overlay and sees
         * the KNOWN ids gathered during its pass.
         */
        @SubscribeEvent public static void overlay(RegisterGuiOverlaysEvent e) { e.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "hydra_health", (gui, g, partial, w, h) -> HydraHud.render(g, w, h)); }
        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e) { e.registerReloadListener((ResourceManagerReloadListener) rm -> HydraHud.reset()); }
    }
}
