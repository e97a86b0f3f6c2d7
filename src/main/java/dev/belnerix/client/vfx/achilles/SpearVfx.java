/*
 * Records where each spear's shaft is during item rendering and draws those recent positions back
 * as fading sweep ribbons, thrust cones and a stance arc, with Photon calls added when that mod is
 * loaded. sample runs per item render: it finds or claims a Track in a sixteen-slot table, appends
 * root/tip points to that track's ring buffer and draws hand tracks at once. render draws the
 * remaining world tracks during a level stage event, while tick ages and evicts tracks and cue
 * reacts to synced visuals. beginFrame must run once per frame first, because it resets the shared
 * vertex budget and advances the frame id that limits sampling. The static scratch matrices,
 * vectors and point arrays are shared by every call, so none of these methods may be re-entered.
 */
package dev.belnerix.client.vfx.achilles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.client.vfx.ExCombatAnimation;
import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.effects.SpearSync;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Spear swing trails and stance rings, drawn directly into buffers, with optional Photon effects. */
public final class SpearVfx {

    /**
     * CAP is the ring size of each track, MAX_TRACKS the table size, and MAX_VERTICES one budget
     * per frame that hand drawing in sample and world drawing in render both spend until
     * beginFrame resets it.
     */
    private static final int CAP = 24;
    private static final int MAX_TRACKS = 16;
    private static final int MAX_VERTICES = 8192;
    /**
     * A null slot is free; when every slot holds a track, new owners get no trail until tick frees
     * one.
     */
    private static final Track[] tracks = new Track[MAX_TRACKS];
    /**
     * Reusable scratch objects; sample overwrites all three on every call.
     */
    private static final Matrix4f transform = new Matrix4f();
    private static final Vector3f root = new Vector3f();
    private static final Vector3f tip = new Vector3f();
    /**
     * Diagnostic counters that are only ever incremented or maxed here; nothing in this class
     * resets them except vertices in beginFrame.
     */
    public static int sampleCalls, validCalls, activeCalls;
    /**
     * Advanced by beginFrame and stamped into Track.frame so a track takes at most one sample per
     * frame.
     */
    private static long frame;
    public static int vertices, peakVertices, impacts, actions, firstPersonSamples, worldSamples;
    /**
     * Queried on each call instead of cached, so every Photon call is skipped when that mod is
     * absent.
     */
    private static boolean sdk() {
        return ModList.get().isLoaded("photon");
    }
    /**
     * Adds Minecraft.m_91087_().m_91296_() to WeaponVfxManager.tickClock(); every age, window and
     * spacing below (7.0, 0.25, 4.0, ...) is measured on this clock.
     */
    private static double now() {
        return WeaponVfxManager.tickClock() + Minecraft.m_91087_().m_91296_();
    }
    /**
     * Insertion order lets cue evict the oldest key by removing the first one its iterator
     * returns.
     */
    private static final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();

    /**
     * Per owner and hand state; samples live in roots/tips/time at indices first, first+1, ...
     * modulo CAP, count of them, appended in time order.
     */
    static final class Track {
        LivingEntity owner;
        UUID weapon;
        boolean hand, sweep, swinging;
        int tier, count, first;
        Object token;

        float progress;
        /**
         * emit starts at -100 so the first Photon emission gap check passes straight away.
         */
        double last, emit = -100.0, stanceUntil, absoluteUntil;
        Vec3 stanceRoot;
        Vec3 stanceTip;
        /**
         * Starts at -1, a value beginFrame never produces, so the first sample check always
         * passes.
         */
        long frame = -1L;
        final double[] time = new double[CAP];

        final Vec3[] roots = new Vec3[CAP];
        final Vec3[] tips = new Vec3[CAP];

        Track(LivingEntity owner, ItemStack s, boolean hand) {
            this.owner = owner;
            this.weapon = SpearSync.identity(s);
            this.hand = hand;
            this.sweep = AchillesSpearItem.isSweep(s);
            this.tier = SpearSync.tier(s);
        }
        /**
         * Samples are appended in time order, so the loop can stop at the first one that is young
         * enough; with times 10, 15, 20 and now 19, only 10 is dropped.
         */
        void trim(double now) {
            while (count > 0 && now - time[first] > 7.0) {
                first = (first + 1) % CAP;
                count--;
            }
        }
    }

    /**
     * Frees every slot and forgets all deduplicated cue keys.
     */
    public static void clear() {
        Arrays.fill(tracks, null);
        seen.clear();
        if (sdk()) SpearPhoton.clear();
    }

    /**
     * Clears local state before asking Photon to reload.
     */
    public static void reload() {
        clear();
        if (sdk()) SpearPhoton.reload();
    }

    /**
     * Ages trails every tick, then drops a track whose owner fails any of four checks: m_6084_(),
     * same level as the client, still holding a spear, and a distance value to the camera of at
     * most 2500.
     */
    public static void tick() {
        double now = now();
        for (int i = 0; i < tracks.length; i++) {
            var t = tracks[i];
            if (t != null) {
                t.trim(now);
                if (!t.owner.m_6084_() || t.owner.m_9236_() != Minecraft.m_91087_().f_91073_
                        || !AchillesSpearItem.isSpear(t.owner.m_21205_())
                        || t.owner.m_20238_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) > 2500) {
                    tracks[i] = null;
                }
            }
        }
        if (sdk()) SpearPhoton.tick();
    }

    /**
     * Resetting vertices here is what lets sample and render share MAX_VERTICES across one frame.
     */
    public static void beginFrame() {
        frame++;
        vertices = 0;
    }

    /**
     * Counts only tracks that currently hold samples; tracks showing only a stance arc are not
     * counted.
     */
    public static int active() {
        int c = 0;
        for (var t : tracks) if (t != null && t.count > 0) c++;
        return c;
    }

    /**
     * Reacts to a synced visual; non-finite points and points past the 1600 threshold from the
     * camera are ignored.
     */
    public static void cue(SpearSync.Visual v) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !Double.isFinite(v.point().m_82556_())
                || v.point().m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 1600) {
            return;
        }
        // Stance cues wipe the owner's trail and open a 4.0-long stance window; they return before
        // deduplication, so repeats always re-arm it.
        if (v.stance()) {
            for (var t : tracks) if (t != null && t.owner.m_19879_() == v.owner()) {
                t.count = 0;
                t.stanceUntil = now() + 4.0;
            }
            return;
        }
        // The key combines owner, target and tick, and put returns the earlier value for a
        // repeated key, so one hit reaches Photon only once.
        String cueKey = v.owner() + ":" + v.target() + ":" + v.tick();
        if (seen.put(cueKey, WeaponVfxManager.tickClock()) != null) return;
        while (seen.size() > 128) seen.remove(seen.keySet().iterator().next());
        // Absolute hits stretch the owner's trail lifetime by 1.18 in draw for the next 3.0.
        if (v.absolute()) {
            for (var t : tracks) if (t != null && t.owner.m_19879_() == v.owner())
                t.absoluteUntil = now() + 3.0;
        }
        impacts++;
        if (sdk()) SpearPhoton.impact(v);
    }

    /**
     * Fed from item rendering; hand renders sample in hand space and draw immediately, other
     * renders need authority and feed world tracks.
     */
    public static void sample(LivingEntity owner, ItemStack stack, ItemDisplayContext display,
                              PoseStack pose, MultiBufferSource buffer, boolean hand, boolean authority,
                              Matrix4f inverse, Matrix4f handProjection, Vec3 camera) {
        sampleCalls++;
        // Non-hand renders are ignored without authority, and the stack's item must match the
        // owner's m_21205_() item.
        if (owner == null || !AchillesSpearItem.isSpear(stack) || (!hand && !authority)
                || owner.m_21205_().m_41720_() != stack.m_41720_()) {
            return;
        }
        // A left-hand context is used only when owner.m_5737_() is HumanoidArm.LEFT, and any other
        // context only when it is not, so a single arm feeds the track.
        boolean left = display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || display == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        if (left != (owner.m_5737_() == HumanoidArm.LEFT)) return;

        var mc = Minecraft.m_91087_();
        if (owner.m_9236_() != mc.f_91073_ || (authority && owner.m_20238_(camera) > 1600)) return;
        validCalls++;

        // Owners that are not AbstractClientPlayer get an uncontrolled State, so their activity
        // falls back to vl from m_21324_.
        ExCombatAnimation.State state = owner instanceof AbstractClientPlayer player
                ? ExCombatAnimation.state(player, stack, mc.m_91296_())
                : new ExCombatAnimation.State(false, null, false, false, 0.0F);
        float vl = owner.m_21324_(mc.m_91296_());
        boolean active = !owner.m_6117_()
                && (state.controlled() ? state.active() : vl > 0.001F);
        if (active) activeCalls++;

        // Finds the track for this owner and hand while remembering the first free slot; with a
        // full table the sample is dropped.
        Track t = null;
        int slot = -1;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] != null && tracks[i].owner == owner && tracks[i].hand == hand) {
                t = tracks[i];
                break;
            }
            if (tracks[i] == null && slot < 0) slot = i;
        }
        if (t == null) {
            if (slot < 0) return;
            t = tracks[slot] = new Track(owner, stack, hand);
        }
        double now = now();

        // A changed hand, sweep mode or weapon identity restarts the trail so old points never mix
        // with a different spear shape.
        boolean sweep = AchillesSpearItem.isSweep(stack);
        t.tier = SpearSync.tier(stack);
        if (t.hand != hand || t.sweep != sweep || !t.weapon.equals(SpearSync.identity(stack))) {
            t.first = 0;
            t.count = 0;
            t.swinging = false;
            t.hand = hand;
            t.sweep = sweep;
            t.weapon = SpearSync.identity(stack);
            t.tier = SpearSync.tier(stack);
        }
        // A new action begins when activity starts, the animation token changes, or without a
        // token when progress falls by more than 0.01, e.g. 0.8 to 0.2.
        if (state.controlled() && state.cancelled()) active = false;
        if (active && (!t.swinging
                || (state.token() != null && state.token() != t.token)
                || (state.token() == null && vl + 0.01F < t.progress))) {
            t.count = 0;
            t.first = 0;
            actions++;
        }
        t.swinging = active;
        t.token = state.token();
        t.progress = state.controlled() ? state.progress() : vl;
        t.trim(now);

        // Composes inverse with the current pose matrix; the two fixed points sit on the spear
        // model at heights 0.90 and 2.305 and become root and tip.
        transform.set(inverse).mul(pose.m_85850_().m_252922_());
        root.set(0.5f, 0.90f, 0.5f);
        tip.set(0.5f, 2.305f, 0.5f);
        transform.transformPosition(root);
        transform.transformPosition(tip);
        // Returns before storing so a bad matrix cannot poison the ring buffer.
        if (!root.isFinite() || !tip.isFinite()) return;

        // Hand tracks are offset by Vec3.f_82478_ and stay in hand space; world tracks are offset
        // by the camera.
        Vec3 rr = new Vec3(root.x, root.y, root.z).m_82549_(hand ? Vec3.f_82478_ : camera);
        Vec3 rt = new Vec3(tip.x, tip.y, tip.z).m_82549_(hand ? Vec3.f_82478_ : camera);
        t.stanceRoot = rr;
        t.stanceTip = rt;
        // Appends at most once per frame and at least 0.25 after the previous sample, unless the
        // trail is empty.
        if (active && t.frame != frame && (t.count == 0 || now - t.last >= 0.25)) {
            // Adding CAP keeps the index non-negative when count is 0.
            int last = (t.first + t.count - 1 + CAP) % CAP;
            Vec3 motion = t.count == 0 ? Vec3.f_82478_ : rt.m_82546_(t.tips[last]);
            // A tip jump whose m_82556_() exceeds 16 restarts the trail rather than drawing a
            // ribbon across the gap.
            if (motion.m_82556_() > 16) {
                t.count = 0;
                t.first = 0;
            }
            // A full ring drops its oldest sample to make room.
            if (t.count == CAP) {
                t.first = (t.first + 1) % CAP;
                t.count--;
            }
            // Example: first 20 and count 5 give slot (20 + 5) % 24 = 1, and count becomes 6.
            int slotIndex = (t.first + t.count++) % CAP;
            t.roots[slotIndex] = rr;
            t.tips[slotIndex] = rt;
            t.time[slotIndex] = t.last = now;
            t.frame = frame;
            if (hand) firstPersonSamples++; else worldSamples++;

            // Photon gets one motion burst when a trail reaches its second sample, at most once
            // per 2.0, and only for non-negligible motion.
            if (t.count == 2 && now - t.emit >= 2.0 && motion.m_82556_() > 0.0005 && sdk()) {
                Vec3 emitRoot = rr;
                Vec3 emitTip = rt;
                Vec3 emitMotion = motion;
                // Hand-space points are rotated by the camera rotation and offset by the camera
                // position before they go to Photon.
                if (hand) {
                    Quaternionf rotation = mc.f_91063_.m_109153_().m_253121_();
                    emitRoot = rot(rotation, rr).m_82549_(mc.f_91063_.m_109153_().m_90583_());
                    emitTip = rot(rotation, rt).m_82549_(mc.f_91063_.m_109153_().m_90583_());
                    emitMotion = rot(rotation, motion);
                }
                SpearPhoton.motion(emitRoot, emitTip, emitMotion, t.tier, t.sweep);
                t.emit = now;
            }
        }
        // During a stance window a gentle burst along the shaft, motion scaled 0.1, is sent more
        // than 1.0 apart.
        if (t.stanceUntil > now && sdk() && now - t.emit > 1.0) {
            Vec3 emitRoot = rr;
            Vec3 emitTip = rt;
            if (hand) {
                Quaternionf rotation = mc.f_91063_.m_109153_().m_253121_();
                emitRoot = rot(rotation, rr).m_82549_(mc.f_91063_.m_109153_().m_90583_());
                emitTip = rot(rotation, rt).m_82549_(mc.f_91063_.m_109153_().m_90583_());
            }
            SpearPhoton.motion(emitRoot, emitTip, emitTip.m_82546_(emitRoot).m_82490_(0.1),
                    t.tier, t.sweep);
            t.emit = now;
        }
        // Hand tracks are drawn here, not in render, and flushed at once when the buffer is a
        // BufferSource.
        if (hand && (t.count > 0 || t.stanceUntil > now)) {
            vertices += draw(t, buffer.m_6299_(SpearRenderTypes.HAND), handProjection,
                    Vec3.f_82478_, now, MAX_VERTICES - vertices);
            if (buffer instanceof MultiBufferSource.BufferSource source) {
                source.m_109912_(SpearRenderTypes.HAND);
            }
        }
        peakVertices = Math.max(peakVertices, vertices);
    }

    private static Vec3 rot(Quaternionf q, Vec3 v) {
        Vector3f r = q.transform(v.m_252839_());
        return new Vec3(r.x, r.y, r.z);
    }

    /**
     * Draws world tracks only, skipping hand, empty, far or off-frustum ones (owner box inflated
     * by 4.0), and stops spending once the shared budget is used.
     */
    public static void render(RenderLevelStageEvent event) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        var source = mc.m_91269_().m_110104_();
        VertexConsumer c = source.m_6299_(SpearRenderTypes.WORLD);
        Vec3 camera = event.getCamera().m_90583_();
        double now = now();
        for (var t : tracks) {
            if (t == null || t.hand || (t.count == 0 && t.stanceUntil <= now)
                    || vertices >= MAX_VERTICES
                    || t.owner.m_20238_(camera) > 1600
                    || !event.getFrustum().m_113029_(t.owner.m_20191_().m_82400_(4.0))) continue;
            vertices += draw(t, c, event.getPoseStack().m_85850_().m_252922_(), camera, now,
                    MAX_VERTICES - vertices);
        }
        // Flushes once after all tracks so the world batch is submitted this stage.
        source.m_109912_(SpearRenderTypes.WORLD);
        peakVertices = Math.max(peakVertices, vertices);
    }

    /**
     * Returns the vertex count emitted and never starts a piece whose worst case would exceed
     * budget.
     */
    private static int draw(Track t, VertexConsumer c, Matrix4f m, Vec3 camera,
                            double now, int budget) {
        int emitted = 0;
        float detail = WeaponVfxManager.quality();
        // Base alpha by tier is 1.0, 0.8 or 0.6, scaled by 0.67 for hand tracks, so a tier-2 hand
        // trail peaks at 0.67.
        float lifetime = t.tier == 2 ? 1.0F : t.tier == 1 ? 0.8F : 0.6F;
        lifetime *= t.hand ? 0.67F : 1.0F;
        // The stance arc is eight segments from -1.2 to 1.2 radians, a band between radius 0.12
        // and 0.14 around stanceTip in the plane across the shaft.
        if (t.stanceUntil > now && t.stanceTip != null && t.sweep) {
            Vec3 d = t.stanceTip.m_82546_(t.stanceRoot).m_82541_();
            Vec3 u = d.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            // When the shaft is near vertical the cross product degenerates, so a fixed axis
            // stands in.
            if (u.m_82556_() < 0.1) u = new Vec3(1, 0, 0);
            Vec3 v = d.m_82537_(u);
            // Fades over the last 3.0 of the window: 1.5 remaining gives 0.5.
            float tf = (float) Math.min(1.0, (t.stanceUntil - now) / 3.0);
            for (int i = 0; i < 8; i++) {
                // 12 is the most vertices one clipped quad can produce.
                if (emitted + 12 > budget) break;
                double a = -1.2 + i * 0.3;
                double b = a + 0.3;
                Vec3 pu = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
                Vec3 pv = u.m_82490_(Math.cos(b)).m_82549_(v.m_82490_(Math.sin(b)));
                emitted += quad(c, m, camera, t.hand,
                        t.stanceTip.m_82549_(pu.m_82490_(0.12)), t.stanceTip.m_82549_(pu.m_82490_(0.14)),
                        t.stanceTip.m_82549_(pv.m_82490_(0.14)), t.stanceTip.m_82549_(pv.m_82490_(0.12)),
                        0, 0.76F, 1, 0.84F, tf * 0.6F);
            }
        }
        if (t.count == 0) return emitted;
        // Applied after the stance arc, so only trail pieces get the longer absolute glow.
        if (t.absoluteUntil > now) lifetime *= 1.18F;
        if (t.sweep) {
            // Each ring segment is split across the shaft into 2 or 4 ribbons, and the budget
            // check reserves them plus one edge quad.
            int ribbons = detail < 0.5 ? 2 : 4;
            for (int i = 1; i < t.count; i++) {
                if (emitted + ribbons * 12 + 12 > budget) break;
                int prev = (t.first + i - 1) % CAP, cur = (t.first + i) % CAP;
                // Age falls from 1 to 0 over 7.0 with exponent 0.75; a sample 3.5 old gives
                // 0.5^0.75, about 0.59.
                float age = (float) Math.pow(Math.max(0.0, 1.0 - (now - t.time[prev]) / 7.0), 0.75);
                if (age <= 0) continue;
                // u comes from sample times, so the texture keeps its place along the trail.
                float u0 = (float) (t.time[prev] * 0.1), u1 = (float) (t.time[cur] * 0.1);
                for (int s = 0; s < ribbons; s++) {
                    // Ribbons span 0.35 to 1.0 of the shaft; with four ribbons they start at 0.35,
                    // 0.5125, 0.675 and 0.8375.
                    double s0 = 0.35 + 0.65 * s / ribbons;
                    double s1 = 0.35 + 0.65 * (s + 1) / ribbons;
                    // side is perpendicular to both the shaft and the tip's travel; the sine
                    // offset bows middle ribbons out by up to 0.16 and leaves both ends flat.
                    Vec3 side = t.tips[prev].m_82546_(t.roots[prev])
                            .m_82537_(t.tips[cur].m_82546_(t.tips[prev])).m_82541_();
                    Vec3 offA = side.m_82490_(Math.sin(Math.PI * s / ribbons) * 0.16);
                    Vec3 offB = side.m_82490_(Math.sin(Math.PI * (s + 1) / ribbons) * 0.16);
                    Vec3 a0 = t.roots[prev].m_165921_(t.tips[prev], s0).m_82549_(offA);
                    Vec3 a1 = t.roots[prev].m_165921_(t.tips[prev], s1).m_82549_(offB);
                    Vec3 b0 = t.roots[cur].m_165921_(t.tips[cur], s0).m_82549_(offA);
                    Vec3 b1 = t.roots[cur].m_165921_(t.tips[cur], s1).m_82549_(offB);
                    emitted += quad(c, m, camera, t.hand, a0, a1, b1, b0,
                            u0, s / (float) ribbons, u1, (s + 1) / (float) ribbons,
                            lifetime * age);
                }
                // A thin edge beyond the tip, at 1.07 to 1.095 of the shaft, for tiers above 0 at
                // high detail and samples younger than 4.0.
                if (detail > 0.5 && t.tier > 0 && now - t.time[prev] < 4.0
                        && emitted + 12 <= budget) {
                    emitted += quad(c, m, camera, t.hand,
                            t.roots[prev].m_165921_(t.tips[prev], 1.07),
                            t.roots[prev].m_165921_(t.tips[prev], 1.095),
                            t.roots[cur].m_165921_(t.tips[cur], 1.095),
                            t.roots[cur].m_165921_(t.tips[cur], 1.07),
                            u0, 0.76F, u1, 0.84F, lifetime * age * 0.5F);
                }
            }
        } else {
            // Thrust mode draws only from the newest sample, fading over 5.0 with exponent 1.15.
            int c0 = (t.first + t.count - 1) % CAP;
            float age = (float) Math.pow(Math.max(0.0, 1.0 - (now - t.time[c0]) / 5.0), 1.15);
            Vec3 d = t.tips[c0].m_82546_(t.roots[c0]).m_82541_();
            // Swaps the reference axis when the shaft is near vertical so the cross product stays
            // usable.
            Vec3 u = d.m_82537_(Math.abs(d.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
            Vec3 v = d.m_82537_(u).m_82541_();
            Vec3 point = t.roots[c0].m_165921_(t.tips[c0], 0.24);
            Vec3 tapStart = t.roots[c0].m_165921_(t.tips[c0], 0.90);
            Vec3 tapTip = t.tips[c0].m_82549_(d.m_82490_(0.6));
            // Three layers drawn outer to inner; each has 4 sides of 2 quads, so 96 vertices are
            // reserved.
            for (int layer = 2; layer >= 0; layer--) {
                if (emitted + 96 > budget) break;
                double radius = layer == 0 ? 0.032 : layer == 1 ? 0.088 : 0.17;
                float layerAlpha = lifetime * age * (layer == 0 ? 1.0F : layer == 1 ? 0.85F : 0.32F);
                float gtop = layer == 0 ? 0.775F : layer == 1 ? 0.52F : 0.24F;
                float gbot = layer == 0 ? 0.825F : layer == 1 ? 0.73F : 0.48F;
                for (int i = 0; i < 4; i++) {
                    // g0 and g1 are adjacent corners of a square section; scaling by 0.16 near
                    // point tapers the cone toward the grip.
                    Vec3 g0 = u.m_82490_(Math.cos(i * Math.PI / 2) * radius)
                            .m_82549_(v.m_82490_(Math.sin(i * Math.PI / 2) * radius));
                    Vec3 g1 = u.m_82490_(Math.cos((i + 1) * Math.PI / 2) * radius)
                            .m_82549_(v.m_82490_(Math.sin((i + 1) * Math.PI / 2) * radius));
                    emitted += quad(c, m, camera, t.hand,
                            point.m_82549_(g0.m_82490_(0.16)), point.m_82549_(g1.m_82490_(0.16)),
                            tapStart.m_82549_(g1), tapStart.m_82549_(g0),
                            0, gtop, 0.65F, gbot, layerAlpha * 0.75F);
                    emitted += quad(c, m, camera, t.hand,
                            tapStart.m_82549_(g0), tapStart.m_82549_(g1), tapTip, tapTip,
                            0.65F, gtop, 1, gbot, layerAlpha);
                }
            }
            if (detail > 0.5) {
                // Draws tier + 1 spirals spaced 2.094 apart in phase and turning with now, each
                // reserving 3 quads (36 vertices).
                for (int spiral = 0; spiral <= t.tier && emitted + 36 <= budget; spiral++) {
                    for (int i = 0; i < 3; i++) {
                        double a = i / 3.0, b = (i + 1) / 3.0;
                        double turn = spiral * 2.094 + now * 0.35;
                        Vec3 oa = u.m_82490_(Math.cos(turn + a * 0.8))
                                .m_82549_(v.m_82490_(Math.sin(turn + a * 0.8))).m_82490_(0.15 * (1 - a));
                        Vec3 ob = u.m_82490_(Math.cos(turn + b * 0.8))
                                .m_82549_(v.m_82490_(Math.sin(turn + b * 0.8))).m_82490_(0.15 * (1 - b));
                        Vec3 pa = point.m_165921_(tapTip, a).m_82549_(oa), pb = point.m_165921_(tapTip, b).m_82549_(ob);
                        emitted += quad(c, m, camera, t.hand,
                                pa, pa.m_82549_(u.m_82490_(0.012)), pb.m_82549_(u.m_82490_(0.006)), pb,
                                0, 0.76F, 1, 0.84F, lifetime * age * 0.8F);
                    }
                }
            }
            // A small cross flares at the tip for 2.5 after the newest sample.
            if (now - t.time[c0] < 2.5 && emitted + 24 <= budget) {
                Vec3 p = t.tips[c0];
                float charge = lifetime * age * 0.65F;
                emitted += quad(c, m, camera, t.hand, p.m_82546_(u.m_82490_(0.12)),
                        p.m_82549_(v.m_82490_(0.018)), p.m_82549_(u.m_82490_(0.12)), p.m_82546_(v.m_82490_(0.018)),
                        0, 0.76F, 1, 0.84F, charge);
                emitted += quad(c, m, camera, t.hand, p.m_82546_(v.m_82490_(0.12)),
                        p.m_82549_(u.m_82490_(0.018)), p.m_82549_(v.m_82490_(0.12)), p.m_82546_(u.m_82490_(0.018)),
                        0, 0.76F, 1, 0.84F, charge);
            }
        }
        return emitted;
    }

    /**
     * Scratch arrays reused by every quad; rows hold x, y, z, u, v.
     */
    private static final float[][] quadPoints = new float[4][5];
    private static final float[][] clipPoints = new float[6][5];
    private static final Vector3f pointScratch = new Vector3f();

    /**
     * Subtracts camera before transforming, which keeps float precision for world coordinates.
     */
    private static void point(float[] o, Matrix4f m, Vec3 p, Vec3 camera, float u, float v) {
        pointScratch.set((float) (p.f_82479_ - camera.f_82479_), (float) (p.f_82480_ - camera.f_82480_),
                (float) (p.f_82481_ - camera.f_82481_));
        m.transformPosition(pointScratch);
        o[0] = pointScratch.x;
        o[1] = pointScratch.y;
        o[2] = pointScratch.z;
        o[3] = u;
        o[4] = v;
    }

    /**
     * Points with z below -0.2 count as inside; a quad fully inside emits 4 vertices, one fully
     * outside emits nothing, and a straddling one is clipped against that plane.
     */
    private static int quad(VertexConsumer c, Matrix4f m, Vec3 camera, boolean hand,
                            Vec3 a, Vec3 b, Vec3 d, Vec3 e, float u0, float v0,
                            float u1, float v1, float alpha) {
        point(quadPoints[0], m, a, camera, u0, v0);
        point(quadPoints[1], m, b, camera, u0, v1);
        point(quadPoints[2], m, d, camera, u1, v1);
        point(quadPoints[3], m, e, camera, u1, v0);
        int inside = 0;
        for (float[] p : quadPoints) if (p[2] < -0.2F) inside++;
        if (inside == 0) return 0;
        if (inside == 4) {
            for (float[] p : quadPoints) vertex(c, hand, p, alpha);
            return 4;
        }
        // Walks each edge, keeping inside points and adding the crossing point; one corner outside
        // yields 5 points, fanned into 3 quads, 12 vertices.
        int out = 0;
        for (int i = 0; i < 4; i++) {
            float[] p = quadPoints[i], q = quadPoints[(i + 1) % 4];
            boolean pi = p[2] < -0.2F, qi = q[2] < -0.2F;
            if (pi) System.arraycopy(p, 0, clipPoints[out++], 0, 5);
            if (pi != qi) {
                // Fraction of the edge where z reaches -0.2; u and v are interpolated with
                // position.
                float t = (-0.2F - p[2]) / (q[2] - p[2]);
                float[] r = clipPoints[out++];
                for (int j = 0; j < 5; j++) r[j] = p[j] + (q[j] - p[j]) * t;
            }
        }
        if (out < 3) return 0;
        for (int i = 1; i < out - 1; i++) {
            vertex(c, hand, clipPoints[0], alpha);
            vertex(c, hand, clipPoints[i], alpha);
            vertex(c, hand, clipPoints[i + 1], alpha);
            // Repeating the third vertex fills four slots per triangle, keeping output in the
            // four-vertex groups used elsewhere.
            vertex(c, hand, clipPoints[i + 1], alpha);
        }
        return (out - 2) * 4;
    }

    private static void vertex(VertexConsumer c, boolean hand, float[] p, float alpha) {
        // Fades alpha near the clip plane: z of -0.2 gives 0, -0.3 gives 0.5, -0.4 or beyond gives
        // 1.
        alpha *= Math.min(1.0F, Math.max(0.0F, (-p[2] - 0.2F) / 0.2F));
        // Hand vertices carry extra attributes (OverlayTexture.f_118083_, packed 0x00F000F0 and a
        // fixed 0, 0, 1 vector) and a different attribute order from the world path.
        if (hand) {
            c.m_5483_(p[0], p[1], p[2]).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7421_(p[3], p[4])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(0x00F000F0)
                    .m_5601_(0.0F, 0.0F, 1.0F).m_5752_();
        } else {
            c.m_5483_(p[0], p[1], p[2]).m_7421_(p[3], p[4]).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_5752_();
        }
    }

    private SpearVfx() {}
}
