/*
 * Draws an animated translucent water effect around nearby raging fighters, in two stages of each
 * rendered frame. At the AFTER_PARTICLES stage, render copies the camera matrices and eye
 * position. At the later AFTER_LEVEL stage it restores those matrices and calls draw, which keeps
 * only the fighters whose rage is showing and fills one quad buffer. gather (while raging) and
 * surge (after release) build that buffer from pool, rim, current, front and spray, and every
 * vertex goes out through quad and vertex. Those builders read static state (mesh, matrix, camera,
 * time, segments) that draw sets first, so they only work inside a draw call.
 */
package dev.belnerix.kyknoscombat.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.belnerix.kyknoscombat.CombatPose;
import dev.belnerix.kyknoscombat.KyknosFighter;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TidalOcean {

    /**
     * Set by the registration callback once the shader compiles; while it is null, both render and
     * draw return without drawing.
     */
    private static ShaderInstance shader;
    /**
     * The buffer being filled; it is non-null only between the begin and upload calls in draw.
     */
    private static BufferBuilder mesh;
    /**
     * Pose with the eye translation already applied, so vertex can take camera-relative positions
     * from world coordinates.
     */
    private static Matrix4f matrix;
    private static Matrix4f scenePose;
    /**
     * The scene fields hold copies taken at AFTER_PARTICLES, so later changes to the live matrices
     * in the same frame do not reach the water.
     */
    private static Matrix4f sceneModelView;
    private static Matrix4f sceneProjection;
    private static Vec3 sceneEye;
    /**
     * Cleared after each use, so a frame that has no new capture never draws with the previous
     * frame's matrices.
     */
    private static boolean sceneCaptured;
    /**
     * Eye position that spray uses to turn its billboards toward the viewer.
     */
    private static Vec3 camera;
    private static double time;
    /**
     * Angular resolution of the rings for the fighter being built: 112 or 64, chosen per fighter
     * in draw.
     */
    private static int segments;
    private static final double TAU = Math.PI * 2.0;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Render counters: frames drawn, total triangles emitted (two per quad) and the
     * triangles of the last frame.
     */
    public static long frames;
    public static long triangles;
    public static int lastTriangles;

    private TidalOcean() {}

    /**
     * True once the ocean shader is compiled.
     */
    public static boolean ready() {
        return shader != null;
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent e) throws IOException {
            // The callback stores the compiled instance; until it runs, ready() stays false.
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    new ResourceLocation("belnerix", "tidal_ocean"), DefaultVertexFormat.f_85819_),
                    s -> TidalOcean.shader = s);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // The capture stage only records state and returns; drawing waits for AFTER_LEVEL, using
        // what was captured here.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            scenePose = new Matrix4f(e.getPoseStack().m_85850_().m_252922_());
            sceneModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
            sceneProjection = new Matrix4f(e.getProjectionMatrix());
            sceneEye = e.getCamera().m_90583_();
            sceneCaptured = true;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Reset before any early return, so a frame that draws nothing reports zero triangles.
        lastTriangles = 0;
        if (!sceneCaptured) return;
        sceneCaptured = false;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || shader == null) return;
        Vec3 eye = sceneEye;
        // Collects fighters that pass both predicate checks inside a box grown 64 blocks around
        // the eye, then keeps at most the six nearest.
        List<KyknosFighter> bosses = level.m_6443_(KyknosFighter.class, new AABB(eye, eye).m_82400_(64.0), b -> b.m_6084_() && !b.m_213877_())
                .stream().sorted(Comparator.comparingDouble(b -> b.m_20238_(eye))).limit(6L).toList();
        // Pushes the model-view stack and installs the captured matrices; the finally block undoes
        // each change, even if draw throws, so later rendering sees the original state.
        PoseStack model = RenderSystem.getModelViewStack();
        model.m_85836_();
        model.m_85850_().m_252922_().set(sceneModelView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(sceneProjection, VertexSorting.f_276450_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Water is depth-tested but does not write depth, so overlapping translucent layers don't
        // hide one another; culling is off so surfaces show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        try {
            // Translating by minus the eye turns world coordinates into camera-relative ones; the
            // clock is game time plus the partial tick, so the animation moves smoothly between
            // ticks.
            draw(bosses,
                    new Matrix4f(scenePose).translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_),
                    eye, (double) level.m_46467_() + e.getPartialTick(), e.getPartialTick());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.restoreProjectionMatrix();
            model.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Draws the water of every boss that is raging or whose rage ended less than 32 ticks
     * ago: a gathering pool while raging, a released surge afterwards.
     */
    public static void draw(List<KyknosFighter> bosses, Matrix4f pose, Vec3 eye, double clock, float partial) {
        if (shader == null) return;
        // A fighter counts as active while rage is 1, or for 32 ticks after rageStart once a
        // serial exists. Example: rageStart 1000 and clock 1020.5 give a = 20.5, so its surge is
        // drawn; at clock 1032, a = 32 and it is dropped.
        List<KyknosFighter> active = bosses.stream().filter(boss -> {
            CombatPose.State state = boss.poseState();
            double a = clock - state.rageStart();
            return state.rage() == 1 || state.rageSerial() > 0 && a >= 0.0 && a < 32.0;
        }).sorted(Comparator.comparingDouble((KyknosFighter b) -> b.m_20238_(eye)).reversed()).toList();
        if (active.isEmpty()) return;
        // Shared state the builders read; it must be set before the first quad.
        matrix = pose;
        camera = eye;
        time = clock;
        long before = triangles;
        RenderSystem.setShader(() -> shader);
        // The clock is wrapped to 4096 ticks and then turned into seconds, which keeps the float
        // small. Example: clock 5000 becomes 904, then 45.2.
        shader.m_173356_("OceanTime").m_5985_((float) ((clock % 4096.0) / 20.0));
        mesh = Tesselator.m_85913_().m_85915_();
        mesh.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        try {
            for (KyknosFighter b : active) {
                // High detail (112) only when at most two fighters are active and this one is
                // within 32 blocks, since 1024 is 32 squared.
                segments = active.size() <= 2 && !(b.m_20238_(eye) > 1024.0) ? 112 : 64;
                CombatPose.State s = b.poseState();
                double age = clock - s.rageStart();
                // A raging fighter's water follows its interpolated position; a released surge
                // stays fixed at rageCenter.
                if (s.rage() == 1) gather(b.m_20318_(partial), age, s.rageDuration());
                else surge(b.rageCenter(), age);
            }
        } finally {
            // Runs even if a builder throws, so the Tesselator buffer is always ended, sorted and
            // uploaded. Nulling mesh makes builder calls outside draw fail.
            mesh.m_277127_(VertexSorting.f_276450_);
            BufferUploader.m_231202_(mesh.m_231175_());
            mesh = null;
        }
        // Quads added this frame, counted as triangles: the running total minus its value before
        // drawing.
        lastTriangles = (int) (triangles - before);
        frames++;
    }

    private static double clamp(double v) {
        return Mth.m_14008_(v, 0.0, 1.0);
    }

    /**
     * Smoothstep: clamps v to 0..1 between a and b, then eases it. Example: smooth(0, 7, 3.5)
     * gives q = 0.5 and returns 0.5.
     */
    private static double smooth(double a, double b, double v) {
        double q = clamp((v - a) / (b - a));
        return q * q * (3.0 - 2.0 * q);
    }

    /**
     * Returns the fractional part, in [0,1), of a value derived from i; the same index always
     * gives the same value, so spray layouts stay stable from frame to frame.
     */
    private static double seed(int i) {
        double f = Math.sin(i * 127.1 + 19.7) * 43758.5453;
        return f - Math.floor(f);
    }

    private static Vec3 radial(double a, double r, double y) {
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /**
     * u and v become texture coordinates; foam, light, spray and alpha are packed into the four
     * color channels.
     */
    private record Point(Vec3 p, double u, double v, double foam, double light, double spray, double alpha) {
    }

    private static Point water(Vec3 p, double u, double v, double foam, double light, double alpha) {
        return new Point(p, u, v, foam, light, 0.0, alpha);
    }

    /**
     * Foam, light and alpha are clamped to 0..1; spray is passed unclamped.
     */
    private static void vertex(Point p) {
        mesh.m_252986_(matrix, (float) p.p.f_82479_, (float) p.p.f_82480_, (float) p.p.f_82481_)
                .m_7421_((float) p.u, (float) p.v)
                .m_85950_((float) clamp(p.foam), (float) clamp(p.light), (float) p.spray, (float) clamp(p.alpha))
                .m_5752_();
    }

    /**
     * The corners must be given in order around the quad for QUADS mode.
     */
    private static void quad(Point a, Point b, Point c, Point d) {
        vertex(a);
        vertex(b);
        vertex(c);
        vertex(d);
        triangles += 2L;
    }

    private static void gather(Vec3 p, double age, int duration) {
        // Pool, rim ring, six inward spiral currents and drifting spray.
        double q = clamp(age / Math.max(1, duration));
        double fade = smooth(0.0, 7.0, age);
        pool(p, fade * (0.7 + 0.18 * q), q, false);
        // Rim ring: 8 rows across radius 10.5 to 12 for each angular segment.
        for (int i = 0; i < segments; i++) {
            for (int row = 0; row < 8; row++) {
                double a = i * TAU / segments, b = (i + 1) * TAU / segments, lo = row / 8.0, hi = (row + 1) / 8.0;
                quad(rim(p, a, lo, q, fade), rim(p, b, lo, q, fade), rim(p, b, hi, q, fade), rim(p, a, hi, q, fade));
            }
        }
        // Six arms of 56 steps each; side -1 and 1 give the two edges of each ribbon.
        for (int arm = 0; arm < 6; arm++)
            for (int i = 0; i < 56; i++) {
                double t = i / 56.0, z = (i + 1) / 56.0;
                quad(current(p, arm, t, -1.0, q, fade), current(p, arm, z, -1.0, q, fade),
                        current(p, arm, z, 1.0, q, fade), current(p, arm, t, 1.0, q, fade));
            }
        for (int i = 0; i < 48; i++) {
            // Phase f cycles from 0 to 1 at 0.018 per tick, offset per droplet, and radius shrinks
            // from 11.6 toward 1.4, so spray drifts inward; height and alpha peak at f = 0.5.
            double f = ((age * 0.018 + seed(i)) % 1.0), a = i * 2.399 + f * 1.6, r = 11.6 - 10.2 * f;
            Vec3 at = p.m_82549_(radial(a, r, 0.3 + Math.sin(f * Math.PI) * (0.6 + q * 1.6)));
            spray(at, 0.055 + seed(i + 80) * 0.13, 0.16 + q * 0.22, fade * Math.sin(f * Math.PI) * 0.65, i);
        }
    }

    private static Point rim(Vec3 p, double a, double t, double q, double fade) {
        // Height follows sin(pi t), so it is zero at both edges of the rim and highest mid-band;
        // it rises with progress q.
        double r = 10.5 + 1.5 * t, h = Math.sin(t * Math.PI) * (0.35 + 0.62 * q) * (1 + 0.18 * Math.sin(a * 7.0 + time * 0.055));
        return water(p.m_82549_(radial(a, r, 0.11 + h)), a * 11.0, t * 2.0 - time * 0.025,
                smooth(0.2, 0.6, t) * (1.0 - smooth(0.7, 1.0, t)), 0.6 + 0.3 * t, fade * (1.0 - smooth(0.88, 1.0, t)) * 0.82);
    }

    private static Point current(Vec3 p, int arm, double t, double side, double q, double fade) {
        // Each arm winds 2.5 radians while its radius falls from 11.7 to 1.0; width is zero at
        // both ends.
        double a = arm * TAU / 6.0 + t * 2.5 - time * 0.012, r = 11.7 - 10.7 * t;
        double width = (0.12 + 0.48 * (1 - t)) * Math.sin(Math.PI * t);
        double h = 0.17 + 0.1 * Math.sin(r * 2.0 - a * 3.0 + time * 0.09) + q * 0.8 * Math.pow(t, 3.0);
        // Lateral width is turned into an angle by dividing by radius, and Math.max(1, r) limits
        // that angle near the center.
        return water(p.m_82549_(radial(a + side * width / Math.max(1.0, r), r, h)), r * 0.7 + arm * 4,
                side * 0.2 + time * 0.025, 0.96, 0.95, fade * (0.6 + 0.25 * q) * Math.sin(Math.PI * t));
    }

    private static void pool(Vec3 p, double alpha, double q, boolean released) {
        int rings = 26;
        for (int row = 0; row < rings; row++)
            for (int col = 0; col < segments; col++) {
                // Twenty-six rings run from radius 0.3 to 12, each 0.45 wide.
                double r = 0.3 + 11.7 * row / rings, z = 0.3 + 11.7 * (row + 1) / rings;
                double a = col * TAU / segments, b = (col + 1) * TAU / segments;
                quad(poolPoint(p, r, a, alpha, q, released), poolPoint(p, r, b, alpha, q, released),
                        poolPoint(p, z, b, alpha, q, released), poolPoint(p, z, a, alpha, q, released));
            }
    }

    private static Point poolPoint(Vec3 p, double r, double a, double alpha, double q, boolean released) {
        // Released water runs its phase the other way and faster (-0.22 per tick against 0.1).
        double phase = r * 2.8 - a * 3.0 + 0.35 * Math.sin(a * 7.0 - r) + (released ? -time * 0.22 : time * 0.1);
        double wave = Math.sin(phase);
        // Besides the wave, a mound of up to q × 0.09 rises within radius 3 of the center.
        double h = 0.09 + (0.035 + 0.045 * q) * (1.0 + wave) + q * 0.09 * Math.pow(Math.max(0, 1.0 - r / 3.0), 2.0);
        Vec3 at = p.m_82549_(radial(a, r, h));
        // Raising the wave to the 12th power leaves foam only on the crests; released water gets a
        // flat extra 0.15.
        double foam = Math.pow(Math.max(0, wave), 12.0) * (0.6 + 0.22 * q) + (released ? 0.15 : 0.0);
        // Alpha fades in over radius 0.3 to 1.3 and out over 11.5 to 12.
        return water(at, Math.cos(a + time * 0.007) * r, Math.sin(a + time * 0.007) * r, foam, 0.36 + 0.15 * wave,
                alpha * smooth(0.3, 1.3, r) * (1.0 - smooth(11.5, 12.0, r)));
    }

    private static void surge(Vec3 p, double age) {
        // Outside the 32-tick window that draw also uses, nothing is drawn.
        if (age < 0.0 || age >= 32.0) return;
        double fade = 1.0 - smooth(16.0, 32.0, age);
        // Ease-out travel that reaches 1 at age 13. Example: age 6.5 gives clamp 0.5, travel 0.75
        // and radius 8.125.
        double travel = 1.0 - Math.pow(1.0 - clamp(age / 13.0), 2.0);
        double radius = 2.8 + 7.1 * travel;
        // Height rises from 3 to 6.1 over the first 5 ticks, then shrinks to 18% of that by age
        // 27.
        double height = (3.0 + 3.1 * smooth(0.0, 5.0, age)) * (1.0 - 0.82 * smooth(12.0, 27.0, age));
        pool(p, fade * 0.86, 1.0, true);
        int rows = 20;
        for (int i = 0; i < segments; i++)
            for (int row = 0; row < rows; row++) {
                double a = i * TAU / segments, b = (i + 1) * TAU / segments;
                double lo = (double) row / rows, hi = (double) (row + 1) / rows;
                quad(front(p, a, lo, radius, height, age, fade), front(p, b, lo, radius, height, age, fade),
                        front(p, b, hi, radius, height, age, fade), front(p, a, hi, radius, height, age, fade));
            }
        // More droplets at high detail: 176 against 96.
        int count = segments == 112 ? 176 : 96;
        for (int i = 0; i < count; i++) {
            // Each droplet is born at a fixed tick between 0 and 9 and lives 19 ticks; its height
            // rises in a straight line and falls with 0.031 times life squared, and it is skipped
            // once below 0.12.
            double born = seed(i + 10) * 9.0, life = age - born;
            if (life < 0 || life > 19.0) continue;
            double a = i * 2.399, spread = seed(i + 50);
            double rr = 1.8 + 7.1 * (1.0 - Math.pow(1.0 - clamp(born / 13.0), 2.0));
            rr = Math.min(12.5, rr + life * (0.18 + 0.16 * spread));
            double h = (2.8 + 2.7 * smooth(0.0, 5.0, born)) * (0.73 + 0.22 * Math.sin(a * 3.0) + 0.08 * Math.sin(a * 7.0));
            h += life * (0.23 + seed(i + 140) * 0.16) - 0.031 * life * life;
            if (h < 0.12) continue;
            double alpha = (1.0 - smooth(11.0, 19.0, life)) * fade;
            spray(p.m_82549_(radial(a, rr, h)), 0.045 + spread * 0.17, 0.13 + spread * 0.43, alpha, i);
            // After tick 11, every third droplet gets a fainter trailing drop just below and
            // inside it.
            if (i % 3 == 0 && age > 11.0)
                spray(p.m_82549_(radial(a + 0.02, rr - 0.08, h - 0.45)), 0.075, 0.48, alpha * 0.52, i + 300);
        }
        // A central burst that lasts only the first 9 ticks, its alpha falling linearly to zero.
        if (age < 9.0)
            for (int i = 0; i < 32; i++) {
                double a = i * 2.399, r = 0.4 + seed(i + 500) * 2.4 + age * 0.12;
                double h = 0.4 + age * (0.38 + seed(i + 800) * 0.32) - age * age * 0.035;
                spray(p.m_82549_(radial(a, r, h)), 0.2 + seed(i + 600) * 0.28, 0.42, (1.0 - age / 9.0) * 0.95, i + 700);
            }
    }

    /**
     * Wave profile across t: up to 0.72 it rises along a quarter sine from r + 1.6 inward to r -
     * 1.5 at height h; beyond that it curls back down by curl over half a turn. Both branches meet
     * at (r - 1.5, h) when t = 0.72.
     */
    private static Point front(Vec3 p, double a, double t, double r, double h, double age, double fade) {
        double curl = 0.72 + 0.28 * Math.sin(a * 5.0 + age * 0.07);
        double rr, yy;
        if (t <= 0.72) {
            double q = t / 0.72;
            rr = r + 1.6 - 3.1 * (1.0 - Math.cos(q * Math.PI / 2.0));
            yy = h * Math.sin(q * Math.PI / 2.0);
        } else {
            double q = (t - 0.72) / 0.28;
            rr = r - 1.5 - curl * Math.sin(q * Math.PI);
            yy = h - curl * (1.0 - Math.cos(q * Math.PI));
        }
        double crest = 0.78 + 0.13 * Math.sin(a * 3.0 + age * 0.075) + 0.07 * Math.sin(a * 7.0 - age * 0.09) + 0.025 * Math.sin(a * 19.0);
        rr += 0.2 * Math.sin(a * 11.0 + age * 0.12) * t;
        yy = yy * crest + 0.08 + 0.17 * Math.sin(a * 13.0 + t * 8.0 - age * 0.14) * t;
        double foam = smooth(0.48, 0.83, t) * (0.76 + 0.2 * Math.sin(a * 9.0 + t * 11.0 - age * 0.08)) + (1.0 - smooth(0.0, 0.16, t)) * 0.62;
        double light = 0.35 + 0.38 * t + 0.12 * Math.sin(a * 3.0 + t * 5.0);
        // From age 13 the upper sheet loses alpha, by an amount that varies around the ring.
        double torn = 1.0 - smooth(13.0, 26.0, age) * (0.4 + 0.45 * Math.sin(a * 17.0) * Math.sin(a * 17.0)) * smooth(0.1, 0.75, t);
        return new Point(p.m_82549_(radial(a, rr, yy)), a * r * 0.85, t * h * 1.3 - age * 0.12, foam, light,
                0.42 * smooth(0.55, 0.9, t), fade * torn * (0.8 + 0.14 * t));
    }

    /**
     * The side vector is the cross product of the direction to the camera with UP, scaled to
     * width, so each billboard faces the viewer horizontally but stays upright.
     */
    private static void spray(Vec3 at, double width, double height, double alpha, int seed) {
        Vec3 side = camera.m_82546_(at).m_82537_(UP).m_82541_().m_82490_(width);
        Vec3 up = UP.m_82490_(height);
        double tone = 0.4 + 0.6 * seed(seed);
        // Corner texture coordinates run from -1 to 1; foam and spray are set to 1 and the tone
        // varies per seed.
        quad(new Point(at.m_82546_(side).m_82546_(up), -1, -1, 1, tone, 1, alpha),
                new Point(at.m_82549_(side).m_82546_(up), 1, -1, 1, tone, 1, alpha),
                new Point(at.m_82549_(side).m_82549_(up), 1, 1, 1, tone, 1, alpha),
                new Point(at.m_82546_(side).m_82549_(up), -1, 1, 1, tone, 1, alpha));
    }
}
