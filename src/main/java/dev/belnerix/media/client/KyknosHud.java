/*
 * Draws a boss health panel for nearby KyknosFighter entities as a client overlay above the
 * vanilla boss bars. Mod-bus events register the tide shader and the overlay. On each frame,
 * render takes the nearest fighters from visible, lays out at most two panels, and has draw stack
 * texture layers, with tide running the shader over the clipped fill. Texture filtering is set
 * once per id through FILTERED, and the public fields keep the last frame's layout and values.
 */
package dev.belnerix.media.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.media.MediaSounds;
import dev.belnerix.media.mixin.BossOverlayAccessor;
import dev.belnerix.protection.GuardLife;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KyknosHud {
    /**
     * Panel size in GUI pixels at scale 1. The 768 by 256 art is drawn at half size times
     * artScale, which works out to exactly 336 by 112 times scale.
     */
    public static final float HUD_WIDTH = 336f;
    public static final float HUD_HEIGHT = 112f;
    public static final ResourceLocation TITLE_FONT = MediaSounds.id("kyknos_title");
    private static ShaderInstance tideShader;
    /**
     * Holds ids whose filter is already set. add returns true only the first time, so filter
     * configures each id once until reset clears the set.
     */
    private static final java.util.Set<ResourceLocation> FILTERED = new java.util.HashSet<>();

    public static ResourceLocation texture(String layer) {
        return MediaSounds.id("textures/gui/kyknos/" + layer + ".png");
    }

    public static void reset() {
        FILTERED.clear();
    }

    @SubscribeEvent
    public static void shaders(net.minecraftforge.client.event.RegisterShadersEvent e) throws IOException {
        e.registerShader(new ShaderInstance(
                e.getResourceProvider(),
                MediaSounds.id("kyknos_tide"),
                DefaultVertexFormat.f_85819_
        ), s -> tideShader = s);
    }

    @SubscribeEvent
    public static void overlay(RegisterGuiOverlaysEvent e) {
        e.registerAbove(
                VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),
                "kyknos_health",
                (gui, g, partial, w, h) -> render(g, partial, w, h)
        );
    }

    /**
     * render writes these on each call. renderedBars resets at the start of every call, and
     * lastProgress and lastCharge end up describing the last panel drawn. lastScale, lastBottom
     * and frames change only when render reaches its end.
     */
    public static int renderedBars;
    public static float lastProgress;
    public static boolean lastCharge;
    public static long frames;
    public static float lastScale, lastBottom;

    /**
     * Below 0.2 gives 3, below 0.5 gives 2, and anything else gives 1, so 0.35 gives 2. draw uses
     * the same thresholds for overlays and glow.
     */
    public static int visualPhase(float p) {
        return p < 0.2f ? 3 : p < 0.5f ? 2 : 1;
    }

    public static List<KyknosFighter> visible() {
        Minecraft mc = Minecraft.m_91087_();
        ArrayList<KyknosFighter> list = new ArrayList<>();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) return list;
        for (Entity e : mc.f_91073_.m_104735_()) {
            // A fighter is kept when it passes m_6084_ and fails m_213877_, when its m_20280_
            // value to the player is at most 48 squared (2304), and when its royalPhase is not 1.
            if (e instanceof KyknosFighter b && b.m_6084_() && !b.m_213877_()
                    && mc.f_91074_.m_20280_(b) <= 48.0 * 48.0
                    && b.poseState().royalPhase() != 1) list.add(b);
        }
        list.sort(Comparator.comparingDouble(b -> mc.f_91074_.m_20280_(b)));
        return list;
    }

    /**
     * Panels stack below the vanilla boss rows (19 px each, up to a quarter of the height), as
     * many as fit above 32% of the height, always at least one and at most two.
     */
    public static void render(GuiGraphics g, float partial, int width, int height) {
        renderedBars = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91073_ == null) return;
        List<KyknosFighter> bosses = visible();
        if (bosses.isEmpty()) return;
        // For a 427 by 240 GUI with one vanilla boss row: scale = min(1, 411/336, 55.2/112) =
        // 0.493, top = 6 + min(1, 3) * 19 = 25, and slots = (76.8 - 25) / 55.2 = 0.94, which
        // truncates to 0 and is raised to 1. x = (427 - 165.6) / 2 = 130.7.
        float scale = Math.min(1f, Math.min((width - 16) / HUD_WIDTH, height * .23f / HUD_HEIGHT));
        float top = 6 + Math.min(((BossOverlayAccessor) mc.f_91065_.m_93090_()).media$bossEvents().size(), Math.max(0, height / 4 / 19)) * 19;
        int slots = Math.max(1, Math.min(2, (int) ((height * .32f - top) / (HUD_HEIGHT * scale))));
        float x = (width - HUD_WIDTH * scale) / 2f;
        double time = ((double) mc.f_91073_.m_46467_() + partial) / 20.0;
        for (KyknosFighter boss : bosses) {
            if (renderedBars >= slots) break;
            float p = Mth.m_14036_(GuardLife.health(boss) / boss.m_21233_(), 0f, 1f);
            boolean charge = boss.poseState().rage() == 1;
            draw(g, x, top + renderedBars * HUD_HEIGHT * scale, scale, p, charge, time);
            lastProgress = p; lastCharge = charge; renderedBars++;
        }
        lastScale = scale; lastBottom = top + renderedBars * HUD_HEIGHT * scale; frames++;
    }

    private static void layer(GuiGraphics g, String name, float alpha) {
        ResourceLocation id = texture(name);
        filter(id);
        g.m_280246_(1f, 1f, 1f, alpha);
        g.m_280163_(id, 0, 0, 0f, 0f, 768, 256, 768, 256);
    }

    private static void filter(ResourceLocation id) {
        if (FILTERED.add(id)) {
            Minecraft.m_91087_().m_91097_().m_118506_(id)
                    .m_117960_(true, false);
        }
    }

    private static void draw(GuiGraphics g, float x, float y, float scale, float p, boolean charge, double time) {
        // After the 0.5 scale the art is 384 units wide, so artScale = scale * 336 / 384. At scale
        // 1 this is 0.875, and the 768-pixel texture spans 336 screen pixels.
        float artScale = scale * HUD_WIDTH / 384f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(artScale * 0.5f, artScale * 0.5f, 1f);
        layer(g, "kyknos_empty", 1f);

        // Clip the fill layers to the filled part of the bar.
        if (p > 0f) {
            // The clip is in screen coordinates, so the bar's art extent (x 42 to 342, y 54 to 69)
            // is converted by hand, with floor and ceil covering partial pixels. At scale 1 and p
            // = 0.5, the right edge is x + 192 * 0.875 = x + 168.
            g.m_280588_((int) Math.floor(x + 42f * artScale),
                    (int) Math.floor(y + 54f * artScale),
                    (int) Math.ceil(x + (42f + 300f * p) * artScale),
                    (int) Math.ceil(y + 69f * artScale));
            layer(g, "kyknos_fill", 1f);
            tide(g, p, charge, time);
            if (p < 0.5f) layer(g, "kyknos_phase_2", 1f);
            if (p < 0.2f) layer(g, "kyknos_phase_3", 1f);
            g.m_280618_();
        }
        layer(g, "kyknos_frame", 1f);
        layer(g, "kyknos_ornaments", 1f);
        // Glow alpha rises with the phase: 0.55, then 0.75, then 0.95. The rage glow pulses
        // between 0.55 and 0.95 with a period of 0.6 seconds.
        layer(g, "kyknos_glow", p < 0.2f ? 0.95f : p < 0.5f ? 0.75f : 0.55f);
        if (charge) layer(g, "kyknos_rage_glow", 0.75f + 0.20f * (float) Math.sin(time * Math.PI * 2.0 / 0.6));
        g.m_280246_(1f, 1f, 1f, 1f);
        g.m_280168_().m_85849_();

        // Title and subtitle are drawn as translated text in the title font.
        Font font = Minecraft.m_91087_().f_91062_;
        Component title = Component.m_237115_("gui.belnerix.kyknos.name")
                .m_130938_(s -> s.m_131150_(TITLE_FONT));
        Component subtitle = Component.m_237115_("gui.belnerix.kyknos.subtitle")
                .m_130938_(s -> s.m_131150_(TITLE_FONT));
        // The title is shrunk to fit 52% of the panel width and is never enlarged; max(1, ...)
        // avoids dividing by zero for empty text. At scale 1, a 200-pixel title gets min(1,
        // 174.7/200) = 0.87.
        float titleScale = Math.min(1f, HUD_WIDTH * scale * 0.52f / Math.max(1, font.m_92852_(title)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + HUD_WIDTH * scale / 2f, y + 1f, 0);
        g.m_280168_().m_85841_(titleScale, titleScale, 1f);
        g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, 0xFFFFE7B0, true);
        g.m_280168_().m_85849_();

        float subtitleScale = Math.min(0.56f, HUD_WIDTH * scale * 0.48f / Math.max(1, font.m_92852_(subtitle)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + HUD_WIDTH * scale / 2f, y + 23f * artScale, 0);
        g.m_280168_().m_85841_(subtitleScale, subtitleScale, 1f);
        g.m_280614_(font, subtitle, -font.m_92852_(subtitle) / 2, 0, 0xFFE4C997, true);
        g.m_280168_().m_85849_();
    }

    private static void tide(GuiGraphics g, float p, boolean charge, double time) {
        if (tideShader == null) return; // shader not loaded
        g.m_280262_();
        ResourceLocation sheet = texture("kyknos_tide_sheet"), mask = texture("kyknos_fill_mask");
        filter(sheet);
        filter(mask);
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> tideShader);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, sheet);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(1, mask);
        int phase = visualPhase(p);
        // The first value is time kept below 3600 seconds. The next two are picked by rage first,
        // then by phase: phase 2 gives 12 and 10, and rage gives 20 and 24. The last is 1 only
        // while raging.
        tideShader.m_173356_("TideParams").m_5805_(
                (float) (time % 3600.0),
                charge ? 20f : phase == 3 ? 16f : phase == 2 ? 12f : 8f,
                charge ? 24f : phase == 3 ? 14f : phase == 2 ? 10f : 5f,
                charge ? 1f : 0f);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        var matrix = g.m_280168_().m_85850_().m_252922_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // One quad covers the whole 768 by 256 art area, with UVs 0 to 1 and alpha 0.55. The clip
        // set in draw limits it to the filled part.
        b.m_252986_(matrix, 0f, 256f, 0f).m_7421_(0f, 1f).m_85950_(1f, 1f, 1f, 0.55f).m_5752_();
        b.m_252986_(matrix, 768f, 256f, 0f).m_7421_(1f, 1f).m_85950_(1f, 1f, 1f, 0.55f).m_5752_();
        b.m_252986_(matrix, 768f, 0f, 0f).m_7421_(1f, 0f).m_85950_(1f, 1f, 1f, 0.55f).m_5752_();
        b.m_252986_(matrix, 0f, 0f, 0f).m_7421_(0f, 0f).m_85950_(1f, 1f, 1f, 0.55f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // The shader is switched back so the layers drawn after this do not use the tide shader.
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172817_);
    }

    private KyknosHud() {
    }
}
