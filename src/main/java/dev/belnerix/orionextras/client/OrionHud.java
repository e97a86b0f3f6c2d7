/*
 * Replaces the boss bar of Orion bosses with a bar built from four texture layers, and decides
 * which bosses count as being fought, a list that OrionMusic also reads. On each BossEventProgress
 * event, draw records the bar ids of loaded Orion entities in KNOWN and cancels the default bar
 * for any of them. A bar whose boss is not in a fight reserves no space. Otherwise the 1628x546
 * layers are scaled into the room left by the other bars and any visible Kyknos panels. KNOWN and
 * FILTERED are cleared whenever f_91073_ changes identity.
 */
package dev.belnerix.orionextras.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.belnerix.media.client.KyknosHud;
import dev.belnerix.media.mixin.BossOverlayAccessor;
import dev.belnerix.orion.OrionCombat;
import dev.belnerix.orion.OrionEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrionHud {
    /**
     * OVERLAY_HEIGHT is the row height used to estimate where Kyknos panels begin, and
     * KYKNOS_LIMIT caps how many of those panels are counted.
     */
    private static final int OVERLAY_GAP = 5, OVERLAY_OFFSET = 6, OVERLAY_HEIGHT = 19, KYKNOS_LIMIT = 2;
    private static final Set<UUID> KNOWN = new HashSet<>(); // boss bar ids belonging to Orion entities
    /**
     * Held only for an identity comparison in draw.
     */
    private static Object world;
    private static final Set<ResourceLocation> FILTERED = new HashSet<>(); // textures already set to linear filtering
    /**
     * renders counts the bars actually drawn, and the last* fields record the values of the most
     * recent one.
     */
    public static int renders;
    public static float lastProgress, lastWidth, lastHeight, lastBottom;

    // Whether the local player is in an active fight with this boss and its bar is registered.
    public static boolean fighting(OrionEntity boss) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_6084_() && !mc.f_91074_.m_5833_()
                && boss.m_6084_() && !boss.m_213877_()
                && boss.intro() == OrionCombat.State.COMBAT.ordinal()
                && !boss.storyProtected()
                && mc.f_91074_.m_20280_(boss) <= 48.0D * 48.0D
                && ((BossOverlayAccessor) mc.f_91065_.m_93090_()).media$bossEvents().containsKey(
                        boss.hudBossId());
    }

    // Bosses currently being fought, nearest first.
    public static List<OrionEntity> active() {
        Minecraft mc = Minecraft.m_91087_();
        List<OrionEntity> bots = new ArrayList<>();
        if (mc.f_91073_ == null) return bots;
        for (var entity : mc.f_91073_.m_104735_())
            if (entity instanceof OrionEntity b && fighting(b)) bots.add(b);
        // The comparator reads f_91074_ without a null check; each boss in the list passed
        // fighting, which requires it to be non-null, and an empty list never calls the
        // comparator.
        bots.sort(Comparator.comparingDouble(b -> mc.f_91074_.m_20280_(b)));
        return bots;
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("belnerix", "textures/gui/orion/" + name + ".png");
    }

    @SubscribeEvent
    public static void draw(CustomizeGuiOverlayEvent.BossEventProgress event) {
        Minecraft mc = Minecraft.m_91087_();
        // This runs before the null check, so a switch to a null f_91073_ also clears both sets.
        if (world != mc.f_91073_) { // reset per level
            world = mc.f_91073_;
            KNOWN.clear();
            FILTERED.clear();
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        OrionEntity registered = null;
        // Every Orion entity's id is recorded, fighting or not, so that its bar stays cancelled;
        // registered is the entity whose id matches this event's bar.
        for (var entity : mc.f_91073_.m_104735_())
            if (entity instanceof OrionEntity b && b.hudBossId() != null) {
                KNOWN.add(b.hudBossId());
                if (b.hudBossId().equals(event.getBossEvent().m_18860_())) registered = b;
            }
        // Ids gathered in this pass are dropped as well and are collected again on the next event.
        if (KNOWN.size() > 256) KNOWN.clear(); // bounded memory
        // Bars that match no Orion id fall through here and keep their default drawing; a known id
        // whose entity is no longer loaded is still cancelled.
        if (registered == null && !KNOWN.contains(event.getBossEvent().m_18860_())) return;

        // Orion bars are never drawn by vanilla; one that is not in an active fight takes no space.
        event.setCanceled(true);
        if (registered == null || !fighting(registered)) {
            event.setIncrement(0);
            return;
        }

        // Size the bar to fit the boss stack and any visible Kyknos panels.
        float sw = event.getWindow().m_85445_();
        float sh = event.getWindow().m_85446_();
        int bossCount = Math.max(1, ((BossOverlayAccessor) mc.f_91065_.m_93090_()).media$bossEvents().size());
        // 1628/546 is the aspect ratio of the layers. For example, with sw 480, sh 270 and one
        // bar: normalScale = min(1, 1.381, 0.554) = 0.554, available = 108 - 12 - 5 = 91, limitW =
        // min(186.3, 271.3) = 186.3, scale ≈ 0.1144, limitH ≈ 62.5.
        float normalScale = Math.min(1.0F, Math.min((sw - 16.0F) / 336.0F, sh * 0.23F / 112.0F));
        float available = Math.max(18.0F, (sh * 0.4F - 12.0F) / bossCount - 5.0F);
        float limitW = Math.min(336.0F * normalScale, available * 1628.0F / 546.0F);
        float scale = limitW / 1628.0F;
        float limitH = 546.0F * scale;
        float x = (sw - limitW) / 2.0F, y = event.getY() - OVERLAY_GAP;
        if (!KyknosHud.visible().isEmpty()) {
            // (int) sh is cast before the divisions. In the same example, (int) 270 / 4 / 19 = 3
            // rows, so mediaTop = 6 + 19 = 25. mediaLimit becomes 1, and mediaBottom = 25 + 62.1 +
            // 5 = 92.1. available = 124.2 - 92.1 - 12 - 5 = 15.1, so limitW drops to about 45.0
            // and y moves down to 92.1.
            float mediaTop = OVERLAY_OFFSET
                    + Math.min(bossCount, Math.max(0, (int) sh / 4 / OVERLAY_HEIGHT))
                            * OVERLAY_HEIGHT;
            int mediaLimit = Math.max(1, Math.min(KYKNOS_LIMIT,
                    (int) ((sh * 0.32F - mediaTop) / (112.0F * normalScale))));
            int medias = Math.min(mediaLimit, KyknosHud.visible().size());
            float mediaBottom = mediaTop + medias * 112.0F * normalScale + 5.0F;
            available = Math.max(0.0F, (sh * 0.46F - mediaBottom - 12.0F) / bossCount - 5.0F);
            limitW = Math.min(limitW, available * 1628.0F / 546.0F);
            // The bar is already cancelled, so this draws nothing and reserves no space.
            if (limitW <= 0.0F) { event.setIncrement(0); return; }
            scale = limitW / 1628.0F;
            limitH = 546.0F * scale;
            x = (sw - limitW) / 2.0F;
            y = Math.max(y, mediaBottom);
        }
        float progress = Mth.m_14036_(
                registered.m_21223_() / registered.m_21233_(), 0, 1);

        GuiGraphics g = event.getGuiGraphics();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The layers are drawn in texture units, so this pose places them at (x, y) and scales
        // them down to limitW by limitH until it is popped.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);

        layer(g, "track");
        if (progress > 0) {
            // Clip the fill layer to the health fraction.
            int fx = (int) Math.floor(x + 181.0F * scale), fy = (int) Math.floor(y + 289.0F * scale),
                    right = (int) Math.ceil(x + (181.0F + 1285.0F * progress) * scale),
                    bottom = (int) Math.ceil(y + (289.0F + 50.0F) * scale);
            g.m_280588_(fx, fy, right, bottom);
            layer(g, "fill");
            g.m_280618_();
        }
        layer(g, "frame");
        layer(g, "ornaments");
        g.m_280168_().m_85849_();
        g.m_280246_(1, 1, 1, 1);
        RenderSystem.disableBlend();
        // The increment covers the bar, the gap and any downward shift of y. In the first example
        // it is ceil(62.5 + 5) = 68. With the Kyknos shift and getY 12 it is ceil(15.1 + 5 + 92.1
        // - 7) = 106.
        event.setIncrement((int) Math.ceil(limitH + OVERLAY_GAP + y - (event.getY() - OVERLAY_GAP)));
        ++renders;
        lastProgress = progress;
        lastWidth = limitW;
        lastHeight = limitH;
        lastBottom = y + limitH;
    }

    // Switches each texture to linear filtering once, then draws it at full size.
    private static void layer(GuiGraphics g, String name) {
        ResourceLocation id = texture(name);
        // FILTERED.add is true only the first time an id appears after a clear, so the texture
        // call runs once per id per world.
        if (FILTERED.add(id))
            Minecraft.m_91087_().m_91097_().m_118506_(id).m_117960_(true, false);
        // Each layer covers the full 1628x546 region at the origin; position and size come from
        // the pose set up in draw.
        g.m_280163_(id, 0, 0, 0.0F, 0.0F, 1628, 546, 1628, 546);
    }

    private OrionHud() {
    }
}
