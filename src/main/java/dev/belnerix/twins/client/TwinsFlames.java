/*
 * Client-side drawing of shader-driven flame tongues and rising embers on up to four Alo bosses
 * near the camera while their revenge-fire window is open. The camera matrices are captured at the
 * AFTER_PARTICLES stage and used at AFTER_LEVEL, so drawing needs both stages in that order within
 * a frame. Nothing is drawn until registerShader's callback has stored the shader. Every flame and
 * ember is a tube mesh built by tongue into one quad buffer that is sorted and uploaded once per
 * frame.
 */
package dev.belnerix.twins.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.alo.AloRenderer;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TwinsFlames {
    /**
     * Static state is shared between the two stages; captured is cleared after each draw so stale
     * matrices are never reused.
     */
    private static ShaderInstance shader; private static Matrix4f scenePose, sceneModel, sceneProjection; private static Vec3 eye; private static boolean captured;
    /**
     * Corner offsets in winding order for each quad of a tongue's grid.
     */
    private static final int[][] CORNERS = {{0,0},{1,0},{1,1},{0,1}};
    /**
     * frames counts uploads and drawnBosses counts the bosses drawn in the last frame.
     */
    public static long frames; public static int drawnBosses;
    private TwinsFlames() { }
    /**
     * The load callback stores the shader; render returns while it is still null.
     */
    public static void registerShader(RegisterShadersEvent event) throws IOException { event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("belnerix", "twins_revenge_fire"), DefaultVertexFormat.f_85819_), source -> { shader = source; LogUtils.getLogger().debug("TWINS_REVENGE_FIRE_SHADER_READY"); }); }
    /**
     * A negative revengeFireStart means no fire; the window ends at revengeFireUntil, compared
     * against a clock in ticks.
     */
    public static boolean visible(AloEntity entity, double clock) { return entity.m_6084_() && !entity.m_213877_() && !entity.m_20145_() && entity.revengeFireStart() >= 0L && clock < entity.revengeFireUntil(); }
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        Minecraft client = Minecraft.m_91087_(); if (client.f_91073_ == null || shader == null) return;
        // Camera matrices are captured after particles and reused when drawing at the end of the level pass
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) { scenePose = new Matrix4f(event.getPoseStack().m_85850_().m_252922_()); sceneModel = new Matrix4f(RenderSystem.getModelViewMatrix()); sceneProjection = new Matrix4f(event.getProjectionMatrix()); eye = event.getCamera().m_90583_(); captured = true; return; }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !captured) return;
        // The clock is game time in ticks plus the partial tick, so the animation runs smoothly
        // between ticks.
        captured = false; drawnBosses = 0; double clock = (double) client.f_91073_.m_46467_() + event.getPartialTick();
        // Looks 64 blocks around the camera and keeps the four nearest by squared distance.
        List<AloEntity> bosses = client.f_91073_.m_6443_(AloEntity.class, new AABB(eye, eye).m_82400_(64), boss -> visible(boss, clock))
                .stream().sorted(Comparator.comparingDouble(boss -> boss.m_20238_(eye))).limit(4).toList(); if (bosses.isEmpty()) return;
        // Pushes and overrides the model-view stack and backs up the projection; the finally block
        // undoes both even when drawing throws.
        PoseStack model = RenderSystem.getModelViewStack(); model.m_85836_(); model.m_85850_().m_252922_().set(sceneModel); RenderSystem.applyModelViewMatrix(); RenderSystem.backupProjectionMatrix(); RenderSystem.setProjectionMatrix(sceneProjection, VertexSorting.f_276450_);
        // Depth is tested but not written, so the blended tongues hide behind world geometry
        // without hiding each other.
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull(); RenderSystem.setShader(() -> shader); RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        // The clock wraps every 4096 ticks and is divided by 20, so the Time uniform runs from 0
        // to 204.8 seconds and stays precise as a float.
        shader.m_173348_("Time").m_5985_((float) ((clock % 4096.0) / 20.0));
        // Vertices are made camera-relative by translating by the negated eye position.
        Matrix4f matrix = new Matrix4f(scenePose).translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_); BufferBuilder buffer = Tesselator.m_85913_().m_85915_(); buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        try {
            for (AloEntity boss : bosses) {
                AloRenderer.View view = AloRenderer.VIEWS.get(boss); if (view == null) continue;
                // Flames fade in linearly over 6 ticks: 3 ticks after the start, alpha is half.
                Vec3[] anchors = view.flameAnchors(event.getPartialTick()); double fade = Math.min(1.0, (clock - boss.revengeFireStart()) / 6.0);
                // The 44 tongues are spread round-robin over the anchors (with 4 anchors, i = 5
                // lands on joint 1); a 2.399-radian step plus a slow clock spin scatters them
                // around each anchor, with wider circles on the first three joints.
                for (int i = 0; i < 44; i++) { int joint = i % anchors.length; double angle = i * 2.399 + clock * 0.012; double radius = joint < 3 ? 0.27 : 0.16; Vec3 anchor = anchors[joint].m_82520_(Math.cos(angle) * radius, -0.14, Math.sin(angle) * radius); double height = (joint == 2 ? 0.95 : 1.15) + seed(i + 4) * 0.72; double width = 0.15 + seed(i + 8) * 0.13; tongue(buffer, matrix, anchor, clock, i, height, width, fade); }
                Vec3 center = boss.m_20318_(event.getPartialTick());
                // Small rising embers around the body
                for (int i = 0; i < 22; i++) { double age = (clock * 0.018 + seed(i + 61)) % 1.0; double angle = i * 2.399 + age * 0.80; Vec3 p = center.m_82520_(Math.cos(angle) * (0.70 + age * 0.50), 0.50 + age * 4.80, Math.sin(angle) * (0.70 + age * 0.50)); tongue(buffer, matrix, p, clock, i + 100, 0.07 + seed(i) * 0.11, 0.018, fade * Math.sin(age * Math.PI) * 0.85); }
                // Counts only bosses whose view existed and were drawn.
                drawnBosses++;
            }
            // Sorting the quads by distance before the single upload keeps the blending order
            // consistent.
            buffer.m_277127_(VertexSorting.f_276450_); BufferUploader.m_231202_(buffer.m_231175_()); frames++;
        } finally { RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.disableBlend(); RenderSystem.restoreProjectionMatrix(); model.m_85849_(); RenderSystem.applyModelViewMatrix(); }
    }
    // Deterministic pseudo-random value in [0, 1)
    private static double seed(int i) { double n = Math.sin(i * 127.1 + 17.3) * 43758.5453; return n - Math.floor(n); }
    private static void tongue(BufferBuilder buffer, Matrix4f matrix, Vec3 base, double clock, int index, double height, double width, double fade) {
        // Indexes of 100 or more mark embers, which get a coarse 3×4 grid instead of 14×8.
        int rows = index >= 100 ? 3 : 14; int columns = index >= 100 ? 4 : 8;
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) for (int[] corner : CORNERS) {
            // u runs around the tube and v up its length; the sideways bend is scaled by v, so the
            // base stays fixed while the tip sways.
            double u = (column + corner[0]) / (double) columns; double v = (row + corner[1]) / (double) rows; double angle = u * Math.PI * 2.0 + v * 2.5; double bend = (Math.sin(v * 6.3 - clock * 0.19 + index) * 0.22 + Math.sin(v * 13.0 - clock * 0.27 + index * 0.7) * 0.075) * v;
            // The radius swells and tapers to zero at v = 1, where sin(π) closes the tip, and also
            // narrows by up to 80% toward the top.
            double radius = width * Math.pow(Math.max(0.0, Math.sin(Math.PI * (0.04 + 0.96 * v))), 0.62) * (1.0 - v * 0.80) * (1.0 + 0.20 * Math.sin(v * 16.0 - clock * 0.25 + index));
            Vec3 p = base.m_82520_(bend + Math.cos(angle) * radius, height * v * (0.9 + 0.1 * Math.sin(clock * 0.16 + index)), Math.sin(v * 7.0 - clock * 0.17 + index) * v * 0.19 + Math.sin(angle) * radius);
            // Red is full, green comes from the index's seed, blue is full only for embers, and
            // alpha is fade clamped to the range 0 to 1.
            buffer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_7421_((float) u, (float) v).m_6122_(255, (int) (seed(index) * 255.0), index >= 100 ? 255 : 0, (int) (255.0 * Math.max(0.0, Math.min(1.0, fade)))).m_5752_();
        }
    }
}
