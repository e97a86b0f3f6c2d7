/*
 * Keeps a bounded, client-side queue of short-lived weapon effects in world space and draws them
 * each frame after particles, alongside the arrow trail. Effects enter through the accept and
 * acceptCore overloads, which all end in add: it drops non-finite or distant input, resets all
 * state when the client level changes, and evicts old entries to keep both the collapse and the
 * total limits. tick expires effects against the shared tick clock, and render first resets
 * per-frame vertex counters at the AFTER_SKY stage, then draws at AFTER_PARTICLES until the vertex
 * budget is nearly spent. The static counters let callers read the queue contents and the last
 * frame's stats, and a left-click-empty handler forwards sword swings.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.ModItems;
import dev.belnerix.client.vfx.HitRiftDebug;
import dev.belnerix.client.vfx.HitRiftRenderer;
import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.combat.SwordWaveCombat;
import dev.belnerix.vfx.VfxBudget;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class WeaponWorldEffects {
    /**
     * Upper bound on queued effects; add removes the oldest entries from the front until there is
     * room.
     */
    public static final int MAX_EFFECTS = VfxBudget.WEAPON.active();
    /**
     * Kinds 4 and 5 both count as collapses toward this limit.
     */
    public static final int MAX_COLLAPSES = 4;
    public static final int MAX_TRAILS = 128;
    public static final int MAX_VERTICES = VfxBudget.WEAPON.vertices();
    /**
     * Squared distance, so it is compared directly against the squared-distance results in add and
     * render without a square root.
     */
    private static final double MAX_DISTANCE_SQR = VfxBudget.WEAPON.cullDistanceSquared();
    /**
     * Ordered oldest first, because add always appends at the tail; the eviction loops rely on
     * this order.
     */
    private static final Deque<Effect> EFFECTS = new ArrayDeque<>();
    /**
     * Level the queued effects belong to; a different level triggers clear() in add and tick.
     */
    private static ClientLevel world;
    /**
     * Camera position of the current frame, which star() subtracts to make positions
     * camera-relative.
     */
    private static Vec3 renderCamera = Vec3.f_82478_;
    /**
     * Sum of vertices counted by the helpers and renderers this frame, reset at AFTER_SKY.
     */
    private static int renderedVertices;
    private static int distanceCulls;
    private static int coreVertices;
    private static int ringVertices;
    private static int crystalVertices;
    private static double lastCoreRadius;
    private static double lastRingRadius;
    /**
     * Last value read from WeaponVfxManager.tickClock(); render uses it as "now", so ages stay in
     * that clock's units.
     */
    private static long clientTicks;
    private WeaponWorldEffects() {}

    public static int activeCount() { return EFFECTS.size(); }

    public static int photonCoreCount() {
        return (int) EFFECTS.stream().filter(effect -> effect.kind == 5).count();
    }

    public static int collapseCount() {
        // Kinds 4 and 5 both count as collapses here.
        return (int) EFFECTS.stream().filter(effect -> effect.kind >= 4).count();
    }

    /** Removes the oldest collapse effect; returns true if it was a photon core. */
    public static boolean evictOldestCollapse() {
        // Walking from the head means the first collapse found is the oldest one.
        Iterator<Effect> iterator = EFFECTS.iterator();
        while (iterator.hasNext()) {
            Effect effect = iterator.next();
            if (effect.kind >= 4) {
                iterator.remove();
                return effect.kind == 5;
            }
        }
        return false;
    }

    public static int criticalCollapseCount() {
        return (int) EFFECTS.stream().filter(effect -> effect.kind >= 4 && effect.critical).count();
    }

    public static int trailCount() { return ArtemisArrowTrail.segmentCount(); }
    public static int lastRenderedVertices() { return renderedVertices; }
    public static int distanceCullCount() { return distanceCulls; }
    public static int coreVertexCount() { return coreVertices; }
    public static int ringVertexCount() { return ringVertices; }
    public static int crystalVertexCount() { return crystalVertices; }
    public static double coreRadius() { return lastCoreRadius; }
    public static double ringRadius() { return lastRingRadius; }
    public static float quality() { return WeaponVfxManager.quality(); }

    /**
     * Resets every effect, the arrow trail and all statistics; world becomes null, so the next add
     * or tick re-adopts the current level.
     */
    public static void clear() {
        EFFECTS.clear();
        ArtemisArrowTrail.clear();
        world = null;
        crystalVertices = ringVertices = coreVertices = renderedVertices = 0;
        lastRingRadius = lastCoreRadius = 0.0D;
        distanceCulls = 0;
        clientTicks = 0;
    }

    public static void accept(Vec3 origin, Vec3 direction, int kind) {
        accept(origin, direction, kind, false, 0);
    }

    /**
     * Only kind 4 takes a fresh HitRiftDebug snapshot; the other kinds get HitRiftDebug.NORMAL.
     */
    public static void accept(Vec3 origin, Vec3 direction, int kind, boolean critical, int seed) {
        accept(origin, direction, kind, critical, seed,
                kind == 4 ? HitRiftDebug.snapshot() : HitRiftDebug.NORMAL);
    }

    public static void accept(Vec3 origin, Vec3 direction, int kind, boolean critical, int seed,
                              HitRiftDebug.Settings debug) {
        // Only kinds 2, 3 and 4 pass; kind 5 can enter only through acceptCore.
        if (kind == 1 || kind < 1 || kind > 4) return;
        add(origin, direction, kind, critical, seed, debug);
    }

    private static void add(
            Vec3 origin, Vec3 direction, int kind, boolean critical, int seed, HitRiftDebug.Settings debug) {
        Minecraft mc = Minecraft.m_91087_();
        // NaN or infinite coordinates would poison the distance test and the normalized direction,
        // so they are dropped here.
        if (mc.f_91073_ == null || !finite(origin) || !finite(direction)) return;
        // Effects from an earlier level are discarded before the new one is stored.
        if (mc.f_91073_ != world) { clear(); world = mc.f_91073_; }
        // Origins beyond the cull distance from the game renderer's camera are counted in
        // distanceCulls and never queued.
        if (origin.m_82557_(mc.f_91063_.m_109153_().m_90583_()) > MAX_DISTANCE_SQR) {
            distanceCulls++;
            return;
        }
        // A new collapse first removes the oldest existing collapse when four are queued; the
        // following loop then trims from the head until one slot is free, e.g. with MAX_EFFECTS 64
        // and 64 queued, one removal leaves 63.
        if (kind >= 4 && collapseCount() >= MAX_COLLAPSES) {
            Iterator<Effect> iterator = EFFECTS.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().kind >= 4) { iterator.remove(); break; }
            }
        }
        while (EFFECTS.size() >= MAX_EFFECTS) EFFECTS.removeFirst();
        clientTicks = WeaponVfxManager.tickClock();
        // Lifetime is debug.lifetimeTicks() for collapses, 16 for kind 3 and 10 for kind 2; only
        // collapses record mc.m_91296_() as their start offset.
        EFFECTS.addLast(new Effect(origin, direction.m_82541_(), kind,
                clientTicks, kind >= 4 ? debug.lifetimeTicks() : kind == 3 ? 16 : 10, critical, seed, debug,
                kind >= 4 ? mc.m_91296_() : 0.0F));
    }

    public static void acceptCore(Vec3 origin, Vec3 direction) {
        acceptCore(origin, direction, false, 0);
    }

    public static void acceptCore(Vec3 origin, Vec3 direction, boolean critical, int seed) {
        acceptCore(origin, direction, critical, seed, HitRiftDebug.snapshot());
    }

    public static void acceptCore(
            Vec3 origin, Vec3 direction, boolean critical, int seed, HitRiftDebug.Settings debug) {
        // Kind 5 skips the kind filter in accept and goes straight to add.
        add(origin, direction, 5, critical, seed, debug);
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    @SubscribeEvent
    public static void empty(PlayerInteractEvent.LeftClickEmpty event) {
        // Runs only when the entity's level has the f_46443_ flag set.
        if (!event.getEntity().m_9236_().f_46443_) return;
        ItemStack stack = event.getEntity().m_21205_();
        // Only the IMAGINATION_KILLER_EX item sends an empty swing; any other held stack is
        // ignored.
        if (!stack.m_150930_(ModItems.IMAGINATION_KILLER_EX.get())) return;
        SwordWaveCombat.sendEmptySwing(event.getEntity());
    }

    public static void tick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving a level clears everything once; later ticks with no level return without work
        // because world is then null.
        if (mc.f_91073_ == null) { if (world != null) clear(); return; }
        if (world != mc.f_91073_) { clear(); world = mc.f_91073_; }
        clientTicks = WeaponVfxManager.tickClock();
        long now = clientTicks;
        // Effects expire once their age in ticks reaches lifetime, e.g. started at 100 with
        // lifetime 10, removed at tick 110.
        EFFECTS.removeIf(effect -> now - effect.started >= effect.lifetime);
        // Expiry above still runs when this returns early; only the arrow trail stops advancing.
        if (mc.f_91074_ == null || mc.m_91104_()) return;
        ArtemisArrowTrail.tick(now, quality());
    }

    public static void render(RenderLevelStageEvent event) {
        // AFTER_SKY comes before AFTER_PARTICLES in a frame, so the counters start at zero for the
        // drawing below.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            SwordWaveRenderer.beginWorldFrame();
            crystalVertices = ringVertices = coreVertices = renderedVertices = 0;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drawing skips frames with no level, a level other than the stored one, or when the
        // f_92062_ option is on while f_91080_ is set.
        if (mc.f_91073_ == null || mc.f_91073_ != world
                || (mc.f_91066_.f_92062_ && mc.f_91080_ != null)) return;
        PoseStack poses = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        long now = clientTicks;
        float partial = event.getPartialTick();
        var buffers = mc.m_91269_().m_110104_();
        renderCamera = camera;
        // Pairs with poses.m_85849_() after the flushes, so the pose stack is left as it was
        // found.
        poses.m_85836_();
        Matrix4f matrix = poses.m_85850_().m_252922_();
        Vector3f cameraRight = event.getCamera().m_252775_();
        Vector3f cameraUp = event.getCamera().m_253028_();
        Vec3 right = new Vec3(cameraRight.x(), cameraRight.y(), cameraRight.z());
        Vec3 up = new Vec3(cameraUp.x(), cameraUp.y(), cameraUp.z());

        VertexConsumer glow = buffers.m_6299_(FxRenderTypes.GLOW);
        // The arrow trail never gets more than half the vertex budget.
        renderedVertices += ArtemisArrowTrail.render(glow, matrix, camera, right, up, partial,
                Math.min(14_000, MAX_VERTICES / 2));
        // Stop before the reserved vertex headroom is used up.
        for (Effect effect : EFFECTS) {
            if (renderedVertices > MAX_VERTICES - 3_800) break;
            // Effects outside the cull distance, or whose 3.2-block box around the origin fails
            // the frustum test, are skipped without drawing.
            if (effect.origin.m_82557_(camera) > MAX_DISTANCE_SQR
                    || !event.getFrustum().m_113029_(AABB.m_165882_(effect.origin, 3.2D, 3.2D, 3.2D))) continue;
            // Subtracting startedPartial makes a collapse start at age zero in the frame it was
            // added; clamping stops negative ages within that first tick.
            float age = Math.max(0.0F,
                    now - effect.started + partial - effect.startedPartial);
            float life = age / effect.lifetime;
            if (life < 0.0F || life >= 1.0F) continue;
            // Fade is quadratic, e.g. life 0.5 gives alpha 0.25.
            float alpha = (1.0F - life) * (1.0F - life);
            // Kind 5 draws nothing in this loop; its entry only holds its place in the queue and
            // the counters.
            if (effect.kind == 4 || effect.kind == 5) {
                if (effect.kind == 4) {
                    renderedVertices += HitRiftRenderer.render(buffers, matrix, effect.origin, effect.direction,
                            camera, age, effect.seed, effect.critical, effect.debug);
                }
                // Fetch the glow consumer again after other buffers may have been used.
                glow = buffers.m_6299_(FxRenderTypes.GLOW);
                continue;
            } else if (effect.kind == 2) {
                // The beam starts 0.4 blocks ahead of the origin and grows from 2.7 to 3.7 blocks
                // over the first four ticks, e.g. age 2 gives 3.2.
                Vec3 start = effect.origin.m_82549_(effect.direction.m_82490_(0.4D));
                Vec3 end = start.m_82549_(effect.direction.m_82490_(2.7D + Math.min(1.0F, age / 4.0F)));
                line(glow, matrix, start, end, camera, 0.075D, 0xfff0b4, alpha);
                line(glow, matrix, start, end, camera, 0.23D, 0xeab65b, alpha * 0.23F);
                // With quality 0.5 this gives 6 sparkles at progress 1/12, 3/12 … 11/12, each
                // offset on a small circle that turns with age.
                int points = (int) (12.0F * quality());
                for (int i = 0; i < points; i++) {
                    double phase = i * 2.4D + age * 0.15D;
                    double progress = (i + 0.5D) / points;
                    Vec3 point = start.m_165921_(end, progress);
                    point = point.m_82520_(Math.sin(phase) * 0.13D, Math.cos(phase) * 0.13D, 0.0D);
                    star(glow, matrix, point, right, up, 0.04D, 0xfff4d4, alpha * 0.8F);
                }
            } else if (effect.kind == 3) {
                // At least 8 segments, e.g. quality 0.1 gives (int)3.2 = 3, which is raised to 8.
                int segments = Math.max(8, (int) (32.0F * quality()));
                // The arc lies in the horizontal plane, so the vertical part of the direction is
                // dropped before normalizing.
                Vec3 forward = new Vec3(effect.direction.f_82479_, 0.0D, effect.direction.f_82481_).m_82541_();
                // A direction with almost no horizontal part falls back to +Z so the arc still has
                // an axis.
                if (forward.m_82556_() < 0.1D) forward = new Vec3(0.0D, 0.0D, 1.0D);
                // Perpendicular to forward in the horizontal plane: (fx,0,fz)·(fz,0,-fx) = 0.
                Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
                double span = 5.340707511102648D;
                double radius = 2.2D;
                // Three ribbons above quality 0.3, otherwise one.
                for (int ribbon = 0; ribbon < (quality() > 0.3F ? 3 : 1); ribbon++) {
                    // Each ribbon sits 0.12 blocks further out and all widen by up to 0.28 as life
                    // goes from 0 to 1; the height offset spreads three ribbons at -0.035, 0 and
                    // +0.035.
                    double ringRadius = radius + ribbon * 0.12D + life * 0.28D;
                    Vec3 previous = null;
                    for (int i = 0; i <= segments; i++) {
                        double angle = -span * 0.5D + span * i / segments;
                        Vec3 point = effect.origin
                                .m_82549_(forward.m_82490_(Math.cos(angle) * ringRadius))
                                .m_82549_(side.m_82490_(Math.sin(angle) * ringRadius))
                                .m_82520_(0.0D, Math.sin(angle) * 0.13D + (ribbon - 1) * 0.035D, 0.0D);
                        if (previous != null) {
                            line(glow, matrix, previous, point, camera,
                                    ribbon == 0 ? 0.075D : 0.035D, ribbon == 0 ? 0xfff1c1 : 0xdfa84f,
                                    alpha / (ribbon + 1.0F));
                        }
                        // Sparkles mark every fourth point of the innermost ribbon only.
                        if (ribbon == 0 && i % 4 == 0) {
                            star(glow, matrix, point, right, up, 0.042D, 0xffeab2, alpha * 0.65F);
                        }
                        previous = point;
                    }
                }
            }
        }
        // Flush the FX batches in a fixed order.
        buffers.m_109912_(FxRenderTypes.VOID_SOLID);
        buffers.m_109912_(FxRenderTypes.SHADE);
        buffers.m_109912_(FxRenderTypes.GLOW);
        poses.m_85849_();
    }

    private static void line(VertexConsumer consumer, Matrix4f matrix, Vec3 start,
                             Vec3 end, Vec3 camera, double half, int color, float alpha) {
        // Both ends are made camera-relative here; each call adds 4 to renderedVertices whatever
        // FxGeometry emits.
        FxGeometry.line(consumer, matrix, start.m_82546_(camera), end.m_82546_(camera),
                Vec3.f_82478_, half, color, alpha);
        renderedVertices += 4;
    }

    private static void star(VertexConsumer consumer, Matrix4f matrix, Vec3 world,
                             Vec3 right, Vec3 up, double radius, int color, float alpha) {
        // Subtracts the frame's renderCamera rather than taking a camera argument, so it is only
        // correct during render; each call adds 8 vertices.
        FxGeometry.star(consumer, matrix, world.m_82546_(renderCamera),
                right, up, radius, color, alpha);
        renderedVertices += 8;
    }

    /**
     * started and lifetime are in tick-clock units; startedPartial is nonzero only for collapses.
     */
    private record Effect(
            Vec3 origin,
            Vec3 direction,
            int kind,
            long started,
            int lifetime,
            boolean critical,
            int seed,
            HitRiftDebug.Settings debug,
            float startedPartial
    ) {}
}
