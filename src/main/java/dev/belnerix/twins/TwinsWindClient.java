/*
 * Keeps a short-lived, client-side queue of wind arcs from server packets and draws each as a
 * fading open ring. accept validates and enqueues packets, tick prunes stale ones once per client
 * tick, and render turns the survivors into quads after particles. All three first call bind, so
 * arcs never outlive the level they arrived in. The static counters are read from outside and
 * never reset, except vertices, which counts the current frame.
 */
package dev.belnerix.twins;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxRenderTypes;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TwinsWindClient {
    /**
     * Pairs a packet with the clock value at arrival, so render can compute its age.
     */
    private record Arc(TwinsNetwork.Wind packet, double born) {}
    private static final Deque<Arc> ARCS = new ArrayDeque<>();
    private static ClientLevel world;
    /**
     * received counts accepted packets and drawn counts rendered arcs, both cumulative; peak is
     * the largest queue size seen.
     */
    public static long received, drawn;
    public static int peak, vertices;

    private TwinsWindClient() {}
    /**
     * Returns 0 with no level, so ages stay in the same units as the 5-unit lifetime used in tick
     * and render.
     */
    private static double clock() { Minecraft mc = Minecraft.m_91087_(); return mc.f_91073_ == null ? 0 : (double) mc.f_91073_.m_46467_() + mc.m_91296_(); }
    /**
     * Clears the queue whenever the client level object changes, including to null.
     */
    private static void bind() { ClientLevel level = Minecraft.m_91087_().f_91073_; if (world != level) { ARCS.clear(); world = level; } }

    public static int active() { return ARCS.size(); }

    public static void accept(TwinsNetwork.Wind packet) {
        bind();
        // Drops packets for another dimension or with a radius outside (0, 1].
        if (world == null || !world.m_46472_().m_135782_().equals(packet.dimension()) || packet.radius() <= 0 || packet.radius() > 1) return;
        while (ARCS.size() >= 48) ARCS.removeFirst();
        ARCS.addLast(new Arc(packet, clock()));
        received++; peak = Math.max(peak, ARCS.size());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Prunes only in the END phase, so once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        bind();
        if (world == null) return;
        double now = clock();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Removes arcs past the 5-unit lifetime, those whose target is beyond the squared-distance
        // cutoff from the camera, and those whose entity no longer resolves in the level.
        ARCS.removeIf(arc -> now - arc.born() > 5 || arc.packet().to().m_82557_(camera) > 2304 || world.m_6815_(arc.packet().entity()) == null);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 point, int color, float alpha) {
        // Unpacks 0xRRGGBB into channels and clamps negative alpha to 0 before scaling to 0–255.
        out.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_).m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, (int) (Math.max(0, alpha) * 255)).m_5752_();
        vertices++;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Resets the per-frame vertex count even when nothing is drawn.
        bind(); vertices = 0;
        if (world == null || ARCS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(FxRenderTypes.SHADE);
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        Vec3 camera = event.getCamera().m_90583_();
        double now = clock();
        for (Arc arc : ARCS) {
            // Checked only between arcs, so an arc is never half drawn; each arc adds 48 vertices.
            if (vertices >= 4608) break;
            TwinsNetwork.Wind packet = arc.packet();
            float age = (float)(now - arc.born());
            if (age < 0 || age > 5) continue;
            // Basis of the plane perpendicular to the gust direction
            Vec3 motion = packet.to().m_82546_(packet.from());
            // A near-zero gust direction falls back to the z axis.
            Vec3 normal = motion.m_82556_() > 1.0E-4 ? motion.m_82541_() : new Vec3(0, 0, 1);
            Vec3 u = normal.m_82537_(new Vec3(0, 1, 0));
            // When the normal is almost vertical, the cross product with up vanishes, so the x
            // axis is used instead.
            u = u.m_82556_() < 1.0E-3 ? new Vec3(1, 0, 0) : u.m_82541_(); Vec3 v = normal.m_82537_(u).m_82541_();
            // The ring is placed relative to the camera.
            Vec3 center = packet.to().m_82546_(camera); double radius = packet.radius();
            int color = packet.ade() ? 0xD2E5EC : packet.leg() ? 0xE5D8B3 : 0xCCAF77;
            // Fades linearly: at age 2.5, fade is 0.5 and alpha is 0.165.
            float fade = Math.max(0, 1 - age / 5);
            float alpha = .33f * fade;
            // Open ring of 12 quads, bright on the outer edge and fading inwards
            for (int i = 0; i < 12; i++) {
                // The arc spans 1.44π centred on +u, leaving a 0.56π gap opposite it; each segment
                // covers 0.12π.
                double start = -0.72 * Math.PI + Math.PI * 1.44 * i / 12;
                double end = -0.72 * Math.PI + Math.PI * 1.44 * (i + 1) / 12;
                // The inner radius widens from 0.77r to 0.82r over the lifetime, so the band
                // thins.
                double inner = radius * (.77 + .05 * age / 5);
                Vec3 outerStart = center.m_82549_(u.m_82490_(Math.cos(start) * radius)).m_82549_(v.m_82490_(Math.sin(start) * radius));
                Vec3 outerEnd = center.m_82549_(u.m_82490_(Math.cos(end) * radius)).m_82549_(v.m_82490_(Math.sin(end) * radius));
                Vec3 innerEnd = center.m_82549_(u.m_82490_(Math.cos(end) * inner)).m_82549_(v.m_82490_(Math.sin(end) * inner));
                Vec3 innerStart = center.m_82549_(u.m_82490_(Math.cos(start) * inner)).m_82549_(v.m_82490_(Math.sin(start) * inner));
                // Peaks near the middle segments (about 0.99 at i=5 or 6) and drops to about 0.13
                // at the ends.
                float edge = (float) Math.sin(Math.PI * (i + .5) / 12);
                vertex(out, matrix, outerStart, color, alpha * edge); vertex(out, matrix, outerEnd, color, alpha * edge); vertex(out, matrix, innerEnd, color, alpha * edge * .18f); vertex(out, matrix, innerStart, color, alpha * edge * .18f);
            }
            drawn++;
        }
        // Submits all buffered quads once, after every arc.
        buffers.m_109912_(FxRenderTypes.SHADE);
    }
}
