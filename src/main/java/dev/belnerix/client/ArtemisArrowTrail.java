/*
 * Keeps client-only moon trails for Artemis arrows near the local player. tick samples moving
 * arrows into Track records keyed by entity id; each record holds world-space Segments stamped
 * with their birth tick, and style-4 arrows also feed one shared Dust queue. motion and impact
 * apply server messages: motion moves the matching client arrow, while impact trims that arrow's
 * track back to the hit point, detaches the arrow and forwards the message to BowVfx. render reads
 * the same static state every frame and fades segments by age and by distance from the head until
 * the vertex budget runs out. clear resets all of it.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.vfx.artemis.BowVfx;
import dev.belnerix.client.vfx.artemis.MoonGeometry;
import dev.belnerix.effects.ArrowVfxDataAccess;
import dev.belnerix.effects.ArtemisArrowSync;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side Artemis moon trails.
 *
 * <p>Each tracked arrow owns a bounded set of timestamped world-space segments that keep fading after the arrow entity
 * is gone. There are three hard upper bounds: 24 segments per track, 24 tracks, and 72 dust points. A track is removed
 * once it has no arrow and all of its segments have aged out.
 */
public final class ArtemisArrowTrail {
    /**
     * Limits both the tracks kept and the candidate arrows handled per tick; when the map is full,
     * the oldest-inserted track is evicted.
     */
    public static final int MAX_TRACKS = 24;
    public static final int MAX_SEGMENTS = 24;
    /**
     * dust() drops the oldest mote before appending once the queue holds this many.
     */
    public static final int MAX_DUST = 72;
    public static final double SPACING = 0.45;
    public static final double DUST_SPACING = 1.4;
    public static final double MAX_LENGTH = 8.0;
    public static final int TRAIL_TICKS = 4;
    /**
     * Mote lifetime in ticks: tick drops motes at this age, and render fades them linearly over
     * it.
     */
    public static final int DUST_TICKS = 5;
    /**
     * Keyed by entity id, with the arrow's uuid checked separately, so a different uuid under the
     * same id replaces the track; insertion order makes the first key the oldest track.
     */
    private static final Map<Integer, Track> TRACKS = new LinkedHashMap<>();
    private static final Deque<Dust> DUST = new ArrayDeque<>();
    /**
     * Tick of the latest tick() call. render compares birth ticks against it to partially reveal
     * geometry born this tick, and impact uses it to spot duplicate messages.
     */
    private static long ticks;
    private static int motionPackets;
    private static int renderedVertices;

    /**
     * arrow is nulled when the entity is removed, changes level, is in the ground, is hit or was
     * not sampled this tick; from then on head stays frozen as the fade origin and the segments
     * only age out.
     */
    private static final class Track {
        final UUID uuid;
        final Deque<Segment> segments = new ArrayDeque<>();
        AbstractArrow arrow;
        Vec3 head;
        /**
         * Hash seed for unit(); incremented per mote so each mote gets its own drift and size.
         */
        int seed;
        int style;
        double dustDistance;
        long touched;
        /**
         * -1 until an impact arrives; afterwards tick skips re-sampling the arrow on that same
         * tick and impact ignores repeats.
         */
        long impactTick = -1;
        Track(AbstractArrow arrow) {
            this.arrow = arrow;
            this.uuid = arrow.m_20148_();
            this.head = arrow.m_20182_();
            this.seed = arrow.m_19879_() * 31;
            this.style = ((ArrowVfxDataAccess) arrow).belnerix$moonStyle();
        }
    }

    /**
     * start and end are the fractions of the tick's movement this piece covers; impact endpoints
     * use 0 and 0, so render shows them whole at once.
     */
    private record Segment(Vec3 from, Vec3 to, long born, float start, float end) {}
    /**
     * fraction delays the mote within its birth tick and offsets its age; drift is added once per
     * tick of age.
     */
    private record Dust(Vec3 point, Vec3 drift, long born, float fraction, float size) {}

    private ArtemisArrowTrail() {}

    public static void clear() {
        TRACKS.clear();
        DUST.clear();
        ticks = 0;
        motionPackets = 0;
        renderedVertices = 0;
    }

    public static int trackCount() { return TRACKS.size(); }
    /**
     * Walks every track on each call.
     */
    public static int segmentCount() { return TRACKS.values().stream().mapToInt(t -> t.segments.size()).sum(); }
    public static int dustCount() { return DUST.size(); }
    public static int motionPacketCount() { return motionPackets; }
    public static int lastVertices() { return renderedVertices; }

    /** Applies an authoritative entity motion packet to the matching client arrow. */
    public static void motion(ArtemisArrowSync.Motion message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The message is dropped silently unless the level exists, the id resolves to an arrow,
        // that arrow's uuid matches and both vectors are finite.
        if (level == null || !(level.m_6815_(message.id()) instanceof AbstractArrow arrow)
                || !arrow.m_20148_().equals(message.uuid())
                || !finite(message.position()) || !finite(message.velocity())) return;
        arrow.m_146884_(message.position());
        arrow.m_6001_(message.velocity().f_82479_, message.velocity().f_82480_, message.velocity().f_82481_);
        // Counts only messages that were actually applied.
        motionPackets++;
    }

    /** Adds the impact endpoint only to that exact arrow's still-pending world-space trail. */
    public static void impact(ArtemisArrowSync.Impact message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, a non-finite point or a point beyond 48 blocks (compared as 48 * 48 =
        // 2304) from the camera, the method returns before BowVfx is notified.
        if (minecraft.f_91073_ == null || !finite(message.point())
                || minecraft.f_91063_.m_109153_().m_90583_().m_82557_(message.point()) > 48 * 48) return;
        // A missing track or a uuid mismatch skips the trail update, but BowVfx.impact still runs.
        Track track = TRACKS.get(message.id());
        if (track != null && track.uuid.equals(message.uuid())) {
            if (track.impactTick == ticks) return; // Identical duplicates never add a second endpoint.
            track.impactTick = ticks;
            // Drop every segment that runs past the impact point along its own direction.
            track.segments.removeIf(segment -> segment.to.m_82546_(message.point())
                    .m_82526_(segment.to.m_82546_(segment.from)) > 0.0);
            // Example: segments along +x ending at 2, 4 and 6, with an impact at 5. The one ending
            // at 6 gives (6-5)*(6-4) = 2 > 0 and is dropped, so last = 4 and a 1-block bridge from
            // 4 to 5 is added.
            Vec3 last = track.segments.isEmpty() ? message.point() : track.segments.peekLast().to;
            // The bridge is added only if the impact point lies between 1e-4 squared and 8 blocks
            // from last; with no segments left, last is the point itself and nothing is added.
            if (last.m_82557_(message.point()) < 8.0 * 8.0
                    && last.m_82557_(message.point()) > 1.0E-4)
                track.segments.addLast(new Segment(last, message.point(), ticks, 0f, 0f));
            // Detaching makes render fade from the impact point, and tick removes the track once
            // its segments expire.
            track.head = message.point();
            track.arrow = null;
        }
        BowVfx.impact(message);
    }

    /** Samples the local player's nearby authoritative arrows and ages every independent persistent trail. */
    public static void tick(long now, float quality) {
        // All ages are measured as now minus a birth tick, so lifetimes are counted in calls of
        // this method.
        ticks = now;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or player nothing ages or is sampled, though ticks has already been
        // updated.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        DUST.removeIf(d -> now - d.born >= DUST_TICKS);
        for (Iterator<Track> it = TRACKS.values().iterator(); it.hasNext(); ) {
            Track t = it.next();
            // Expiry follows the style lifetime: a segment born at tick 10 on a style-4 track is
            // removed at tick 14.
            t.segments.removeIf(s -> now - s.born >= lifetime(t.style));
            if (t.arrow != null && (t.arrow.m_213877_() || t.arrow.m_9236_() != minecraft.f_91073_
                    || ((ArrowVfxDataAccess) t.arrow).imaginationkiller$isInGround()))
                t.arrow = null;
            // Keep orphaned segments until they fade instead of popping the whole trail.
            if (t.arrow == null && t.segments.isEmpty()) it.remove();
        }
        int sampled = 0;
        // Dust budget shared by all tracks this tick: quality 0.35 gives 3, quality 1 gives 10,
        // and the floor is 2.
        int dustBudget = Math.max(2, (int) (10 * quality));
        // The filter keeps only arrows with a positive moon style that are not removed, not in the
        // ground and have velocity above 1e-4.
        for (AbstractArrow arrow : minecraft.f_91073_.m_6443_(AbstractArrow.class,
                minecraft.f_91074_.m_20191_().m_82400_(40), candidate ->
                        ((ArrowVfxDataAccess) candidate).belnerix$moonStyle() > 0 && !candidate.m_213877_()
                                && !((ArrowVfxDataAccess) candidate).imaginationkiller$isInGround()
                                && candidate.m_20184_().m_82556_() > 1.0E-4)) {
            // Counts candidates before any track work, so at most MAX_TRACKS arrows are processed
            // per tick, however many match.
            if (++sampled > MAX_TRACKS) break;
            Track t = TRACKS.get(arrow.m_19879_());
            if (t == null || !t.uuid.equals(arrow.m_20148_())) {
                // Evicts the first key of the insertion-ordered map even if its segments are still
                // fading.
                if (TRACKS.size() >= MAX_TRACKS) {
                    TRACKS.remove(TRACKS.keySet().iterator().next());
                }
                t = new Track(arrow);
                TRACKS.put(arrow.m_19879_(), t);
            }
            // An arrow whose impact arrived this tick is neither re-attached nor extended, which
            // preserves the trimmed trail.
            if (t.impactTick == now) continue;
            t.arrow = arrow;
            t.touched = now;
            Vec3 last = new Vec3(arrow.f_19790_, arrow.f_19791_, arrow.f_19792_);
            Vec3 current = arrow.m_20182_();
            double distance = last.m_82554_(current);
            // A step under 0.001 or over 16 adds no segments and only moves the head, so a long
            // jump never draws a streak across the gap.
            if (distance < 0.001 || distance > 16) { t.head = current; continue; }
            // Split this tick's movement into at most six pieces so fast arrows stay smooth with bounded geometry.
            int pieces = Math.min(6, Math.max(1, (int) Math.ceil(distance / 1.5)));
            for (int i = 0; i < pieces; i++) {
                float start = i / (float) pieces;
                float end = (i + 1) / (float) pieces;
                while (t.segments.size() >= MAX_SEGMENTS) t.segments.removeFirst();
                t.segments.addLast(new Segment(last.m_165921_(current, start), last.m_165921_(current, end), now, start, end));
            }
            t.dustDistance += distance;
            // Dust is only for style 4 above half quality within 24 blocks: one mote per 3 blocks,
            // at most 2 per tick. Example: 7 blocks emits 2 and carries 1. Outside those conditions
            // the accumulator resets to 0.
            boolean dusty = t.style == 4 && quality > .5 && arrow.m_20280_(minecraft.f_91074_) < 24 * 24;
            int emit = dusty
                    ? Math.min(2, (int) (t.dustDistance / 3.0)) : 0;
            t.dustDistance = dusty ? t.dustDistance - emit * 3 : 0;
            for (int i = 0; i < emit && dustBudget > 0; i++, dustBudget--) {
                // Motes sit at evenly spaced midpoints of the step (with emit 2, at 0.25 and
                // 0.75), and the same value delays their appearance in render.
                double phase = (i + .5) / Math.max(1, emit);
                dust(last.m_165921_(current, phase), ++t.seed, .023f, (float) phase);
            }
            t.head = current;
        }
        // A track whose arrow was not sampled this tick loses its arrow, so render draws from the
        // frozen head instead of a stale entity.
        for (Track t : TRACKS.values())
            if (t.touched < now) t.arrow = null;
    }

    private static void dust(Vec3 point, int seed, float base, float fraction) {
        // The hash picks a horizontal direction, a horizontal speed of 0.008–0.022 per tick and a
        // vertical drift within ±0.0125.
        double theta = unit(seed) * Math.PI * 2;
        double speed = .008 + unit(seed + 11) * .014;
        Vec3 drift = new Vec3(Math.cos(theta) * speed, (unit(seed + 23) - .5) * .025, Math.sin(theta) * speed);
        while (DUST.size() >= MAX_DUST) DUST.removeFirst();
        // Size is base times 0.7–1.4, taken from another hash of the seed.
        DUST.addLast(new Dust(point, drift, ticks, fraction, base * (.7f + (float) unit(seed + 7) * .7f)));
    }

    /**
     * Segment lifetime in ticks: style 1 lasts 2, style 4 lasts 4, and every other style 3. tick
     * uses it for expiry and render for fading.
     */
    private static int lifetime(int style) { return style == 1 ? 2 : style == 4 ? 4 : 3; }
    /**
     * Deterministic hash into [0, 1]: one multiply-add step with int wraparound, then the high 16
     * bits folded into the low ones and masked to 16 bits.
     */
    private static double unit(int seed) {
        int value = seed * 1664525 + 1013904223;
        return ((value ^ value >>> 16) & 65535) / 65535d;
    }
    /**
     * Rejects NaN and infinite components, so malformed messages cannot move an arrow or place an
     * endpoint.
     */
    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_);
    }

    /** Emits only the adapted persistent arc; render-only partial ticks interpolate an unconfirmed current segment. */
    public static int render(VertexConsumer glow, Matrix4f pose, Vec3 camera, Vec3 right, Vec3 up, float partial, int budget) {
        // Starts the count at zero on every call; each line adds 4 vertices and each dust star 8,
        // and the method returns the count as soon as the next item would exceed the budget.
        renderedVertices = 0;
        for (Track t : TRACKS.values()) {
            // Attached arrows are interpolated by partial; detached tracks use the frozen head.
            Vec3 head = t.arrow != null ? t.arrow.m_20318_(partial) : t.head;
            // Tracks whose head is beyond 48 blocks or within 0.75 of the camera are skipped
            // entirely.
            if (head.m_82557_(camera) > 48 * 48 || head.m_82557_(camera) < .75 * .75) continue;
            boolean high = t.style == 4;
            boolean mid = t.style == 3;
            boolean normal = t.style == 2;
            // How far back from the head the trail stays visible, by style 4, 3, 2 and other: 8,
            // 5, 3.5 and 2.2 blocks.
            double maxDistance = high ? 8.0 : mid ? 5.0 : normal ? 3.5 : 2.2;
            boolean wide = head.m_82557_(camera) > 24 * 24;
            // Beyond 24 blocks every style draws a single core layer. Closer in, style 4 adds a
            // faint 0.22-wide layer and a 2.5x-width layer, while styles 2 and 3 add only the 2.5x
            // layer.
            int layerCount = high && !wide ? 3 : (normal || mid) && !wide ? 2 : 1;
            for (Segment s : t.segments) {
                // Checks room for all of this segment's layers first, so a segment is never
                // half-drawn.
                if (renderedVertices + 4 * layerCount > budget) return renderedVertices;
                // Segments born this tick appear only once partial passes their start, and the
                // piece being crossed is cut at partial; for example, the 1/3–2/3 piece at partial
                // 0.5 ends halfway along.
                if (s.born == ticks && partial < s.start) continue;
                Vec3 to = (s.born == ticks && s.end > s.start && partial < s.end)
                        ? s.from.m_165921_(s.to, (partial - s.start) / (s.end - s.start)) : s.to;
                double distance = head.m_82554_(to);
                if (distance > maxDistance) continue;
                // life runs from 0 to 1 over the style lifetime. For style 4, one tick old at
                // partial 0 and 2 blocks from the head: life 0.25, so intensity = 0.75² × (1 −
                // 2/8) ≈ 0.42.
                float life = (ticks - s.born + partial) / lifetime(t.style);
                float intensity = (float) Math.max(0, (1 - life) * (1 - life) * (1 - distance / maxDistance));
                Vec3 from = s.from.m_82546_(camera);
                Vec3 end = to.m_82546_(camera);
                double width = high ? .043 : mid ? .022 : normal ? .018 : .012;
                if (layerCount == 3) {
                    FxGeometry.line(glow, pose, from, end, Vec3.f_82478_, .22, 0xE9BD70, intensity * .19f);
                    renderedVertices += 4;
                }
                if (layerCount >= 2) {
                    FxGeometry.line(glow, pose, from, end, Vec3.f_82478_, width * 2.5, 0xFFE3A0, intensity * (high ? .55f : .30f));
                    renderedVertices += 4;
                }
                FxGeometry.line(glow, pose, from, end, Vec3.f_82478_, width, 0xFFF9E9, intensity * (high ? .94f : mid ? .74f : normal ? .60f : .38f));
                renderedVertices += 4;
            }
            // The head moon is drawn only for attached arrows of styles 2–4, and only if 36 * 4 =
            // 144 more vertices still fit; the spindles then add the vertex counts they return.
            if (t.arrow != null && renderedVertices + 36 * 4 <= budget && (high || normal || mid)) {
                Vec3 axis = t.arrow.m_20184_().m_82541_();
                Vec3 point = head.m_82546_(camera);
                // Both spindles lie along the axis taken from the arrow's velocity and extend
                // further behind the head (1.6 and 1.35 × scale) than ahead (0.48 and 0.44 ×
                // scale); scale is 1, 0.47 or 0.32 for styles 4, 3 and 2.
                double scale = high ? 1 : mid ? .47 : .32;
                renderedVertices += MoonGeometry.spindle(glow, pose, point.m_82546_(axis.m_82490_(1.6 * scale)),
                        point.m_82549_(axis.m_82490_(.48 * scale)), .125 * scale, 0xFFF0CB, high ? .16f : .12f);
                renderedVertices += MoonGeometry.spindle(glow, pose, point.m_82546_(axis.m_82490_(1.35 * scale)),
                        point.m_82549_(axis.m_82490_(.44 * scale)), .042 * scale, 0xFFFCF1, high ? .95f : .52f);
            }
        }
        for (Dust d : DUST) {
            // Dust drawing stops at the first star that would not fit.
            if (renderedVertices + 8 > budget) break;
            // A mote born this tick waits until partial reaches its fraction, and its age counts
            // from that point, so intensity falls linearly from 1 to 0 over DUST_TICKS and alpha
            // uses its square.
            if (ticks == d.born && partial < d.fraction) continue;
            float age = ticks - d.born + partial - d.fraction;
            float intensity = Math.max(0, 1 - age / (float) DUST_TICKS);
            Vec3 point = d.point.m_82549_(d.drift.m_82490_(age)).m_82546_(camera);
            FxGeometry.star(glow, pose, point, right, up, d.size * intensity, 0xFFE9BA, intensity * intensity * .85f);
            renderedVertices += 8;
        }
        return renderedVertices;
    }
}
