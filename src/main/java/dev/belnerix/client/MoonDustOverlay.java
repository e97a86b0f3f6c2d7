/*
 * Draws a screen-centred moon-dust reticle while the Artemis bow is being used. render checks the
 * client state, then hands the elapsed draw time and an animation clock to draw. draw turns draw
 * progress into a shrinking ring, drifting motes and, at full draw, four corner marks. Each mark
 * goes through dot, which adds four vertices to a static tally. render resets that tally first, so
 * the two accessors report the latest frame.
 */
package dev.belnerix.client;

import dev.belnerix.ArtemisBowItem;
import dev.belnerix.ModItems;
import dev.belnerix.client.vfx.WeaponVfxManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderGuiEvent;

public final class MoonDustOverlay {
    private static int vertices;
    private static float radius;

    private MoonDustOverlay() {
    }

    public static int lastMoonDustVertices() {
        return vertices;
    }

    public static float lastRingRadius() {
        return radius;
    }

    public static void render(RenderGuiEvent.Post event) {
        // Reset before the early return so the accessors read zero on frames where nothing is
        // drawn.
        vertices = 0;
        radius = 0.0F;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null
                || minecraft.f_91073_ == null
                || minecraft.f_91080_ != null
                || minecraft.f_91066_.f_92062_
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || !minecraft.f_91074_.m_6117_()
                || !minecraft.f_91074_.m_21211_().m_150930_(ModItems.ARTEMIS_BOW.get())) {
            return;
        }

        int usedTicks = minecraft.f_91074_.m_21211_().m_41779_() - minecraft.f_91074_.m_21212_();
        draw(
                event.getGuiGraphics(),
                event.getWindow().m_85445_() * 0.5f,
                event.getWindow().m_85446_() * 0.5f,
                usedTicks + event.getPartialTick(),
                WeaponVfxManager.animationTime(event.getPartialTick()),
                ArtemisBowItem.trueShotTicks(minecraft.f_91074_.m_21211_())
        );
    }

    /**
     * The divisor is at least 1, so a zero draw time cannot divide by zero; 10 of 20 ticks gives
     * 0.5, and 30 of 20 clamps to 1.
     */
    public static float focus(float usedTicks, int fullDrawTicks) {
        return Mth.m_14036_(usedTicks / Math.max(1, fullDrawTicks), 0.0f, 1.0f);
    }

    public static void draw(GuiGraphics graphics, float cursorX, float cursorY, float usedTicks, float animationTime, int fullDrawTicks) {
        float progress = focus(usedTicks, fullDrawTicks);
        // The ring closes from 42 to 15 pixels; progress 0.5 gives 42 - 13.5 = 28.5.
        radius = 42.0f - 27.0f * progress;
        int orbitSamples = Math.max(12, (int) (64.0f * WeaponWorldEffects.quality()));
        for (int index = 0; index < orbitSamples; index++) {
            double angle = Math.PI * 2.0 * index / orbitSamples + animationTime * 0.018;
            float shimmer = 0.35f + 0.40f * (float) (0.5 + 0.5 * Math.sin(angle * 4.0 + animationTime * 0.10));
            dot(graphics, cursorX + (float) Math.cos(angle) * radius, cursorY + (float) Math.sin(angle) * radius, 1, 0xE4ECFF, shimmer);
        }

        int particleCount = Math.max(5, (int) (24.0f * WeaponWorldEffects.quality()));
        for (int index = 0; index < particleCount; index++) {
            // Phase runs from 0 to 1 for each mote and then wraps, which moves the mote inward to
            // the ring; its outer reach shrinks from 28 to 12 pixels as focus completes.
            float phase = (float) ((animationTime * 0.012 + index * 0.381966) % 1.0);
            double angle = index * 2.399963 + animationTime * 0.013;
            float travel = radius + (1.0f - phase) * (12.0f + 16.0f * (1.0f - progress));
            float x = cursorX + (float) Math.cos(angle) * travel;
            float y = cursorY + (float) Math.sin(angle) * travel;
            dot(graphics, x, y, 1, 0xFFF2CC, (0.20f + 0.60f * phase) * (1.0f - phase * 0.60f));
            // Every sixth mote gets four white neighbours, forming a small plus-shaped glint.
            if (index % 6 == 0) {
                dot(graphics, x - 1.0f, y, 1, 0xFFFFFF, 0.45f);
                dot(graphics, x + 1.0f, y, 1, 0xFFFFFF, 0.45f);
                dot(graphics, x, y - 1.0f, 1, 0xFFFFFF, 0.45f);
                dot(graphics, x, y + 1.0f, 1, 0xFFFFFF, 0.45f);
            }
        }

        // At full draw only, marks sit at 45, 135, 225 and 315 degrees, each a five-pixel bar
        // crossed by single pixels above and below.
        if (progress >= 1.0f) {
            for (int point = 0; point < 4; point++) {
                double angle = point * Math.PI * 0.5 + Math.PI * 0.25;
                float x = cursorX + (float) Math.cos(angle) * radius;
                float y = cursorY + (float) Math.sin(angle) * radius;
                dot(graphics, x - 2.0f, y, 5, 0xF4F8FF, 0.75f);
                dot(graphics, x, y - 2.0f, 1, 0xFFFFFF, 0.9f);
                dot(graphics, x, y - 1.0f, 1, 0xFFFFFF, 0.9f);
                dot(graphics, x, y + 1.0f, 1, 0xFFFFFF, 0.9f);
                dot(graphics, x, y + 2.0f, 1, 0xFFFFFF, 0.9f);
            }
        }
    }

    /**
     * Fills a rectangle size pixels wide and one pixel tall; opacity is clamped to 0..255 and
     * placed in the top byte over the RGB.
     */
    private static void dot(GuiGraphics graphics, float x, float y, int size, int rgb, float opacity) {
        int alpha = Mth.m_14045_((int) (opacity * 255.0f), 0, 255);
        graphics.m_280509_(Math.round(x), Math.round(y), Math.round(x) + size, Math.round(y) + 1, alpha << 24 | rgb);
        vertices += 4;
    }
}
