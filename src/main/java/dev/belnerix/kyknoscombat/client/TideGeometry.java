/*
 * Draws client-side water effects around nearby KyknosFighter bosses: slash waves, impact bursts,
 * shield membranes, a glowing blade and a rage transition spiral, plus camera sway and a screen
 * vignette. Network slash packets enter through slash, which validates them and records Wave or
 * Burst entries. Each AFTER_PARTICLES render pass prunes those entries, then builds every shape
 * into one triangle buffer through ribbon, ring and quad. That pass also recomputes the shared
 * pressure and shock values, which the camera and GUI handlers read on later events. All state is
 * static and is wiped whenever the client level object changes.
 */
package dev.belnerix.kyknoscombat.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.kyknoscombat.CombatClient;
import dev.belnerix.kyknoscombat.CombatPose;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.kyknoscombat.TideNetwork;
import dev.belnerix.kyknoscombat.WeaponSocket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TideGeometry {
    /**
     * A slash still in flight: stage 0 draws a contracting charge ring and any other stored stage
     * draws a travelling crescent, both timed from start in game ticks.
     */
    private record Wave(UUID owner, int serial, int stage, Vec3 point, Vec3 direction, double start) {}
    /**
     * A short-lived hit effect; entity marks the stage 4 kind, which also adds screen shock.
     */
    private record Burst(UUID owner, Vec3 point, Vec3 direction, double start, boolean entity) {}

    /**
     * Keyed by owner UUID plus serial, so later packets for the same slash replace or remove its
     * entry; insertion order lets slash evict the oldest.
     */
    private static final Map<String, Wave> WAVES = new LinkedHashMap<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * The level these entries belong to; a mismatch with the current level triggers clear so
     * effects never carry across worlds.
     */
    private static ClientLevel world;
    /**
     * Game time plus partial tick, set once per render pass and used by every animation phase
     * below.
     */
    private static double clock;
    private static float pressure;
    private static float shock;
    private static BufferBuilder mesh;
    private static Matrix4f matrix;
    private static Vec3 camera;
    /**
     * Running counts of render passes that reached drawing and of triangles emitted; they only
     * grow.
     */
    public static long frames;
    public static long triangles;

    private static final int DEEP = 0x0759d9, BLUE = 0x087dee, CYAN = 0x53ddff, FOAM = 0xddfaff;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private TideGeometry() {}

    public static void clear() {
        WAVES.clear();
        BURSTS.clear();
        shock = pressure = 0;
        world = Minecraft.m_91087_().f_91073_;
    }

    /**
     * A packet is kept only if a level is loaded, both vectors have finite squared length, the
     * point is under 64 blocks from the camera (squared distance below 4096), and the entity id
     * resolves to a KyknosFighter whose UUID matches the packet.
     */
    private static boolean accept(int id, UUID uuid, Vec3 at, Vec3 direction) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != world) clear();
        return world != null
                && Double.isFinite(at.m_82556_()) && Double.isFinite(direction.m_82556_())
                && at.m_82557_(mc.f_91063_.m_109153_().m_90583_()) < 4096
                && world.m_6815_(id) instanceof KyknosFighter fighter
                && fighter.m_20148_().equals(uuid);
    }

    public static void slash(TideNetwork.Slash slash) {
        if (!accept(slash.entity(), slash.uuid(), slash.point(), slash.direction())) return;
        String key = slash.uuid() + ":" + slash.serial();
        double now = world.m_46467_();
        // Stages 2 and above end the wave; stage 2 leaves a plain burst, stage 4 an entity burst
        // that also shakes the camera, and other stages vanish silently.
        if (slash.stage() >= 2) {
            WAVES.remove(key);
            if (slash.stage() == 2 || slash.stage() == 4) burst(slash.uuid(), slash.point(), slash.direction(), now, slash.stage() == 4);
            return;
        }
        // Insertion order makes the first key the oldest. The cap check runs before put, so a full
        // map drops its oldest entry only when the key is new.
        if (WAVES.size() >= 48 && !WAVES.containsKey(key)) WAVES.remove(WAVES.keySet().iterator().next());
        // The direction is normalized on entry so wave can scale it by distances directly.
        WAVES.put(key, new Wave(slash.uuid(), slash.serial(), slash.stage(), slash.point(), slash.direction().m_82541_(), now));
    }

    private static void burst(UUID owner, Vec3 at, Vec3 dir, double now, boolean entity) {
        // Caps bursts at 64 by dropping the oldest, since the list is appended in arrival order.
        if (BURSTS.size() >= 64) BURSTS.remove(0);
        BURSTS.add(new Burst(owner, at, dir, now, entity));
    }

    @SubscribeEvent
    public static void draw(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) clear();
        if (world == null) return;
        // The partial tick makes animations smooth between ticks; every age below is clock minus a
        // stored tick time.
        clock = (double) world.m_46467_() + event.getPartialTick();
        camera = event.getCamera().m_90583_();
        // Both effects are rebuilt from scratch every pass, so they decay as soon as their sources
        // stop contributing.
        shock = 0;
        pressure = 0;
        // Only the six nearest living fighters inside a box reaching 64 blocks from the camera on
        // each axis are drawn.
        List<KyknosFighter> bosses = world.m_6443_(KyknosFighter.class, new AABB(camera, camera).m_82400_(64),
                        fighter -> fighter.m_6084_() && !fighter.m_213877_()).stream()
                .sorted(Comparator.comparingDouble(fighter -> fighter.m_20238_(camera)))
                .limit(6)
                .toList();
        Set<UUID> alive = new HashSet<>();
        for (KyknosFighter boss : bosses) alive.add(boss.m_20148_());
        // Waves older than 20 ticks and bursts older than 16 are dropped, as is any entry whose
        // owner is not among those six fighters.
        WAVES.values().removeIf(wave -> clock - wave.start > 20 || !alive.contains(wave.owner));
        BURSTS.removeIf(burst -> clock - burst.start > 16 || !alive.contains(burst.owner));
        if (bosses.isEmpty() && WAVES.isEmpty() && BURSTS.isEmpty()) return;

        PoseStack poses = event.getPoseStack();
        poses.m_85836_();
        // Shifting by the negated camera position lets every shape below be built in world
        // coordinates.
        poses.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        matrix = poses.m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so the translucent layers never hide each other or
        // later geometry; culling is off because ribbons are seen from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        mesh = Tesselator.m_85913_().m_85915_();
        // Everything below goes into this single batch, three vertices per triangle, each carrying
        // a position and a color.
        mesh.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        try {
            for (KyknosFighter boss : bosses) {
                CombatPose.State state = boss.poseState();
                Vec3 pos = boss.m_20318_(event.getPartialTick());
                // Pressure ramps with rage progress times a falloff that reaches zero at 28
                // blocks; halfway through rage at 14 blocks gives 0.5 × 0.75 = 0.375.
                if (state.rage() == 1) pressure = Math.max(pressure, (float) (clamp((clock - state.rageStart()) / Math.max(1, state.rageDuration())) * clamp(1 - boss.m_20238_(camera) / 784)));
                double rageAge = clock - state.rageStart();
                // For 18 ticks after a rage stops, shock decays as (1 − age/18)^1.3 with a falloff
                // reaching zero at 24 blocks.
                if (state.rageSerial() > 0 && state.rage() != 1 && rageAge >= 0 && rageAge < 18) {
                    shock = Math.max(shock, (float) (Math.pow(1 - clamp(rageAge / 18), 1.3) * clamp(1 - boss.m_20238_(camera) / 576)));
                }
                if (state.stage20()) transition(boss, pos, clock - state.stage20Start());
                double shield = boss.confiscationUntil() - clock;
                // Shield strength is the remaining ticks over 6, capped at 1, so the membrane
                // fades during its last six ticks.
                if (shield > 0) membrane(pos.m_82520_(0, boss.m_20206_() * .8, 0), boss.m_20205_() * .5 + .62, boss.m_20206_() * .8 + .2,
                        Math.min(1, shield / 6), clock * .12);
                if (boss.rageProtected()) membrane(pos.m_82520_(0, boss.m_20206_() * .8, 0), boss.m_20205_() * .5 + .55, boss.m_20206_() * .8 + .15,
                        .28, clock * .065);
                if (boss.secondPhase() || state.rage() == 1) weapon(boss, event.getPartialTick(), state.rage() == 1 ? 1 : 0);
            }
            for (Wave wave : WAVES.values()) wave(wave);
            for (Burst burst : BURSTS) impact(burst);
        } finally {
            BufferUploader.m_231202_(mesh.m_231175_());
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            poses.m_85849_();
            mesh = null;
        }
        frames++;
    }

    private static void vertex(Vec3 p, int rgb, double alpha) {
        // Alpha is clamped to 0..1 before scaling to a byte, so callers may pass values outside
        // that range.
        mesh.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, (int) (255 * clamp(alpha)))
                .m_5752_();
    }

    private static void tri(Vec3 a, Vec3 b, Vec3 c, int rgb, double alpha) {
        vertex(a, rgb, alpha); vertex(b, rgb, alpha); vertex(c, rgb, alpha); triangles++;
    }

    private static void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, double alpha) {
        tri(a, b, c, rgb, alpha); tri(a, c, d, rgb, alpha);
    }

    private static double clamp(double x) { return Mth.m_14008_(x, 0, 1); }

    private static Vec3 radial(double a, double r, double y) {
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    private static void ribbon(Vec3 a, Vec3 b, Vec3 side, double width, int rgb, double alpha) {
        // Builds a soft strip with full alpha along the segment a–b and alpha 0 at both edges
        // offset by width along side, using four triangles.
        Vec3 v = side.m_82541_().m_82490_(width);
        vertex(a.m_82546_(v), rgb, 0); vertex(b.m_82546_(v), rgb, 0); vertex(b, rgb, alpha);
        vertex(a.m_82546_(v), rgb, 0); vertex(b, rgb, alpha); vertex(a, rgb, alpha);
        vertex(a, rgb, alpha); vertex(b, rgb, alpha); vertex(b.m_82549_(v), rgb, 0);
        vertex(a, rgb, alpha); vertex(b.m_82549_(v), rgb, 0); vertex(a.m_82549_(v), rgb, 0);
        triangles += 4;
    }

    private static void ring(Vec3 p, double r, double width, double angle, double length, double y, int rgb, double alpha) {
        // Segment count scales with arc length: a full circle uses 64 segments, while the 1.8
        // radian arcs in membrane get the minimum of 12.
        int n = Math.max(12, (int) (64 * length / (Math.PI * 2)));
        for (int i = 0; i < n; i++) {
            double a = angle + length * i / n;
            double b = angle + length * (i + 1) / n;
            // A small vertical ripple, 0.035 high with seven crests per turn, drifting with clock.
            double wa = 0.035 * Math.sin(7 * a + clock * .14);
            double wb = 0.035 * Math.sin(7 * b + clock * .14);
            ribbon(p.m_82549_(radial(a, r, y + wa)), p.m_82549_(radial(b, r, y + wb)),
                    radial((a + b) / 2, 1, 0), width, rgb, alpha);
        }
    }

    private static void transition(KyknosFighter boss, Vec3 p, double age) {
        // fade is sin(q·π) over 40 ticks, peaking at tick 20 and vanishing at 0 and 40.
        double q = clamp(age / 40), fade = Math.sin(q * Math.PI);
        for (int k = 0; k < 7; k++) {
            double a = k * Math.PI * 2 / 7 + clock * .055;
            for (int j = 0; j < 14; j++) {
                double h = j * .32;
                // Seven strands of 14 steps climb 0.32 each while the radius narrows from 2.1
                // toward 2.1 × 6/19, making a tapered spiral; the top four steps are foam-colored.
                double r = 2.1 * (1 - j / 19.0);
                double an = a + j * .12;
                ribbon(p.m_82549_(radial(an, r, h)), p.m_82549_(radial(an + .12, r - .08, h + .32)),
                        radial(an, 1, 0), .18, j > 9 ? FOAM : CYAN, fade * .55);
            }
        }
        // From tick 16, three rings expand over the remaining 24 ticks and fade as they grow.
        if (age >= 16) {
            double f = clamp((age - 16) / 24);
            for (int k = 0; k < 3; k++) {
                ring(p, .7 + f * (7 - k), .28, clock * .03 + k, Math.PI * 2, .1 + k * .65,
                        k == 0 ? FOAM : BLUE, (1 - f) * .7);
            }
        }
        membrane(p.m_82520_(0, boss.m_20206_() * .8, 0), 1.2, boss.m_20206_() * .8 + .2, fade * .5, clock * .1);
        // Adds at most 0.35 shock, falling to zero at 18 blocks.
        shock = Math.max(shock, (float) (.35 * fade * clamp(1 - boss.m_20238_(camera) / 324)));
    }

    private static void membrane(Vec3 p, double radius, double height, double strength, double turn) {
        int rows = 18, cols = 48;
        // The unit vector toward the camera is used to brighten cells whose normal is
        // perpendicular to the view, giving a glowing rim.
        Vec3 eye = camera.m_82546_(p).m_82541_();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                double lo = -Math.PI / 2 + Math.PI * y / rows, hi = -Math.PI / 2 + Math.PI * (y + 1) / rows;
                double a = x * Math.PI * 2 / cols, b = (x + 1) * Math.PI * 2 / cols;
                double lat = (lo + hi) / 2, an = (a + b) / 2;
                Vec3 normal = radial(an, Math.cos(lat), Math.sin(lat));
                double rim = Math.pow(1 - Math.abs(normal.m_82526_(eye)), 3);
                // The high exponent turns the sine into narrow bright bands that slide as turn
                // advances; cells above 0.6 switch to cyan.
                double flow = Math.pow(Math.max(0, Math.sin(lat * 12 + an * 3 - turn * 2)), 14);
                // A cell facing the camera directly with no band gets only 0.022 of strength,
                // while an edge-on cell gets about 0.29.
                double alpha = strength * (.022 + .27 * rim + .085 * flow);
                quad(shell(p, radius, height, lo, a), shell(p, radius, height, lo, b),
                        shell(p, radius, height, hi, b), shell(p, radius, height, hi, a),
                        flow > .6 ? CYAN : BLUE, alpha);
            }
        }
        // Three foam arcs at fixed latitudes sit on the shell surface because their radius and
        // height use the same cosine and sine as shell.
        for (int k = 0; k < 3; k++) {
            double lat = -.65 + k * .62;
            double rr = radius * Math.cos(lat);
            ring(p, rr, .025, turn + k * 2, 1.8, height * Math.sin(lat), FOAM, strength * .38);
        }
    }

    /**
     * Maps a latitude and longitude onto an ellipsoid with horizontal radius r and vertical radius
     * h.
     */
    private static Vec3 shell(Vec3 p, double r, double h, double lat, double a) {
        return p.m_82549_(radial(a, r * Math.cos(lat), h * Math.sin(lat)));
    }

    private static void weapon(KyknosFighter boss, float partial, double charge) {
        CombatClient.Renderer.View view = CombatClient.Renderer.views.get(boss);
        // The blade position depends on a view kept by the boss renderer; until that view has a
        // world the glow is skipped.
        if (view == null || view.lastWorld == null) return;
        WeaponSocket.Blade blade = WeaponSocket.worldBlade(view.lastWorld, boss.m_20318_(partial),
                Mth.m_14189_(partial, boss.f_19859_, boss.m_146908_()), boss.weaponProfile());
        Vec3 a = blade.heel(), z = blade.tip(), d = z.m_82546_(a).m_82541_();
        // Crossing the blade direction with the direction to the camera turns the main ribbons to
        // face the viewer.
        Vec3 side = d.m_82537_(camera.m_82546_(a)).m_82541_();
        double pulse = .8 + .2 * Math.sin(clock * .18);
        // Second phase draws at full width and other cases at 0.55; a full rage charge adds 0.5.
        double scale = (boss.secondPhase() ? 1 : .55) + charge * .5;
        ribbon(a, z, side, .22 * scale, DEEP, .35 * pulse);
        ribbon(a, z, side, .095 * scale, CYAN, .72 * pulse);
        ribbon(a.m_165921_(z, .15), z, side, .028, FOAM, .9);
        Vec3 other = side.m_82537_(d).m_82541_();
        ribbon(a, z, other, .09, BLUE, .6);
        for (int i = 0; i < 5; i++) {
            // Five sparks sit 0.2 apart along the blade and loop from heel to tip, fading in and
            // out at the ends through sin(f·π).
            double f = (clock * .025 + i * .2) % 1;
            Vec3 at = a.m_165921_(z, f);
            ribbon(at, at.m_82549_(d.m_82490_(.22)), side, .06, CYAN, .6 * Math.sin(f * Math.PI));
        }
    }

    private static void wave(Wave wave) {
        double age = clock - wave.start;
        // Near-zero directions fall back to +Z, and a vertical direction, whose cross with UP
        // collapses, falls back to +X as side.
        Vec3 dir = wave.direction.m_82556_() < .1 ? new Vec3(0, 0, 1) : wave.direction;
        Vec3 side = dir.m_82537_(UP).m_82541_();
        if (side.m_82556_() < .1) side = new Vec3(1, 0, 0);
        Vec3 up = side.m_82537_(dir).m_82541_();
        if (wave.stage == 0) {
            // The charge ring shrinks from radius 0.95 to 0.15 over 6 ticks while its alpha rises
            // and falls with sin(q·π).
            double q = clamp(age / 6), r = .8 * (1 - q) + .15;
            for (int i = 0; i < 32; i++) {
                double a = Math.PI * i / 16, b = Math.PI * (i + 1) / 16;
                Vec3 va = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                Vec3 vb = side.m_82490_(Math.cos(b)).m_82549_(up.m_82490_(Math.sin(b)));
                ribbon(wave.point.m_82549_(va.m_82490_(r)), wave.point.m_82549_(vb.m_82490_(r)), va, .05, CYAN, Math.sin(q * Math.PI) * .8);
            }
            for (int i = 0; i < 7; i++) {
                // 2.399 radians spreads the seven spokes unevenly around the ring so none line up.
                double a = i * 2.399;
                Vec3 v = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                ribbon(wave.point.m_82549_(v.m_82490_(r + .3)), wave.point.m_82549_(v.m_82490_(r)), v.m_82537_(dir), .035, FOAM, (1 - q) * .5);
            }
            return;
        }
        // The crescent advances 0.75 blocks per tick from the slash point.
        Vec3 p = wave.point.m_82549_(dir.m_82490_(Math.max(0, age) * .75));
        for (int trail = 3; trail >= 0; trail--) {
            // Trail copies sit 0.45 apart behind the front at alpha 0.12, 0.24 and 0.36 and are
            // drawn from the back forward; only the front one gets full alpha and the foam edge.
            double alpha = trail == 0 ? 1 : .12 * (4 - trail);
            crescent(p.m_82546_(dir.m_82490_(trail * .45)), dir, side, up, trail == 0 ? 1 : .94, alpha, trail == 0);
        }
    }

    private static void crescent(Vec3 p, Vec3 dir, Vec3 side, Vec3 up, double size, double alpha, boolean edge) {
        for (int i = 0; i < 36; i++) {
            // The arc spans ±1.38 radians; thickness follows cos², so the middle is 0.76 thick and
            // the tips about 0.09.
            double a = -1.38 + 2.76 * i / 36, b = -1.38 + 2.76 * (i + 1) / 36;
            Vec3 v = p.m_82549_(dir.m_82490_(Math.cos(a) * .72 * size)).m_82549_(side.m_82490_(Math.sin(a) * 1.55 * size)).m_82549_(up.m_82490_(Math.sin(a) * .32));
            Vec3 z = p.m_82549_(dir.m_82490_(Math.cos(b) * .72 * size)).m_82549_(side.m_82490_(Math.sin(b) * 1.55 * size)).m_82549_(up.m_82490_(Math.sin(b) * .32));
            double thickness = .06 + Math.pow(Math.cos((a + b) / 2), 2) * .7;
            ribbon(v.m_82546_(dir.m_82490_(thickness * .45)), z.m_82546_(dir.m_82490_(thickness * .45)), dir, thickness, BLUE, alpha * .35);
            ribbon(v, z, dir, .15, CYAN, alpha * .65);
            if (edge) ribbon(v.m_82549_(dir.m_82490_(.07)), z.m_82549_(dir.m_82490_(.07)), dir, .038, FOAM, .98);
        }
        // Seven short streaks trail behind the leading edge, spinning with clock.
        if (edge) for (int i = 0; i < 7; i++) {
            double a = i * 2.399 + clock * .13;
            Vec3 at = p.m_82549_(side.m_82490_(Math.sin(a) * 1.2)).m_82546_(dir.m_82490_(.5 + i % 3 * .3)).m_82549_(up.m_82490_(Math.cos(a) * .22));
            ribbon(at, at.m_82546_(dir.m_82490_(.28)), up, .025, CYAN, .4);
        }
    }

    private static void impact(Burst burst) {
        // The ring grows 0.085 blocks per tick from 0.12 while fade drops to zero by tick 14.
        double age = clock - burst.start, fade = 1 - clamp(age / 14), r = .12 + age * .085;
        ring(burst.point, r, .12, clock * .02, Math.PI * 2, 0, CYAN, fade * .7);
        for (int i = 0; i < 12; i++) {
            double a = i * 2.399;
            Vec3 dir = radial(a, .8, Math.sin(a * 1.7) * .7).m_82541_();
            ribbon(burst.point.m_82549_(dir.m_82490_(r * .5)), burst.point.m_82549_(dir.m_82490_(r + .35)), dir.m_82537_(camera.m_82546_(burst.point)), .04, i % 3 == 0 ? FOAM : CYAN, fade * .85);
        }
        // A bright horizontal flash faces the camera and fades out during the first 3 ticks.
        if (age < 3) {
            Vec3 side = camera.m_82546_(burst.point).m_82537_(UP).m_82541_();
            ribbon(burst.point.m_82546_(side.m_82490_(.3)), burst.point.m_82549_(side.m_82490_(.3)), UP, .19, FOAM, 1 - age / 3);
        }
        // Entity bursts add up to 0.23 shock, reaching zero at 6 blocks.
        if (burst.entity) shock = Math.max(shock, (float) (fade * .23 * clamp(1 - burst.point.m_82557_(camera) / 36)));
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Sway is skipped without a level, while paused, or when the client option read here is
        // off.
        if (mc.f_91073_ == null || mc.m_91104_() || !mc.f_91066_.m_231830_().m_231551_()) return;
        double scale = mc.f_91066_.m_231924_().m_231551_();
        // Uses the pressure and shock left by the last render pass; shock weighs more, so full
        // pressure alone gives 0.08 times the option scale.
        double amount = (pressure * .08 + shock * .26) * scale;
        event.setRoll(event.getRoll() + (float) (Math.sin(clock * 1.3) * amount));
        event.setPitch(event.getPitch() + (float) (Math.sin(clock * 1.7) * amount * .55));
    }

    @SubscribeEvent
    public static void vignette(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Skipped when the options flag is set or pressure is negligible.
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_ || pressure <= .01) return;
        int w = event.getGuiGraphics().m_280182_(), h = event.getGuiGraphics().m_280206_();
        int steps = 18;
        double opacity = pressure * .18 * mc.f_91066_.m_231924_().m_231551_();
        for (int i = 0; i < steps; i++) {
            // Eighteen 2-pixel frames step inward with falling alpha; at full pressure and scale 1
            // the outer frame alpha is 45 and the inner ones approach 2.
            int a = (int) (255 * opacity * (1 - i / (double) steps));
            int c = (a << 24) | 0x020d22;
            int x = i * 2, y = i * 2;
            event.getGuiGraphics().m_280509_(x, y, w - x, y + 2, c);
            event.getGuiGraphics().m_280509_(x, h - y - 2, w - x, h - y, c);
            event.getGuiGraphics().m_280509_(x, y + 2, x + 2, h - y - 2, c);
            event.getGuiGraphics().m_280509_(w - x - 2, y + 2, w - x, h - y - 2, c);
        }
    }
}
