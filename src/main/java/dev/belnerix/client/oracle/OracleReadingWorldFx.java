/*
 * Draws the rings, glints and traces of oracle readings into the world after particles, from
 * static meshes built on first use and reused every frame. initialize builds eight ring meshes,
 * eight halo meshes, a star and a trace quad. render then walks the presentation's visuals, places
 * each one relative to the camera, and times every effect from the visual's age plus the partial
 * tick. If the geometry fails to build, failed makes later frames skip drawing until clear resets
 * it. Block outlines are hidden at positions that hold a reading.
 */
package dev.belnerix.client.oracle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.oracle.OracleReadingTiming;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OracleReadingWorldFx {
    /**
     * Indexed by stage 0–7. Stage s draws (s+1)*2 of the 16 segments in each quadrant, so stage 0
     * gives four short arcs and stage 7 closes the full circle.
     */
    private static final VertexBuffer[] RINGS = new VertexBuffer[8];
    /**
     * Same segment pattern as RINGS but a wider band (0.93–1.07 instead of 0.99–1.01), drawn dimly
     * under each ring.
     */
    private static final VertexBuffer[] HALOS = new VertexBuffer[8];
    /**
     * Assigned only after every ring and halo is uploaded, so a non-null STAR tells initialize the
     * whole set is built.
     */
    private static VertexBuffer STAR;
    private static VertexBuffer TRACE;
    private static final Matrix4f MATRIX = new Matrix4f();
    /**
     * A full build adds 18 (8 rings, 8 halos, star, trace); clear does not reset this count.
     */
    private static int uploads;
    private static boolean failed;

    /**
     * If the upload throws, the new buffer is closed before rethrowing, and the finally step runs
     * on both paths.
     */
    private static VertexBuffer upload(BufferBuilder builder) {
        var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            buffer.m_85921_();
            buffer.m_231221_(builder.m_231175_());
            uploads++;
            return buffer;
        } catch (Throwable failure) {
            buffer.close();
            throw failure;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Every vertex is opaque white, so the visible colour comes entirely from the shader colour
     * that draw sets.
     */
    private static void point(BufferBuilder b, double x, double y, double z) {
        b.m_5483_(x, y, z).m_6122_(255, 255, 255, 255).m_5752_();
    }

    /**
     * Corners go in order around the edge. horizontal lays the quad in the y=0 plane with the
     * second pair as z; otherwise it lies in the z=0 plane.
     */
    private static void quad(BufferBuilder b, double x0, double y0, double x1, double y1, boolean horizontal) {
        if (horizontal) {
            point(b, x0, 0, y0);
            point(b, x1, 0, y0);
            point(b, x1, 0, y1);
            point(b, x0, 0, y1);
        } else {
            point(b, x0, y0, 0);
            point(b, x1, y0, 0);
            point(b, x1, y1, 0);
            point(b, x0, y1, 0);
        }
    }

    private static com.mojang.blaze3d.vertex.BufferBuilder builder() {
        var b = new com.mojang.blaze3d.vertex.BufferBuilder(4096);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        return b;
    }

    /**
     * On any failure, clear releases the meshes already built before the exception is rethrown, so
     * a later call starts from nothing.
     */
    private static void initialize() {
        if (STAR != null) {
            return;
        }
        try {
            for (int stage = 0; stage < 8; stage++) {
                var b = builder();
                for (int quadrant = 0; quadrant < 4; quadrant++) {
                    for (int i = 0; i < (stage + 1) * 2; i++) {
                        // Segments step by π/32 and each quadrant owns 16 of them. For example,
                        // quadrant 1 with i=0 starts at π/2, so every arc begins on an axis and
                        // grows counter-clockwise as stage rises.
                        double a = (quadrant * 16 + i) * Math.PI / 32.0;
                        double c = a + Math.PI / 32.0;
                        point(b, Math.cos(a) * 0.99, 0, Math.sin(a) * 0.99);
                        point(b, Math.cos(a) * 1.01, 0, Math.sin(a) * 1.01);
                        point(b, Math.cos(c) * 1.01, 0, Math.sin(c) * 1.01);
                        point(b, Math.cos(c) * 0.99, 0, Math.sin(c) * 0.99);
                    }
                }
                RINGS[stage] = upload(b);
                b = builder();
                for (int quadrant = 0; quadrant < 4; quadrant++) {
                    for (int i = 0; i < (stage + 1) * 2; i++) {
                        double a = (quadrant * 16 + i) * Math.PI / 32.0;
                        double c = a + Math.PI / 32.0;
                        point(b, Math.cos(a) * 0.93, 0, Math.sin(a) * 0.93);
                        point(b, Math.cos(a) * 1.07, 0, Math.sin(a) * 1.07);
                        point(b, Math.cos(c) * 1.07, 0, Math.sin(c) * 1.07);
                        point(b, Math.cos(c) * 0.93, 0, Math.sin(c) * 0.93);
                    }
                }
                HALOS[stage] = upload(b);
            }
            var b = builder();
            // Two crossed bars, each 1 long and 0.16 thick, form the star.
            quad(b, -0.5, -0.08, 0.5, 0.08, false);
            quad(b, -0.08, -0.5, 0.08, 0.5, false);
            STAR = upload(b);
            b = builder();
            // A unit square on the ground; callers stretch it into a thin line.
            quad(b, -0.5, -0.5, 0.5, 0.5, true);
            TRACE = upload(b);
        } catch (Throwable failure) {
            clear();
            throw failure;
        }
    }

    /**
     * Draws below 0.001 alpha are skipped and alpha is capped at 1. The shared MATRIX is
     * overwritten on every call instead of being allocated.
     */
    private static void draw(VertexBuffer mesh, PoseStack pose, int rgb, float alpha) {
        if (alpha <= 0.001F) return;
        // rgb is 0xRRGGBB; for example, 0xFFE8B9 gives about 1.0, 0.91 and 0.73.
        RenderSystem.setShaderColor((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F, Math.min(1F, alpha));
        MATRIX.set(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
        mesh.m_85921_();
        mesh.m_253207_(MATRIX, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
    }

    private static void ring(PoseStack pose, float radius, double y, int stage, int color, float alpha) {
        pose.m_85836_();
        pose.m_85837_(0, y, 0);
        // Scaling only x and z resizes the unit ring while leaving it flat at height y.
        pose.m_85841_(radius, 1, radius);
        // Clamps stage to 0–7. For example, at age 20 the inner ring asks for (20−5)/1.25 = 12 and
        // draws the full stage 7.
        int index = Math.max(0, Math.min(7, stage));
        // The halo is drawn first, at 22% of the ring's alpha, so the ring sits on top of it.
        draw(HALOS[index], pose, color, alpha * 0.22F);
        draw(RINGS[index], pose, 0xFFF8E6, alpha);
        pose.m_85849_();
    }

    private static void star(PoseStack pose, double x, double y, double z, float size, float alpha) {
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        pose.m_85841_(size, size, size);
        draw(STAR, pose, 0xFFEBC5, alpha);
        pose.m_85849_();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the after-particles stage, only while a session is active, and never after
        // the geometry has failed.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || OracleReadingPresentation.activeSessions() == 0 || failed) {
            return;
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        try {
            initialize();
        } catch (RuntimeException failure) {
            failed = true;
            LogUtils.getLogger().warn("Oracle presentation geometry unavailable; reading remains functional", failure);
            return;
        }

        var pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        // Saved here and restored in finally, because draw overwrites the shader colour for every
        // mesh.
        var color = RenderSystem.getShaderColor().clone();
        RenderType type = FxRenderTypes.GLOW;
        type.m_110185_();
        try {
        for (var v : OracleReadingPresentation.visuals()) {
            // Visuals from another level, or beyond the 24*24 = 576 limit, are skipped.
            if (v.level != mc.f_91073_ || camera.m_82557_(v.position.m_252807_()) > 24.0 * 24.0) {
                continue;
            }
            // Draws a visual only while it is still the one that at returns for its block.
            if (OracleReadingPresentation.at(v.position) != v) {
                continue;
            }
            // Adding the partial tick lets effects move smoothly between age steps.
            double age = v.age + event.getPartialTick();

            pose.m_85836_();
            // Origin is the block's horizontal centre at floor height, relative to the camera.
            pose.m_85837_(v.position.m_123341_() + 0.5 - camera.f_82479_, v.position.m_123342_() - camera.f_82480_, v.position.m_123343_() + 0.5 - camera.f_82481_);

            // After completeAt the script fades out linearly over 8; for example, 4 past it gives
            // 0.5.
            float scriptVisibility = age >= OracleReadingTiming.completeAt(v.reveal)
                    ? Math.max(0F, 1F - (float) (age - OracleReadingTiming.completeAt(v.reveal)) / 8F)
                    : 1F;
            if (age >= 5.0) {
                // Silence holds the aura steady at 0.88; otherwise it pulses between 0.83 and
                // 0.97.
                float auraBase = v.silence() ? 0.88F : 0.90F + (float) Math.sin(age * 0.04) * 0.07F;
                // A single swell between ages 36 and 46, peaking at +0.18 at age 41.
                if (age >= 36.0 && age < 46.0) {
                    auraBase += (float) Math.sin(((age - 36.0) / 10.0) * Math.PI) * 0.18F;
                }
                float aura = auraBase;
                // The inner ring gains a stage every 1.25 and fades in over 10 from age 5; for
                // example, age 10 gives stage 4 at half alpha.
                ring(pose, 0.57F, 0.88, (int) ((age - 5.0) / 1.25), 0xFFE8B9,
                        aura * Math.min(1F, (float) (age - 5.0) / 10F) * scriptVisibility);
                // The outer ring starts at age 16 and gains a stage every 2, reaching stage 7 at
                // age 30.
                if (age >= 16.0) ring(pose, 0.69F, 0.85, Math.min(7, (int) ((age - 16.0) / 2.0)), 0xFFE0A0,
                        aura * 0.42F * scriptVisibility);
            }

            for (int i = 0; i < 4; i++) {
                // The four traces start at ages 19, 23, 27 and 31 and each lasts 11. As t goes
                // from 0 to 1 the trace slides from its corner to the centre, and its alpha rises
                // and falls along sin(t·π).
                double t = (age - (19 + i * 4)) / 11.0;
                if (t < 0 || t > 1) continue;
                var c = OracleReadingPresentation.CORNERS[i];
                pose.m_85836_();
                pose.m_85837_(c[0] * (1.0 - t), 0.025, c[1] * (1.0 - t));
                // The angle −atan2(c[1], c[0]) turns the stretched trace to line up with its
                // corner.
                pose.m_252781_(Axis.f_252436_.m_252961_((float) -Math.atan2(c[1], c[0])));
                pose.m_85841_(0.65F, 1F, 0.035F);
                draw(TRACE, pose, 0xFFE9BE, 0.95F * (float) Math.sin(t * Math.PI));
                pose.m_85849_();
            }

            int textEnd = OracleReadingTiming.textEnd(v.reveal);
            // The dust clock follows age up to textEnd and holds there; from 20 after the response
            // it runs on from textEnd at double speed.
            double dustTime = age >= v.responseAt() + 20
                    ? textEnd + (age - v.responseAt() - 20.0) * 2.0
                    : Math.min(age, textEnd);
            // Dust is hidden before age 40, full until textEnd, then fades over 20. The window
            // 20–30 after the response overrides this with its own 10-long fade.
            float dustFade = age < 40.0 ? 0F : age < textEnd ? 1F : Math.max(0F, 1F - (float) (age - textEnd) / 20F);
            if (age >= v.responseAt() + 20 && age < v.responseAt() + 30) {
                dustFade = (float) (v.responseAt() + 30 - age) / 10F;
            }
            for (int i = 0; i < 10 && dustFade > 0F; i++) {
                double a = dustTime * 0.008 + i * 2.399;
                // Each mote's life cycles from 0 to 1 every 128 of dust time, offset 13 per mote,
                // and its alpha peaks mid-cycle.
                double life = ((dustTime + i * 13) % 128.0) / 128.0;
                star(pose, Math.cos(a) * (0.28 + (i % 3) * 0.07), 1.03 + life * 0.38, Math.sin(a) * 0.45, 0.052F,
                        (float) Math.sin(life * Math.PI) * 0.8F * dustFade);
            }
            // An accent glint appears for the first 7 of every 48, only between age 40 and
            // textEnd.
            double accent = age % 48.0;
            if (age >= 40 && age < textEnd && accent < 7) {
                star(pose, 0.36, 1.28, -0.12, 0.085F, (float) Math.sin(accent * Math.PI / 7.0) * 0.42F);
            }

            // The response burst starts 3 after responseAt and lasts 17, widening from radius 0.57
            // to 2.0 as it fades. For example, response 8.5 gives radius 1.285 at alpha 0.5.
            double response = age - v.responseAt() - 3;
            if (response >= 0 && response < 17) {
                float t = (float) response / 17F;
                ring(pose, 0.57F + t * 1.43F, 0.88, 7, 0xFFF1D1, 1F - t);
            }
            pose.m_85849_();
        }
        } finally {
            // Runs even if a draw throws, so render state and shader colour are always restored.
            VertexBuffer.m_85931_();
            type.m_110188_();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    @SubscribeEvent
    public static void highlight(RenderHighlightEvent.Block event) {
        // Cancels the block outline wherever a reading is present.
        if (OracleReadingPresentation.at(event.getTarget().m_82425_()) != null) {
            event.setCanceled(true);
        }
    }

    public static int uploadCount() {
        return uploads;
    }

    /**
     * Closes and nulls every mesh and clears failed, so the next render rebuilds everything. Each
     * slot is null-checked, so partly built arrays are handled.
     */
    public static void clear() {
        failed = false;
        for (int i = 0; i < RINGS.length; i++) {
            if (RINGS[i] != null) RINGS[i].close();
            RINGS[i] = null;
            if (HALOS[i] != null) HALOS[i].close();
            HALOS[i] = null;
        }
        if (STAR != null) STAR.close();
        if (TRACE != null) TRACE.close();
        STAR = null;
        TRACE = null;
    }

    private OracleReadingWorldFx() {
    }
}
