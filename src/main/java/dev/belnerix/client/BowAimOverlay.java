/*
 * Draws a circular charge ring and a moon-phase icon at the screen centre after the GUI renders,
 * but only when the player's in-use item is an awakened Artemis bow, the camera is first person
 * and the other early checks pass. Progress, readiness and the pulse all come from BowVfx. The
 * ring lights segment by segment, and once ready it pulses and shows the final phase plus two
 * small marks. lastProgress, lastReady and frames expose the latest frame's results.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.ArtemisBowItem;
import dev.belnerix.client.vfx.artemis.BowVfx;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class BowAimOverlay {
    private static final ResourceLocation PHASES =
            new ResourceLocation("belnerix", "textures/effect/artemis/moon_phases.png");
    public static float lastProgress;
    public static boolean lastReady;
    public static int frames;

    private BowAimOverlay() {}

    @SubscribeEvent
    public static void ready(final RenderGuiEvent.Post event) {
        // Reset on every frame before the checks, so they read 0 and false whenever nothing was
        // drawn.
        lastProgress = 0F; lastReady = false;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null || !mc.f_91074_.m_6117_()
                || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return;
        final ItemStack stack = mc.f_91074_.m_21211_();
        if (!(stack.m_41720_() instanceof ArtemisBowItem bow) || !bow.isAwakened()) return;
        final float progress = BowVfx.progress(mc.f_91074_, stack, mc.m_91296_());
        final boolean ready = BowVfx.ready(mc.f_91074_, stack);
        lastProgress = progress; lastReady = ready; frames++;
        final GuiGraphics g = event.getGuiGraphics();
        final int x = event.getWindow().m_85445_() / 2;
        final int y = event.getWindow().m_85446_() / 2;
        final int segments = 72;
        // Once ready, the whole ring is lit whatever the progress value.
        final float arcProgress = ready ? 1F : progress;
        final Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        final VertexConsumer out = g.m_280091_().m_6299_(RenderType.gui());
        final float pulse = BowVfx.readyLight(mc.f_91074_);
        for (int i = 0; i < segments; i++) {
            final double a0 = -Math.PI / 2 + Math.PI * 2 * i / segments;
            final double a1 = -Math.PI / 2 + Math.PI * 2 * (i + 1) / segments;
            // 72 segments of 5 degrees each, starting at the top and running clockwise on screen.
            // lit is how much of this segment is reached: progress 0.5 gives 36, so segment 35 is
            // fully lit and segment 36 not at all.
            final float lit = Math.max(0F, Math.min(1F, arcProgress * segments - i));
            // Unlit segments keep alpha 0.11; lit ones add 0.40, or 0.59 plus 0.25 × pulse when
            // ready.
            final float alpha = .11F + lit * (ready ? .59F + .25F * pulse : .40F);
            // Each segment is a quad one unit thick between radii 16.5 and 17.5.
            final float inner = 16.5F, outer = 17.5F;
            vertex(out, matrix, x + Math.cos(a0) * inner, y + Math.sin(a0) * inner, alpha);
            vertex(out, matrix, x + Math.cos(a0) * outer, y + Math.sin(a0) * outer, alpha);
            vertex(out, matrix, x + Math.cos(a1) * outer, y + Math.sin(a1) * outer, alpha);
            vertex(out, matrix, x + Math.cos(a1) * inner, y + Math.sin(a1) * inner, alpha);
        }
        // Phase 0–6 comes from progress in sevenths (0.5 gives 3), with 7 used only when ready;
        // the phase selects a 32-wide column offset (phase × 32) in the 256×64 sheet.
        final int phase = ready ? 7 : Math.min(6, (int) (progress * 7));
        g.m_280411_(PHASES, x - 6, y + 23, 12, 12, phase * 32, 0F, 32, 32, 256, 64);
        g.m_280411_(PHASES, x - 14, y + 20, 28, 16, 0F, 32F, 56, 32, 256, 64);
        if (ready) {
            g.m_280509_(x - 10, y + 28, x - 8, y + 29, 0xA4FFF0C5);
            g.m_280509_(x + 8, y + 28, x + 10, y + 29, 0xA4FFF0C5);
        }
    }

    /**
     * The colour is a fixed warm white; only alpha varies.
     */
    private static void vertex(final VertexConsumer v, final Matrix4f p, final double x, final double y, final float a) {
        v.m_252986_(p, (float) x, (float) y, 0F).m_85950_(1F, .94F, .78F, a).m_5752_();
    }
}
