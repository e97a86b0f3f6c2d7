/*
 * Client-side drawing of boss, projectile and beam effects, plus a full-screen grayscale pass.
 * Network events from receive fill three bounded, time-stamped maps: flights, rays and gray
 * timers. Each frame, render copies the camera matrices at the AFTER_PARTICLES stage and draws at
 * the AFTER_LEVEL stage, so that order is required. The boss, flight and ray geometry goes into
 * one QUADS buffer that is uploaded once, then OrionSpectral draws, then the grayscale chain runs.
 * All state is static and is emptied by clear when the level changes or resources reload.
 */
package dev.belnerix.orion;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.belnerix.orpheus.mixin.PostChainAccessor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrionEffects {
    /**
     * Projectile shown from its last sampled point and velocity. launch is the estimated start,
     * sample is the time of that sample, expires is the time after which the entry is dropped.
     */
    private record Flight(long id, UUID owner, int skill, Vec3 launch, Vec3 point, Vec3 velocity, double sample,
            double expires) {
    }

    /**
     * Beam from one owner, stored as its two end points and the time it arrived.
     */
    private record Ray(UUID owner, Vec3 from, Vec3 to, double start) {
    }

    /**
     * Keyed by projectile id and kept in insertion order, so the first key is the oldest entry and
     * is the one evicted at the 128 cap.
     */
    private static final Map<Long, Flight> FLIGHTS = new LinkedHashMap<>();
    /**
     * One beam per owner, in insertion order so the 16 cap evicts the oldest.
     */
    private static final Map<UUID, Ray> RAYS = new LinkedHashMap<>();
    /**
     * Owner mapped to the time at which that owner's grayscale contribution ends.
     */
    private static final Map<UUID, Double> GRAY = new HashMap<>();
    /**
     * Level the maps belong to; context clears everything when the client's level is no longer
     * this object.
     */
    private static ClientLevel world;
    /**
     * Buffer being filled during one render batch; null outside it, so vertex, quad, line and glow
     * are only usable inside render.
     */
    private static BufferBuilder mesh;
    /**
     * Scene pose translated by minus the camera position, so every helper passes world coordinates
     * directly.
     */
    private static Matrix4f matrix;
    /**
     * Copies of the AFTER_PARTICLES matrices, reused when drawing at AFTER_LEVEL.
     */
    private static Matrix4f scenePose;
    private static Matrix4f sceneModel;
    private static Matrix4f sceneProjection;
    private static Vec3 eye;
    /**
     * Set at AFTER_PARTICLES and consumed at AFTER_LEVEL, so nothing is drawn on a frame without
     * fresh matrices.
     */
    private static boolean captured;
    /**
     * Level time plus the partial tick for the current frame; every animation phase and expiry
     * check uses it.
     */
    private static double clock;
    private static PostChain gray;
    private static int width;
    private static int height;
    /**
     * Set once the post chain throws, which disables grayscale until clear resets it.
     */
    private static boolean failed;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double TAU = Math.PI * 2.0;
    private static final int WHITE = 0xF7FCFF;
    private static final int SILVER = 0xB8CEDB;
    private static final int INK = 0x101626;
    private static final int BLACK = 0x010104;
    /**
     * Running counters; triangles adds 2 per quad, including degenerate quads from tri.
     */
    public static long frames;
    public static long triangles;

    public static int flightCount() {
        return FLIGHTS.size();
    }

    private OrionEffects() {
    }

    /**
     * Compares by reference, so any new level object, even in the same dimension, wipes every
     * stored effect.
     */
    private static void context() {
        if (world != Minecraft.m_91087_().f_91073_) {
            clear();
            world = Minecraft.m_91087_().f_91073_;
        }
    }

    /**
     * Also resets width and height to 0 so a new post chain gets resized on its first use, and
     * clears failed so the chain can be built again.
     */
    public static void clear() {
        FLIGHTS.clear();
        RAYS.clear();
        GRAY.clear();
        captured = false;
        if (gray != null) {
            gray.close();
        }
        gray = null;
        width = height = 0;
        failed = false;
    }

    /**
     * Registered on the mod bus so that every client resource reload calls clear, which drops the
     * post chain and all stored effects.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener) r -> clear());
        }
    }

    /**
     * Applies one network event to the effect maps, using level time as the timestamp; events for
     * another dimension are ignored.
     */
    public static void receive(OrionNetwork.Event e) {
        context();
        if (world == null || !world.m_46472_().m_135782_().equals(e.dimension())) {
            return;
        }
        double now = world.m_46467_();
        // Kind 8 drops everything stored for that owner across all three maps.
        if (e.kind() == 8) {
            GRAY.remove(e.owner());
            RAYS.remove(e.owner());
            FLIGHTS.values().removeIf(f -> f.owner.equals(e.owner()));
        } else if (e.kind() == 6) {
            // New owners are refused once 16 are tracked, but a tracked owner may always refresh.
            // Duration is age clamped to 1..60 plus 4 ticks, so age 100 gives now + 64 and age 0
            // gives now + 5.
            if (GRAY.size() < 16 || GRAY.containsKey(e.owner())) {
                GRAY.put(e.owner(), now + Math.max(1, Math.min(60, e.age())) + 4.0);
            }
        } else if (e.kind() == 7) {
            // The oldest beam is evicted whenever 16 are stored, even if this owner's entry is
            // about to be replaced.
            if (RAYS.size() >= 16) {
                RAYS.remove(RAYS.keySet().iterator().next());
            }
            RAYS.put(e.owner(), new Ray(e.owner(), e.position(), e.velocity(), now));
            // A beam resets an existing gray timer to 10 ticks from now but does not start a new
            // one.
            GRAY.computeIfPresent(e.owner(), (k, v) -> now + 10.0);
        } else if (e.id() >= 0L && e.skill() != 0) {
            if (e.kind() == 0) {
                // Lifetime is 100 ticks minus the age, at least 1: age 30 expires at now + 70, age
                // 150 at now + 1.
                if (FLIGHTS.size() >= 128)
                    FLIGHTS.remove(FLIGHTS.keySet().iterator().next());
                // Launch point is extrapolated backwards from the current position by the projectile's age.
                FLIGHTS.put(e.id(), new Flight(e.id(), e.owner(), e.skill(),
                        e.position().m_82546_(e.velocity().m_82490_(Math.max(0, e.age()))), e.position(), e.velocity(), now,
                        now + Math.max(1, 100 - e.age())));
            } else if (e.kind() == 3) {
                // Updates only re-sample position, velocity and time; launch and expiry stay, and
                // unknown ids are ignored.
                Flight old = FLIGHTS.get(e.id());
                if (old != null)
                    FLIGHTS.put(e.id(),
                            new Flight(old.id, old.owner, old.skill, old.launch, e.position(), e.velocity(), now,
                                    old.expires));
            } else if (e.kind() == 1 || e.kind() == 2) {
                FLIGHTS.remove(e.id());
            }
        }
    }

    /**
     * Runs at two stages: AFTER_PARTICLES only saves matrices and the camera position, and
     * AFTER_LEVEL does the drawing.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        context();
        if (world == null)
            return;
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            scenePose = new Matrix4f(e.getPoseStack().m_85850_().m_252922_());
            sceneModel = new Matrix4f(RenderSystem.getModelViewMatrix());
            sceneProjection = new Matrix4f(e.getProjectionMatrix());
            eye = e.getCamera().m_90583_();
            captured = true;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !captured)
            return;
        captured = false;
        // Prunes by the interpolated clock: flights past expiry, beams older than 12 ticks, gray
        // timers already passed.
        clock = (double) world.m_46467_() + e.getPartialTick();
        FLIGHTS.values().removeIf(f -> clock > f.expires);
        RAYS.values().removeIf(r -> clock - r.start > 12);
        GRAY.values().removeIf(t -> t < clock);
        // Up to the 6 nearest bosses inside a cube of 72 blocks around the camera that pass the
        // filter, sorted by squared distance.
        List<OrionEntity> bosses = world.m_6443_(OrionEntity.class, new AABB(eye, eye).m_82400_(72),
                        b -> b.m_6084_() && !b.m_213877_() && !b.dayResting()).stream()
                .sorted(Comparator.comparingDouble(b -> b.m_20238_(eye))).limit(6).toList();
        // Restores the captured model-view and projection, because AFTER_LEVEL runs with different
        // ones; the push here is undone by the pop in finally.
        PoseStack model = RenderSystem.getModelViewStack();
        model.m_85836_();
        model.m_85850_().m_252922_().set(sceneModel);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(sceneProjection, VertexSorting.f_276450_);
        RenderSystem.enableDepthTest();
        // Depth is tested but not written and culling is off, so translucent ribbons blend with
        // the world and show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The pose is shifted by minus the camera position so helpers can use world-space points.
        matrix = new Matrix4f(scenePose).translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        // Every helper appends position then color to this one QUADS buffer, which matches the
        // format begun here.
        mesh = Tesselator.m_85913_().m_85915_();
        mesh.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        try {
            for (OrionEntity b : bosses)
                boss(b, e.getPartialTick());
            for (Flight f : FLIGHTS.values())
                flight(f);
            for (Ray r : RAYS.values())
                ray(r);
            // Quads are sorted before upload so overlapping translucent layers blend in a stable
            // order.
            mesh.m_277127_(VertexSorting.f_276450_);
            BufferUploader.m_231202_(mesh.m_231175_());
            OrionSpectral.draw(bosses, matrix, eye, clock, e.getPartialTick());
            ++frames;
        } finally {
            mesh = null;
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.restoreProjectionMatrix();
            model.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
        grayscale(e.getPartialTick());
    }

    /**
     * Runs the grayscale post chain when any gray timer is live or the player is affected by
     * OrionStillness.
     */
    private static void grayscale(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_() || failed)
            return;
        boolean still = OrionStillness.affected(mc.f_91074_);
        if (GRAY.isEmpty() && !still)
            return;
        // The post chain overwrites the clear color, so it is saved and restored around it.
        float[] clearColor = new float[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
        try {
            // Built on first use and kept until clear or a failure; a resize runs only when the
            // window size differs from the stored one.
            if (gray == null) {
                gray = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(),
                        new ResourceLocation("belnerix", "shaders/post/orion_gray.json"));
            }
            if (width != mc.m_91268_().m_85441_() || height != mc.m_91268_().m_85442_()) {
                width = mc.m_91268_().m_85441_();
                height = mc.m_91268_().m_85442_();
                gray.m_110025_(width, height);
            }
            // Stillness forces full strength; otherwise the longest remaining timer over 8 ticks,
            // capped at 1, so 5 ticks left gives 0.625 and 12 gives 1.
            float strength = still ? 1.0F
                    : (float) Math.min(1.0,
                            GRAY.values().stream().mapToDouble(t -> t - clock).max().orElse(0.0) / 8.0);
            // The same Strength value is written into every pass of the chain.
            for (PostPass pass : ((PostChainAccessor) gray).orpheus$passes())
                pass.m_110074_().m_108960_("Strength").m_5985_(strength);
            gray.m_110023_(partial);
        } catch (Exception ex) {
            failed = true;
            if (gray != null)
                gray.close();
            gray = null;
            LoggerFactory.getLogger("OrionEffects").error("Terminal grayscale unavailable", ex);
        } finally {
            mc.m_91385_().m_83947_(false);
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Clamps to [0, 1]; used for progress values and alpha.
     */
    private static double clamp(double x) {
        return Mth.m_14008_(x, 0.0, 1.0);
    }

    // Deterministic pseudo-random value in [0, 1) for an index.
    private static double seed(int x) {
        double n = Math.sin(x * 127.1 + 17.3) * 43758.5453;
        return n - Math.floor(n);
    }

    /**
     * Point on a horizontal circle of radius r at angle a, raised by y.
     */
    private static Vec3 radial(double a, double r, double y) {
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /**
     * Color is packed 0xRRGGBB; alpha is clamped then scaled to 0..255, so 0.5 becomes 127.
     */
    private static void vertex(Vec3 p, int color, double alpha) {
        mesh.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, (int) (255 * clamp(alpha))).m_5752_();
    }

    private static void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, double alpha) {
        vertex(a, color, alpha);
        vertex(b, color, alpha);
        vertex(c, color, alpha);
        vertex(d, color, alpha);
        triangles += 2;
    }

    /**
     * Repeats the last corner, making a degenerate quad that shows as a triangle in QUADS mode.
     */
    private static void tri(Vec3 a, Vec3 b, Vec3 c, int color, double alpha) {
        quad(a, b, c, c, color, alpha);
    }

    // Unit vector across the segment, facing the camera.
    private static Vec3 side(Vec3 a, Vec3 b) {
        // The cross product of the segment and the vector to the camera lies across both, so the
        // ribbon faces the viewer. When that product is degenerate its squared length falls below
        // 0.1 and the x axis is used instead.
        Vec3 d = b.m_82546_(a).m_82541_();
        Vec3 v = d.m_82537_(eye.m_82546_(a)).m_82541_();
        return v.m_82556_() < 0.1 ? new Vec3(1, 0, 0) : v;
    }

    /**
     * Flat ribbon of half-width w, centered on the segment.
     */
    private static void line(Vec3 a, Vec3 b, double w, int color, double alpha) {
        Vec3 s = side(a, b).m_82490_(w);
        quad(a.m_82546_(s), b.m_82546_(s), b.m_82549_(s), a.m_82549_(s), color, alpha);
    }

    /**
     * Five strips across the segment, from -2.4w to 2.4w. Vertex alpha ramps from 0 at the edges
     * to 0.8 in the center, so the glow fades smoothly outward.
     */
    private static void glow(Vec3 a, Vec3 b, double w, double alpha) {
        Vec3 side = side(a, b);
        double[] widths = { -2.4, -1.0, -0.32, 0.32, 1.0, 2.4 };
        double[] alphas = { 0, .12, .80, .80, .12, 0 };
        for (int i = 0; i < widths.length - 1; ++i) {
            Vec3 x = side.m_82490_(w * widths[i]), y = side.m_82490_(w * widths[i + 1]);
            vertex(a.m_82549_(x), WHITE, alpha * alphas[i]);
            vertex(b.m_82549_(x), WHITE, alpha * alphas[i]);
            vertex(b.m_82549_(y), WHITE, alpha * alphas[i + 1]);
            vertex(a.m_82549_(y), WHITE, alpha * alphas[i + 1]);
            triangles += 2;
        }
    }

    /**
     * Cross of a horizontal bar perpendicular to the view and a vertical bar, each 2r long.
     */
    private static void star(Vec3 p, double r, double alpha) {
        Vec3 x = eye.m_82546_(p).m_82537_(UP).m_82541_().m_82490_(r);
        line(p.m_82546_(x), p.m_82549_(x), r * .06, WHITE, alpha);
        line(p.m_82520_(0, -r, 0), p.m_82520_(0, r, 0), r * .045, WHITE, alpha);
    }

    /**
     * Arc approximated by 64 camera-facing ribbons; arc TAU closes the circle.
     */
    private static void ring(Vec3 p, double r, double w, double start, double arc, double y, int color, double alpha) {
        for (int i = 0; i < 64; ++i) {
            double a = start + arc * i / 64, b = start + arc * (i + 1) / 64;
            line(p.m_82549_(radial(a, r, y)), p.m_82549_(radial(b, r, y)), w, color, alpha);
        }
    }

    /**
     * Maps a point in the bow's local frame through bowMatrix, scales it by 2.6, rotates it by the
     * negated yaw interpolated for partial, and offsets it to the boss position.
     */
    private static Vec3 bow(OrionEntity o, OrionRenderer.View v, Vector3f at, float partial) {
        Vector3f p = v.bowMatrix.transformPosition(at).mul(2.6F);
        return o.m_20318_(partial).m_82549_(new Vec3(p.x, p.y, p.z)
                .m_82524_((float) -Math.toRadians(Mth.m_14189_(partial, o.f_19859_, o.m_146908_()))));
    }

    /**
     * Effects per boss, chosen by state. Finale stage 1 shows a dark gathering at the bow, stage 2
     * or m_20145_ shows nothing, phase 2 adds the aura and a 48-tick burst, and a charged draw
     * adds a gathering and the glowing string.
     */
    private static void boss(OrionEntity o, float partial) {
        OrionRenderer.View v = OrionRenderer.VIEWS.get(o);
        // The boss needs a view from OrionRenderer with a world, because bow positions depend on
        // its matrices.
        if (v == null || v.world == null)
            return;
        v.update();
        Vec3 p = o.m_20318_(partial);
        // Finale gathering progress goes from 0 to 1 over 60 ticks after finaleStart.
        if (o.finaleStage() == 1) {
            double q = clamp((clock - o.finaleStart()) / 60.0);
            gather(bow(o, v, new Vector3f(-.15F, 0, 0), partial), o.m_20154_(), q, 36, true);
            return;
        }
        if (o.finaleStage() == 2 || o.m_20145_())
            return;
        if (o.phase() == 2) {
            aura(o, v, partial);
            double age = clock - o.phaseStart();
            if (o.phaseStart() >= 0 && age >= 0 && age < 48)
                phase(p, age);
        }
        boolean drawing = o.action() == OrionCombat.Attack.DRAW.ordinal()
                || o.action() == OrionCombat.Attack.RELEASE.ordinal();
        if (drawing && o.shiftStart() < 0) {
            double t = v.instance.animations().time();
            boolean charged = o.skillIndex() == 1;
            // Only the charged skill before animation time 5.8666 shows the charge; progress
            // reaches 1 at 5.70.
            if (charged && t < 5.866666667) {
                double q = clamp(t / 5.70);
                Vec3 center = bow(o, v, new Vector3f(-.15F, 0, 0), partial);
                gather(center, o.m_20154_(), q, 42, false);
                Vec3 prev = null;
                // 25 points with y from -0.66 to 0.66 and x = 0.065 + 0.13(1 - y²/0.44), giving
                // 0.195 at the middle and about 0.066 at the ends. Width and alpha grow with
                // charge.
                for (int i = 0; i <= 24; ++i) {
                    float y = -.66F + i * 1.32F / 24;
                    Vec3 next = bow(o, v,
                            new Vector3f(.065F + (float) (.13 * (1 - y * y / .44)), y, .065F), partial);
                    if (prev != null)
                        glow(prev, next, .028 + .045 * q, .7 + .3 * q);
                    prev = next;
                }
            }
        }
    }

    /**
     * Position of strand i at path progress t. Radius shrinks to 0 as t reaches 1, from a start
     * between 2.4 and 6.1 set per strand, and strands are spread 2.399 radians apart with a small
     * wobble.
     */
    private static Vec3 flow(Vec3 center, int i, double t) {
        double r = Math.pow(1 - clamp(t), 1.28) * (2.4 + seed(i + 12) * 3.7);
        double angle = i * 2.399 + t * 1.8 + .2 * Math.sin(t * 7 + clock * .045 + i);
        double y = (seed(i + 4) - .5) * r * 1.4 + Math.sin(t * 5 + clock * .05 + i) * .3 * (1 - t);
        return center.m_82549_(radial(angle, r, y));
    }

    /**
     * Strands spiral into center; then 8 rotating rays converge from behind center along axis, and
     * a 12-piece spine runs along it with sine-tapered width.
     */
    private static void gather(Vec3 center, Vec3 axis, double q, int count, boolean dark) {
        for (int i = 0; i < count; ++i) {
            // Each strand's head loops through 0..1 at its own speed, 0.016 to 0.028 per tick,
            // from a per-strand offset.
            double head = (clock * (.016 + seed(i) * .012) + seed(i + 70)) % 1;
            double span = .13 + .09 * q;
            for (int k = 0; k < 14; ++k) {
                double t = head - span + span * k / 14, u = head - span + span * (k + 1) / 14;
                // Trail pieces outside the path's [0, 1] range are skipped, so a head near 0 shows
                // a short trail.
                if (t < 0 || u > 1)
                    continue;
                double taper = Math.pow(Math.sin(Math.PI * (k + .5) / 14), .7);
                // Taper thickens the middle of the trail. The head*6 term fades a strand in after
                // its loop restarts and is full once head reaches 1/6.
                double alpha = taper * (.35 + .65 * q) * Math.min(1, head * 6);
                Vec3 a = flow(center, i, t), b = flow(center, i, u);
                glow(a, b, (.009 + .014 * q) * taper, alpha);
                if (dark && i % 3 == 0)
                    line(a, b, .009 * taper, BLACK, alpha * .9);
            }
            if (i % 6 == 0)
                star(flow(center, i, head), .025 + .02 * q, .7);
        }
        // Two unit vectors across the axis, with the x axis used when the axis is nearly vertical,
        // give the plane the converging rays rotate in.
        Vec3 direction = axis.m_82541_(), u = direction.m_82537_(UP).m_82541_();
        if (u.m_82556_() < 0.1)
            u = new Vec3(1, 0, 0);
        Vec3 v = direction.m_82537_(u).m_82541_();
        for (int j = 0; j < 8; ++j) {
            double t = j / 8.0, angle = j * TAU / 8 + clock * .12;
            Vec3 offset = u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle))).m_82490_(.045 + .025 * q);
            Vec3 a = center.m_82546_(direction.m_82490_(.22 + .12 * q)).m_82549_(offset), b = center.m_82549_(direction.m_82490_(.12));
            glow(a, b, .009, .45 + .4 * q);
        }
        for (int j = 0; j < 12; ++j) {
            double t = j / 12.0;
            Vec3 a = center.m_82549_(direction.m_82490_(-.30 + t * .72)), b = center.m_82549_(direction.m_82490_(-.30 + (t + 1 / 12.0) * .72));
            glow(a, b, .014 * Math.sin(Math.PI * (j + .5) / 12), .9);
        }
    }

    /**
     * Three helices rise from 0.35 to 3.75 above the boss, 120 degrees apart and turning with the
     * clock, with alpha peaking halfway up.
     */
    private static void aura(OrionEntity o, OrionRenderer.View v, float partial) {
        Vec3 p = o.m_20318_(partial);
        for (int k = 0; k < 3; ++k) {
            Vec3 last = null;
            for (int i = 0; i < 26; ++i) {
                double t = i / 25.0, a = clock * .035 + k * TAU / 3 + t * 1.6;
                Vec3 next = p.m_82549_(radial(a, .65 + .2 * Math.sin(t * Math.PI), .35 + t * 3.4));
                if (last != null)
                    glow(last, next, .012, Math.sin(t * Math.PI) * .7);
                last = next;
            }
        }
        // Nine stars climb from 0.3 to 4.1 in height and wrap back to the bottom, each at its own
        // phase.
        for (int i = 0; i < 9; ++i) {
            double a = i * 2.399 + clock * .012, h = .3 + (clock * .012 + i * .371) % 1 * 3.8;
            star(p.m_82549_(radial(a, 1, h)), .05 + seed(i) * .055, .7);
        }
        glow(v.moonPoint(0, partial), v.moonPoint(2, partial), .013, .65);
        glow(v.moonPoint(1, partial), v.moonPoint(2, partial), .013, .65);
    }

    /**
     * Burst drawn for 48 ticks. Progress q reaches 1 at 40; fade rises over the first 6 ticks and
     * falls over the last 12, so age 42 gives q 1 and fade 0.5. The ring radius eases from 1 to 5.
     */
    private static void phase(Vec3 p, double age) {
        double q = clamp(age / 40), fade = Math.min(1, age / 6) * clamp((48 - age) / 12);
        double r = 1 + Math.sin(q * Math.PI * .5) * 4;
        ring(p, r, .09, -clock * .04, TAU, .1, INK, fade * .8);
        ring(p, r, .025, clock * .03, TAU, .13, WHITE, fade);
        ring(p, r * .76, .025, -clock * .07, TAU, .17, SILVER, fade * .8);
        for (int i = 0; i < 12; ++i) {
            double a = i * TAU / 12 + clock * .016;
            Vec3 at = p.m_82549_(radial(a, r, .2));
            star(at, .19, fade);
            Vec3 top = p.m_82549_(radial(a + q * .55, r * (1 - q * .75), 1 + q * 5));
            glow(at, top, .022, fade * .6);
        }
        // The dashed circle stands upright 3.7 above the boss, in the plane holding the vertical
        // and the sideways direction, so it faces the camera.
        Vec3 center = p.m_82520_(0, 3.7, 0), right = eye.m_82546_(center).m_82537_(UP).m_82541_();
        for (int i = 0; i < 90; ++i) {
            double a = i * TAU / 90 + clock * .025, b = (i + 1) * TAU / 90 + clock * .025;
            // Dashed circle: 12 of every 15 segments are drawn.
            if (i % 15 <= 11) {
                Vec3 x = center.m_82549_(right.m_82490_(Math.cos(a) * (1.6 + q))).m_82520_(0, Math.sin(a) * (1.6 + q), 0);
                Vec3 y = center.m_82549_(right.m_82490_(Math.cos(b) * (1.6 + q))).m_82520_(0, Math.sin(b) * (1.6 + q), 0);
                glow(x, y, .055, fade);
            }
        }
        // From tick 20 to 34, 18 streaks shoot outward, lengthening 0.42 per tick and fading out
        // over those 14 ticks.
        if (age > 20 && age < 34) {
            for (int i = 0; i < 18; ++i) {
                double a = i * 2.399;
                Vec3 s = p.m_82549_(radial(a, 1, 2.3)), t = p.m_82549_(radial(a, 2 + (age - 20) * .42, 2.3 + (seed(i) - .5) * 3));
                glow(s, t, .025, clamp((34 - age) / 14));
            }
        }
    }

    private static void flight(Flight f) {
        // Position is extrapolated from the last sample; skill 2 caps this at 1 tick, so a sample
        // 10 ticks old moves 1 tick for skill 2 but 10 otherwise.
        double dt = Math.max(0, f.skill == 2 ? Math.min(1, clock - f.sample) : clock - f.sample);
        Vec3 p = f.point.m_82549_(f.velocity.m_82490_(dt));
        // Culls projectiles more than 110 blocks from the camera (110² = 12100).
        if (p.m_82557_(eye) > 12100.0)
            return;
        Vec3 d = f.velocity.m_82541_();
        if (d.m_82556_() < 0.1)
            return;
        if (f.skill == 1) {
            // The arrow grows with the distance travelled from launch along its heading, up to
            // 2.25. A trail of up to 1.1 behind it covers any remaining distance.
            double travel = Math.max(0, p.m_82546_(f.launch).m_82526_(d));
            double length = Math.min(2.25, travel);
            if (length < .04)
                return;
            arrow(p, d, false, 1, length);
            Vec3 tail = p.m_82546_(d.m_82490_(length));
            double trail = Math.min(1.1, Math.max(0, travel - length));
            if (trail > .01)
                glow(tail.m_82546_(d.m_82490_(trail)), tail, .012, .35);
        } else {
            // Other skills draw two helices of radius 0.17, half a turn apart, trailing 2.5 behind
            // and fading toward the tail.
            Vec3 u = d.m_82537_(UP).m_82541_();
            if (u.m_82556_() < 0.1)
                u = new Vec3(1, 0, 0);
            Vec3 v = d.m_82537_(u).m_82541_();
            for (int k = 0; k < 2; ++k) {
                Vec3 prev = null;
                for (int i = 0; i <= 18; ++i) {
                    double t = i / 18.0, a = t * 7 - clock * .55 + k * Math.PI;
                    Vec3 next = p.m_82546_(d.m_82490_(t * 2.5)).m_82549_(u.m_82490_(Math.cos(a) * .17)).m_82549_(v.m_82490_(Math.sin(a) * .17));
                    if (prev != null)
                        glow(prev, next, .013, (1 - t) * .9);
                    prev = next;
                }
            }
        }
    }

    /**
     * Full-length arrow of 2.25.
     */
    private static void arrow(Vec3 tip, Vec3 d, boolean dark, double fade) {
        arrow(tip, d, dark, fade, 2.25);
    }

    /**
     * Arrow pointing along unit d with its tip at tip: an eight-sided shaft, a four-sided head,
     * and fletching when longer than 1.2.
     */
    private static void arrow(Vec3 tip, Vec3 d, boolean dark, double fade, double length) {
        Vec3 u = d.m_82537_(UP).m_82541_();
        if (u.m_82556_() < 0.1)
            u = new Vec3(1, 0, 0);
        Vec3 v = d.m_82537_(u).m_82541_();
        // Short arrows shrink: head is 0.35 of the length up to 0.52, and width scales down below
        // 0.9, so length 0.5 gives head 0.175 and width about 0.058.
        double head = Math.min(.52, length * .35), width = .105 * Math.min(1, length / .9);
        Vec3 neck = tip.m_82546_(d.m_82490_(head)), tail = tip.m_82546_(d.m_82490_(length));
        int[] shades = dark ? new int[] { 0x030407, 0x101521, 0, 0x080B12 }
                : new int[] { 0xFAFFFF, 0x92A9BF, 0xD4E6F1, 0xFFFFFF };
        for (int i = 0; i < 8; ++i) {
            double a = i * TAU / 8, b = (i + 1) * TAU / 8;
            Vec3 x = u.m_82490_(Math.cos(a) * .022).m_82549_(v.m_82490_(Math.sin(a) * .022)), y = u.m_82490_(Math.cos(b) * .022)
                    .m_82549_(v.m_82490_(Math.sin(b) * .022));
            quad(tail.m_82549_(x), neck.m_82549_(x), neck.m_82549_(y), tail.m_82549_(y), shades[i % 4], fade);
        }
        // Each head side is a triangle to the tip, plus a triangle closing the back of the head at
        // the neck.
        for (int i = 0; i < 4; ++i) {
            double a = i * TAU / 4, b = (i + 1) * TAU / 4;
            Vec3 x = u.m_82490_(Math.cos(a) * width).m_82549_(v.m_82490_(Math.sin(a) * width)),
                    y = u.m_82490_(Math.cos(b) * width).m_82549_(v.m_82490_(Math.sin(b) * width));
            tri(tip, neck.m_82549_(x), neck.m_82549_(y), shades[i], fade);
            tri(neck, neck.m_82549_(y), neck.m_82549_(x), shades[(i + 1) % 4], fade);
        }
        // Fletching, only on arrows long enough to show it.
        for (int k = 0; length > 1.2 && k < 3; ++k) {
            double a = k * TAU / 3;
            Vec3 wing = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
            Vec3 root = tail.m_82549_(d.m_82490_(.12)), edge = root.m_82549_(d.m_82490_(.16)).m_82549_(wing.m_82490_(.095)), front = root.m_82549_(d.m_82490_(.55));
            tri(root, edge, front, shades[k], fade);
            for (int j = 0; j < 7; ++j) {
                double t = j / 7.0;
                line(root.m_165921_(front, t), edge.m_165921_(front, t), .004, shades[(k + 1) % 4], fade * .7);
            }
        }
        if (!dark)
            glow(tail, neck, .018, fade * .35);
    }

    /**
     * Three layered ribbons: a faint wide white halo, a dark core and a black center.
     */
    private static void blackSegment(Vec3 a, Vec3 b, double fade) {
        line(a, b, .065, WHITE, fade * .15);
        line(a, b, .022, 0x070A13, fade * .8);
        line(a, b, .012, 0, fade);
    }

    /**
     * Beam with fade at 1 until age 5, then falling to 0 at age 12, so age 8.5 gives 0.5. The beam
     * is lengthened 2 blocks behind from and 18 past to.
     */
    private static void ray(Ray r) {
        double age = clock - r.start, fade = clamp((12 - age) / 7);
        Vec3 dir = r.to.m_82546_(r.from).m_82541_();
        if (dir.m_82556_() < 0.1)
            return;
        Vec3 start = r.from.m_82546_(dir.m_82490_(2)), end = r.to.m_82549_(dir.m_82490_(18)), delta = end.m_82546_(start);
        // closest is where the camera projects onto the beam, clamped to [0, 1].
        double length = delta.m_82553_(), closest = clamp(eye.m_82546_(start).m_82526_(delta) / Math.max(1, delta.m_82556_()));
        // Only the part within 100 blocks of that point is drawn; for a 400-block beam half is
        // 0.25.
        double half = Math.min(1, 100 / Math.max(1, length)), lo = Math.max(0, closest - half), hi = Math.min(1, closest + half);
        // Gap of 1.1 blocks either side of closest, converted to the segment's 0..1 range.
        double gap = 1.1 / Math.max(1, length);
        // Leave a gap around the camera when the beam passes right through it.
        if (start.m_165921_(end, closest).m_82557_(eye) < 1.2) {
            if (closest - gap > lo)
                blackSegment(start.m_165921_(end, lo), start.m_165921_(end, closest - gap), fade);
            if (closest + gap < hi)
                blackSegment(start.m_165921_(end, closest + gap), start.m_165921_(end, hi), fade);
        } else {
            blackSegment(start.m_165921_(end, lo), start.m_165921_(end, hi), fade);
        }
        // A dark arrow travels from from to to over the first 3 ticks.
        if (age < 3)
            arrow(r.from.m_165921_(r.to, clamp(age / 3)), dir, true, fade);
        // A bar across the start grows 0.1 per tick and fades out over 5 ticks.
        if (age < 5) {
            Vec3 cross = side(r.from, r.to);
            double radius = .18 + age * .1;
            glow(r.from.m_82546_(cross.m_82490_(radius)), r.from.m_82549_(cross.m_82490_(radius)), .012, (1 - age / 5) * .8);
        }
    }
}
