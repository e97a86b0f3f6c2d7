/*
 * Runs the client-side visuals and sounds for the Ares gauntlet: fist trails, idle heat glints,
 * swing flashes, hit bursts and the wrath shockwave. Renderer code pushes fist positions into
 * sample each frame, which keeps one Arm per player and view, while accept turns network cues into
 * timed Effect entries. clientTick advances the shared tick clock, ages and prunes every map, and
 * recomputes arm heat. render draws world effects and third-person arms after particles,
 * renderFirst draws the first-person arm in hand space, and both spend from a per-frame vertex
 * budget that is reset at the AFTER_SKY stage. Whenever the client level changes, bind clears all
 * state so nothing leaks between worlds.
 */
package dev.belnerix.client;

import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.ares.AresNetwork;
import dev.belnerix.ares.AresVisualConfig;
import dev.belnerix.client.ares.WarfistGeometry;
import dev.belnerix.client.ares.WarfistRenderTypes;
import dev.belnerix.vfx.VfxBudget;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class AresVfx {
    /**
     * Map key for one arm: a player's UUID plus whether the points are first-person hand space
     * (true) or world space (false), so one player can own two arms at once.
     */
    private record Key(UUID player, boolean first) {}
    /**
     * One trail sample: a position and the fractional tick, including partial tick, when it was
     * recorded.
     */
    private record Point(Vec3 position, double born) {}

    /**
     * Per-arm state that sample writes and clientTick and renderArm read. The four points are
     * fist, wrist, and two more anchors at indices 2 and 3 that the idle glow uses.
     */
    private static final class Arm {
        final Player owner;
        final boolean first;
        final ArrayDeque<Point> trail = new ArrayDeque<>();
        Vec3[] points;
        long sampled;
        /**
         * Starts at -1 so the first animated sample in sample registers as a new swing whenever
         * its token differs from -1.
         */
        double token = -1;
        /**
         * Starts at -1 so the non-animated drop test at the start of a swing only fires if
         * progress is below -1.2.
         */
        double lastProgress = -1;
        /**
         * Smoothed toward heatTarget each tick; it is 0 for non-divine arms.
         */
        double heat;
        int combo;
        boolean striking;
        boolean divine;
        Arm(Player p, boolean f) { owner = p; first = f; }
    }

    /**
     * A cue captured with the tick it arrived, the target's position at that moment (for following
     * a moving target) and the owner's heat target at that time.
     */
    private record Effect(AresNetwork.Cue cue, long began, Vec3 targetBase, float heat) {}

    /**
     * Insertion-ordered. Capped at 32 entries by sample.
     */
    private static final LinkedHashMap<Key, Arm> ARMS = new LinkedHashMap<>();
    private static final ArrayDeque<Effect> EFFECTS = new ArrayDeque<>();
    /**
     * Cue sequence numbers mapped to the tick each was seen, used to drop repeats. Insertion order
     * lets accept evict the oldest entry once it holds more than 256.
     */
    private static final LinkedHashMap<Long, Long> SEEN = new LinkedHashMap<>();
    /**
     * Player UUID to the tick of their last wrath cue; deathGlow fades from that tick.
     */
    private static final Map<UUID, Long> DEATH_GLOW = new HashMap<>();
    /**
     * Player UUID to the tick their last cue sound played, used to rate-limit sounds per player.
     */
    private static final Map<UUID, Long> LAST_SOUND = new HashMap<>();
    private static ClientLevel world;
    private static long tick;
    /**
     * Vertices spent in the current frame. render resets it at AFTER_SKY, and reserve checks it
     * against the budget.
     */
    private static int vertices;
    private static int trailVertices;
    private static int decorations;
    private static int acceptedCues;
    private static int hitCues;
    private static int failures;
    /**
     * Largest per-frame vertex total seen; clear never resets it.
     */
    private static int highWater;
    private static int suppressionCues;
    private static int shatterCues;
    private static int duplicates;
    private static int firstVertices;
    private static int thirdVertices;
    /**
     * Per-kind cue counts indexed by kind 1..5; index 0 stays unused.
     */
    private static final long[] KINDS = new long[6];

    private AresVfx() {}

    public static long ticks() { return tick; }
    /**
     * Uses the same 0.01 heat threshold as the idle glow branch in renderArm.
     */
    public static int activeIdleCount() { return (int) ARMS.values().stream().filter(a -> a.divine && a.heat > 0.01).count(); }
    public static int particleCount() { return decorations; }
    public static int cueCount() { return acceptedCues; }
    public static int failures() { return failures; }
    public static boolean photonAvailable() { return false; }
    public static int activeCues() { return EFFECTS.size(); }
    public static int renderedVertices() { return vertices; }
    public static int trailVertices() { return trailVertices; }
    public static int hitCues() { return hitCues; }
    public static int suppressionCues() { return suppressionCues; }
    public static int shatterCues() { return shatterCues; }
    public static int duplicateCues() { return duplicates; }
    public static int highWaterVertices() { return highWater; }
    public static int firstVertices() { return firstVertices; }
    public static int thirdVertices() { return thirdVertices; }
    public static int anchorCount() { return ARMS.size(); }
    /**
     * Returns 0 for kind 0 or any index outside the array instead of throwing.
     */
    public static long kindCount(int kind) { return kind > 0 && kind < KINDS.length ? KINDS[kind] : 0; }
    public static int trailPoints() { return ARMS.values().stream().mapToInt(a -> a.trail.size()).sum(); }

    public static double visualHeat(Player player) {
        // Takes the hotter of the player's first-person and world arms, or 0 when neither exists.
        return ARMS.values().stream().filter(a -> a.owner == player).mapToDouble(a -> a.heat).max().orElse(0);
    }

    /**
     * Returns null when no arm exists for that player and view. Once an arm is stored it always
     * has points, because sample sets them in the same call that stores it.
     */
    public static Vec3 sampledFist(Player player, boolean first) {
        Arm a = ARMS.get(new Key(player.m_20148_(), first));
        return a == null ? null : a.points[0];
    }

    /**
     * Claims count vertices from this frame's budget, all or nothing. On LOW quality the cap is
     * fixed at 10000; otherwise VfxBudget supplies it. For example, with 9990 used on LOW,
     * reserve(20) fails and leaves the total unchanged.
     */
    public static boolean reserve(int count) {
        int max = AresVisualConfig.QUALITY.get() == AresVisualConfig.Quality.LOW ? 10000 : VfxBudget.ARES.vertices();
        if (vertices + count > max) return false;
        vertices += count;
        highWater = Math.max(highWater, vertices);
        return true;
    }

    public static void decorative() { decorations++; }
    /**
     * True only for a non-null player that passes four state checks and whose item from m_21205_
     * is an AresGauntletItem. Every sample, prune and render path relies on this gate.
     */
    private static boolean held(Player p) { return p != null && p.m_6084_() && !p.m_213877_() && !p.m_5833_() && !p.m_20145_() && p.m_21205_().m_41720_() instanceof AresGauntletItem; }
    private static boolean divine(Player p) { return held(p) && ((AresGauntletItem) p.m_21205_().m_41720_()).divine(); }
    /**
     * Rejects null vectors and any NaN or infinite component, so bad network data never reaches
     * geometry.
     */
    private static boolean finite(Vec3 p) { return p != null && Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_); }

    // Drops all cached state whenever the client switches to another level.
    private static void bind() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // clear() nulls world, so world must be assigned after it.
        if (current != world) { clear(); world = current; }
    }

    public static void clear() {
        ARMS.clear(); EFFECTS.clear(); SEEN.clear(); DEATH_GLOW.clear(); LAST_SOUND.clear();
        // Resets per-frame and per-session state only. Cumulative counters such as acceptedCues,
        // hitCues and highWater keep their values.
        world = null; tick = 0; decorations = 0; trailVertices = 0; vertices = 0;
    }

    public static void reload() { clear(); }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    public static float deathGlow(Player p) {
        Long t = p == null ? null : DEATH_GLOW.get(p.m_20148_());
        // Adds the partial tick so the fade is smooth between ticks. The glow lasts up to 14
        // ticks, and clientTick drops the entry at 20.
        return t == null ? 0 : WarfistGeometry.fade(tick + Minecraft.m_91087_().m_91296_() - t, 14.0);
    }

    /**
     * Convenience overload with no hand-space points, so the world-space points are used for both
     * views.
     */
    public static void sample(Player player, boolean first, Vector3f[] points, long sampled) {
        sample(player, first, points, null, sampled);
    }

    /**
     * Stores the four arm points for this frame and grows the swing trail while a strike is
     * active. A call that fails any guard changes nothing.
     */
    public static void sample(Player player, boolean first, Vector3f[] worldPoints, Vector3f[] handPoints, long sampled) {
        bind();
        if (world == null || !held(player) || player.m_9236_() != world) return;
        // First-person arms prefer hand-space points when the renderer supplies them.
        Vector3f[] input = first && handPoints != null ? handPoints : worldPoints;
        if (input == null || input.length != 4) return;
        Vec3[] points = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            // One non-finite point rejects the whole sample, so an arm never holds a partial set.
            if (input[i] == null || !input[i].isFinite()) return;
            points[i] = new Vec3(input[i].x, input[i].y, input[i].z);
        }
        Key key = new Key(player.m_20148_(), first);
        Arm a = ARMS.get(key);
        // A different Player object under the same key replaces the old arm rather than reusing
        // its trail.
        if (a != null && a.owner != player) { ARMS.remove(key); a = null; }
        if (a == null) {
            // New arms beyond 32 are ignored until pruning frees a slot.
            if (ARMS.size() >= 32) return;
            a = new Arm(player, first);
            ARMS.put(key, a);
        }
        boolean form = divine(player);
        // Switching between divine and plain form discards the trail and heat, so the old style
        // never carries into the new one.
        if (a.divine != form) { a.trail.clear(); a.heat = 0; }
        a.divine = form;
        a.points = points;
        a.sampled = sampled;
        double now = tick + Minecraft.m_91087_().m_91296_();
        boolean animated = AresCombatAnimation.active(player);
        double progress = animated ? AresCombatAnimation.visualProgress(player) : player.m_21324_(Minecraft.m_91087_().m_91296_());
        double token = animated ? AresCombatAnimation.visualToken(player) : 0;
        boolean attacking = animated || player.f_20911_ && player.f_20912_ == InteractionHand.MAIN_HAND;
        // Without the animation system, the trail is drawn only in the middle of the swing, from
        // 0.08 to 0.86 progress.
        a.striking = animated ? AresCombatAnimation.trailActive(player) : attacking && progress > 0.08 && progress < 0.86;
        // A new swing starts a fresh trail and advances the combo step.
        if (attacking && (animated && token != a.token || !animated && progress < a.lastProgress - 0.2)) {
            a.trail.clear();
            a.combo = animated ? AresCombatAnimation.combo(player) : a.combo % 3 + 1;
        }
        a.token = token;
        a.lastProgress = progress;
        if (a.striking) {
            Point last = a.trail.peekLast();
            Vec3 fist = points[0];
            // A jump with m_82557_ above 4.0 starts the trail over instead of drawing a streak
            // across the gap.
            if (last != null && last.position.m_82557_(fist) > 4.0) { a.trail.clear(); last = null; }
            if (last == null) a.trail.add(new Point(fist, now));
            else if (last.position.m_82557_(fist) > 1.0e-4 && now - last.born > 0.025) {
                // Fills the gap with 1 to 3 points, about one per 0.09 of distance. For example,
                // 0.2 gives ceil(2.22) = 3 points at t = 1/3, 2/3 and 1, with birth times
                // interpolated the same way.
                int steps = Math.min(3, Math.max(1, (int) Math.ceil(last.position.m_82554_(fist) / 0.09)));
                for (int i = 1; i <= steps; i++) {
                    double t = i / (double) steps;
                    a.trail.add(new Point(last.position.m_165921_(fist, t), last.born + (now - last.born) * t));
                }
            }
            while (a.trail.size() > (form ? 24 : 18)) a.trail.removeFirst();
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase. Nothing advances while world is null or while
        // mc.m_91104_() is true.
        if (event.phase != TickEvent.Phase.END) return;
        bind();
        Minecraft mc = Minecraft.m_91087_();
        if (world == null || mc.m_91104_()) return;
        tick++;
        // Drops arms whose owner no longer holds the gauntlet, changed level, no longer resolves
        // by id to the same entity object, or went unsampled for more than 3 ticks.
        ARMS.values().removeIf(a -> !held(a.owner) || a.owner.m_9236_() != world || world.m_6815_(a.owner.m_19879_()) != a.owner || tick - a.sampled > 3);
        for (Arm a : ARMS.values()) {
            // Trail points live 10 ticks for divine arms and 8 for plain ones, matching the fade
            // lengths in renderArm.
            a.trail.removeIf(p -> tick - p.born > (a.divine ? 10 : 8));
            double target = a.divine ? heatTarget(a.owner.m_21223_() / a.owner.m_21233_()) : 0;
            // Exponential approach at 28% per tick, with an instant drop when the target is 0. For
            // example, from 0 toward 0.5 the heat is 0.14 after one tick and about 0.24 after two.
            a.heat = target == 0 ? 0 : a.heat + (target - a.heat) * 0.28;
        }
        EFFECTS.removeIf(e -> tick - e.began >= life(e.cue.kind()));
        DEATH_GLOW.values().removeIf(t -> tick - t >= 20);
        SEEN.values().removeIf(t -> tick - t >= 60);
        LAST_SOUND.values().removeIf(t -> tick - t > 60);
    }

    public static double heatTarget(double health) {
        // Maps a health fraction to 0..1 heat: 0 at half health or above, and for NaN or infinite
        // input, rising linearly to 1 at 0. For example, 0.25 gives (0.5 - 0.25) / 0.5 = 0.5;
        // negative values clamp to 1.
        return health >= 0.5 || !Double.isFinite(health) ? 0 : Math.min(1, Math.max(0, (0.5 - health) / 0.5));
    }

    /**
     * Lifetime in ticks: 20 for WRATH and 10 for every other kind.
     */
    private static int life(int kind) { return kind == AresNetwork.WRATH ? 20 : kind <= 2 ? 10 : 10; }

    /**
     * Validates an incoming cue, deduplicates it by sequence, records stats, queues an Effect and
     * plays a rate-limited sound.
     */
    public static void accept(AresNetwork.Cue cue) {
        bind();
        Minecraft mc = Minecraft.m_91087_();
        // Accepts only kinds 1..5, finite vectors, a radius in 0..8.01, and positions VfxBudget
        // does not cull at the main camera's distance. Anything else is dropped without counting.
        if (world == null || !finite(cue.position()) || !finite(cue.direction()) || cue.kind() < 1 || cue.kind() > 5 || !Float.isFinite(cue.radius()) || cue.radius() < 0 || cue.radius() > 8.01 || VfxBudget.ARES.culled(cue.position().m_82557_(mc.f_91063_.m_109153_().m_90583_()))) return;
        // Sequence 0 means the cue is never deduplicated.
        if (cue.sequence() != 0) {
            if (SEEN.containsKey(cue.sequence())) { duplicates++; return; }
            SEEN.put(cue.sequence(), tick);
            while (SEEN.size() > 256) SEEN.remove(SEEN.keySet().iterator().next());
        }
        acceptedCues++;
        KINDS[cue.kind()]++;
        // Kinds 4 and 5 are hits; only those count toward the outcome tallies.
        if (cue.kind() >= 4) {
            hitCues++;
            if ((cue.outcomes() & AresNetwork.SUPPRESSED) != 0) suppressionCues++;
            if ((cue.outcomes() & AresNetwork.ARMOR_SHATTERED) != 0) shatterCues++;
        }
        Entity target = world.m_6815_(cue.targetId());
        Player owner = world.m_6815_(cue.entityId()) instanceof Player p ? p : null;
        if (cue.kind() == AresNetwork.WRATH && owner != null) DEATH_GLOW.put(owner.m_20148_(), tick);
        // When the budget is full, plain hits without outcomes are evicted first.
        if (EFFECTS.size() >= VfxBudget.ARES.active()) {
            // Evicts the first hit effect with no outcome flags, or failing that the oldest
            // effect, so the new cue always gets a slot.
            Effect expendable = EFFECTS.stream().filter(e -> e.cue.kind() >= 4 && e.cue.outcomes() == 0).findFirst().orElse(EFFECTS.peekFirst());
            EFFECTS.remove(expendable);
        }
        // Stores the target's position now, so targetPoint can later shift the effect by however
        // far the target moved.
        EFFECTS.add(new Effect(cue, tick, target == null ? null : target.m_20182_(), owner == null ? 0 : (float) heatTarget(owner.m_21223_() / owner.m_21233_())));
        // Plays at most one sound per owner every 3 ticks. The -100 default lets the first cue
        // always play.
        if (owner != null && tick - LAST_SOUND.getOrDefault(owner.m_20148_(), -100L) >= 3L) {
            LAST_SOUND.put(owner.m_20148_(), tick);
            // Wrath, swing (kinds up to 2), armor-shattering hit and plain hit each have their own
            // sound.
            SoundEvent sound = cue.kind() == AresNetwork.WRATH ? SoundEvents.f_12059_ : cue.kind() <= 2 ? SoundEvents.f_12346_ : (cue.outcomes() & AresNetwork.ARMOR_SHATTERED) != 0 ? SoundEvents.f_11664_ : SoundEvents.f_12316_;
            // Wrath is louder (0.72 versus 0.38), and divine cues play at lower pitch (0.72 versus
            // 0.9).
            world.m_7785_(cue.position().f_82479_, cue.position().f_82480_, cue.position().f_82481_, sound, SoundSource.PLAYERS, cue.kind() == AresNetwork.WRATH ? 0.72F : 0.38F, cue.divine() ? 0.72F : 0.9F, false);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // AFTER_SKY comes first each frame, so resetting here makes the vertex budget and
            // counters apply per frame.
            firstVertices = thirdVertices = decorations = trailVertices = vertices = 0;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        bind();
        Minecraft mc = Minecraft.m_91087_();
        if (world == null) return;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        WarfistGeometry draw = new WarfistGeometry(buffers, event.getPoseStack().m_85850_().m_252922_(), event.getCamera().m_90583_(), false);
        double now = tick + event.getPartialTick();
        for (Effect effect : EFFECTS) {
            // Distance culling uses the render camera position held by the geometry helper.
            if (VfxBudget.ARES.culled(effect.cue.position().m_82557_(draw.camera))) continue;
            // The local player's own swing effects are drawn with the first-person hand instead.
            if (effect.cue.kind() <= 2 && mc.f_91074_ != null && effect.cue.entityId() == mc.f_91074_.m_19879_() && mc.f_91066_.m_92176_().m_90612_() && held(mc.f_91074_)) continue;
            renderEffect(draw, effect, now, null);
        }
        // Third-person arms are drawn only while mc.f_91080_ is null.
        if (mc.f_91080_ == null) {
            for (Arm arm : ARMS.values()) {
                // Skips first-person arms, which renderFirst handles, and owners more than 48
                // blocks from the camera.
                if (arm.first || arm.owner.m_20238_(draw.camera) > 48.0 * 48.0) continue;
                int before = vertices;
                renderArm(draw, arm, now);
                thirdVertices += vertices - before;
            }
        }
        // Flushes the non-hand variants of the three render types this class draws with.
        flush(buffers, false);
    }

    /**
     * Draws one player's first-person arm and that player's own swing effects. It is called with
     * hand-space points, so the identity matrix and zero camera origin leave them untransformed.
     */
    public static void renderFirst(Player player, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing before any level is bound, while mc.f_91080_ is set, or when the
        // m_92176_().m_90612_() check on the camera-type option is false.
        if (world == null || mc.f_91080_ != null || !mc.f_91066_.m_92176_().m_90612_()) return;
        Arm arm = ARMS.get(new Key(player.m_20148_(), true));
        if (arm == null) return;
        WarfistGeometry draw = new WarfistGeometry(buffers, new Matrix4f(), Vec3.f_82478_, true);
        double now = tick + mc.m_91296_();
        int before = vertices;
        renderArm(draw, arm, now);
        for (Effect effect : EFFECTS) {
            // Swing effects are anchored to the hand's fist point instead of the cue position.
            if (effect.cue.kind() <= 2 && effect.cue.entityId() == player.m_19879_()) renderEffect(draw, effect, now, arm.points[0]);
        }
        firstVertices += vertices - before;
        // Only an immediate BufferSource can be flushed here; other buffer sources are left for
        // their owner to draw.
        if (buffers instanceof MultiBufferSource.BufferSource immediate) flush(immediate, true);
    }

    private static void flush(MultiBufferSource.BufferSource b, boolean hand) {
        b.m_109912_(WarfistRenderTypes.core(hand));
        b.m_109912_(WarfistRenderTypes.glow(hand));
        b.m_109912_(WarfistRenderTypes.texture(hand));
    }

    private static int detail(Vec3 point, Vec3 camera) {
        // Beyond 24 blocks everything drops to the lowest detail, whatever the quality setting.
        if (point.m_82557_(camera) > 24.0 * 24.0) return 0;
        return switch (AresVisualConfig.QUALITY.get()) { case LOW -> 0; case STANDARD -> 1; case HIGH -> 2; };
    }

    /**
     * Scales a spark count by the config density, the vanilla particle setting and the detail
     * level, truncating toward zero. For example, max 15 at density 1.0 with DECREASED particles
     * and detail 1 gives 15 × 0.5 × 0.7 = 5.25, so 5.
     */
    private static int sparks(int max, int detail) {
        double density = AresVisualConfig.PARTICLE_DENSITY.get();
        ParticleStatus p = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
        density *= p == ParticleStatus.MINIMAL ? 0.15 : p == ParticleStatus.DECREASED ? 0.5 : 1.0;
        return (int) (max * density * (detail == 0 ? 0.35 : detail == 1 ? 0.7 : 1.0));
    }

    /**
     * Draws the trail tubes, the trailing fist ghost and the drifting motes, then the divine heat
     * effects, counting the vertices they spend.
     */
    private static void renderArm(WarfistGeometry d, Arm arm, double now) {
        if (arm.points == null) return;
        Vec3 fist = arm.points[0], wrist = arm.points[1];
        Vec3 axis = fist.m_82546_(wrist).m_82541_();
        // A zero-length wrist-to-fist vector normalizes to zero, so this guard skips arms with no
        // usable direction.
        if (axis.m_82556_() < 0.1) return;
        int detail = detail(fist, d.camera);
        int before = vertices;
        float heat = (float) arm.heat;
        if (!arm.trail.isEmpty()) {
            ArrayList<Point> list = new ArrayList<>(arm.trail);
            // Thins the trail to every third point when more than 12 arms exist, or every second
            // at lowest detail. The newest point is always kept.
            int skip = ARMS.size() > 12 ? 3 : detail == 0 ? 2 : 1;
            Point prev = null;
            for (int i = 0; i < list.size(); i++) {
                Point p = list.get(i);
                if (i % skip != 0 && i != list.size() - 1) continue;
                float fade = WarfistGeometry.fade(now - p.born, arm.divine ? 10.0 : 8.0);
                double head = (i + 1.0) / list.size();
                // Gaps with m_82557_ of 1.5 or more are left unbridged.
                if (prev != null && p.position.m_82557_(prev.position) < 1.5) {
                    // The radius tapers from 34% at the tail to full size at the head, grows up to
                    // 22% with heat and 10% on the third combo step. For example, a divine head
                    // point at heat 0 on combo 3 gives 0.172 × 1.1 = 0.1892.
                    double r = (arm.divine ? 0.172 : 0.135) * (0.34 + 0.66 * head) * (1 + 0.22 * heat) * (arm.combo == 3 ? 1.1 : 1.0);
                    d.tube(prev.position, p.position, r * 0.6, r, arm.divine ? 0x290B12 : 0x481819, fade * 0.62F, detail == 0 ? 4 : 6);
                    d.tube(prev.position, p.position, r * 0.82, r * 1.08, arm.divine ? 0xC52B32 : 0x8F2626, fade * 0.3F, 4);
                    if (arm.divine && i % 3 == 0) {
                        Vec3 side = WarfistGeometry.side(axis).m_82490_(r * 0.9);
                        Vec3 u = axis.m_82537_(side).m_82541_().m_82490_(r * 0.7);
                        d.line(prev.position.m_82549_(side), p.position.m_82549_(side).m_82549_(u), 0.006, 0xD8A45C, fade * 0.64F, true);
                        d.line(p.position.m_82549_(side).m_82549_(u), p.position.m_82549_(u), 0.005, 0xB27A3D, fade * 0.62F, true);
                    }
                }
                prev = p;
            }
            // The fist ghost at the newest point fades within 3 ticks, so it vanishes shortly
            // after the trail stops growing.
            float end = WarfistGeometry.fade(now - list.get(list.size() - 1).born, 3.0);
            if (end > 0) d.fist(list.get(list.size() - 1).position, axis, arm.divine ? 0.21 : 0.17, arm.divine, end * 0.84F, now);
            int motes = sparks(arm.divine ? 5 : 3, detail);
            for (int i = 0; i < motes; i++) {
                // Spreads motes evenly along the trail. For example, 18 points and 3 motes use
                // indices 0, 6 and 12.
                Point p = list.get(Math.min(list.size() - 1, i * Math.max(1, list.size() / Math.max(1, motes))));
                double age = now - p.born;
                float f = WarfistGeometry.fade(age, arm.divine ? 10 : 8);
                // Each mote drifts sideways by a per-index sine and rises with age.
                Vec3 drift = WarfistGeometry.side(axis).m_82490_(Math.sin(i * 2.4) * age * 0.008).m_82520_(0, age * 0.006, 0);
                Vec3 pos = p.position.m_82549_(drift);
                d.line(pos, pos.m_82546_(axis.m_82490_(0.025)), 0.007, arm.divine ? 0x290B12 : 0x481819, f * 0.42F, false);
                if (i % 2 == 0) d.line(pos, pos.m_82549_(axis.m_82490_(0.012)), 0.003, arm.divine ? 0xD8A45C : 0xB27A3D, f * 0.45F, true);
                decorative();
            }
        }
        // Shows a faint ring at the fist while an animation runs, the trail is inactive and
        // progress is below 0.45.
        if (AresCombatAnimation.active(arm.owner) && !arm.striking && AresCombatAnimation.visualProgress(arm.owner) < 0.45) {
            d.ring(fist, axis, arm.divine ? 0.105 : 0.085, 0.008, arm.divine ? 0xC52B32 : 0x8F2626, 0.23F, 12, now * 0.1, true, false);
        }
        trailVertices += vertices - before;
        if (arm.divine && heat > 0.01) {
            // The owner's entity id offsets the pulse phase, so different players glow out of
            // step.
            float pulse = (float) (0.65 + 0.35 * Math.sin(now * 0.16 + arm.owner.m_19879_()));
            Vec3 normal = d.camera.m_82546_(arm.points[3]).m_82541_();
            // The glow stamp sits at points[3], pushed 0.012 toward the camera and facing it. Its
            // alpha ramps in over the first 0.2 of heat through the min(1, heat × 5) factor.
            d.stamp(0, arm.points[3].m_82549_(normal.m_82490_(0.012)), normal, 0.064 + 0.028 * heat, now * 0.018, 0xF5A785, (0.22F + 0.3F * heat) * pulse * Math.min(1, heat * 5));
            Vec3 side = WarfistGeometry.side(axis), u = axis.m_82537_(side).m_82541_();
            // One wisp by default, two above 0.4 heat, three above 0.7.
            int wisps = heat > 0.7 ? 3 : heat > 0.4 ? 2 : 1;
            for (int i = 0; i < wisps; i++) {
                // Each wisp loops from points[2] to the fist once every 1 / 0.055 ≈ 18 ticks. Its
                // sin(p·π) alpha is zero at both ends of the loop, so it never pops.
                double p = (now * 0.055 + i * 0.31) % 1.0;
                Vec3 start = arm.points[2].m_165921_(fist, p).m_82549_(side.m_82490_(0.115)).m_82549_(u.m_82490_(Math.sin(now * 0.2 + i) * 0.035));
                Vec3 end = start.m_82549_(axis.m_82490_(0.05 + 0.055 * heat)).m_82549_(side.m_82490_(0.018));
                d.line(start, end, 0.009 + 0.012 * heat, 0xC52B32, (float) Math.sin(p * Math.PI) * (0.25F + 0.25F * heat), true);
                if (heat > 0.4) d.line(start.m_82549_(u.m_82490_(0.008)), end, 0.003, 0xD8A45C, 0.38F * heat, true);
            }
            int n = sparks(heat > 0.7 ? 4 : 2, detail);
            if (n > 0) d.sparks(fist, axis, 1 + (now) % 5.0, n, 0.35F * heat, arm.owner.m_19879_(), true);
        }
    }

    // Follows the target if it moved since the cue arrived.
    private static Vec3 targetPoint(Effect effect) {
        Entity target = world.m_6815_(effect.cue.targetId());
        // Falls back to the fixed cue position when the target is gone or was never resolved.
        return target == null || effect.targetBase == null ? effect.cue.position() : effect.cue.position().m_82549_(target.m_20182_().m_82546_(effect.targetBase));
    }

    private static void renderEffect(WarfistGeometry d, Effect effect, double now, Vec3 handAnchor) {
        double age = now - effect.began;
        // Also guards against effects stamped later than the current time.
        if (age < 0 || age >= life(effect.cue.kind())) return;
        if (effect.cue.kind() == AresNetwork.WRATH) { wrath(d, effect, age); return; }
        boolean divine = effect.cue.divine();
        int detail = detail(effect.cue.position(), d.camera);
        Vec3 normal = effect.cue.direction().m_82541_();
        // A degenerate direction falls back to facing negative z.
        if (normal.m_82556_() < 0.1) normal = new Vec3(0, 0, -1);
        if (effect.cue.kind() <= 2) {
            Vec3 center = handAnchor;
            Player owner = world.m_6815_(effect.cue.entityId()) instanceof Player p ? p : null;
            if (center == null) {
                Arm arm = owner == null ? null : ARMS.get(new Key(owner.m_20148_(), false));
                // Without a hand anchor, the swing centers on the owner's world-space fist if it
                // was sampled within 3 ticks. Otherwise it uses an estimate offset from the cue:
                // 0.5 along the direction, 0.26 to the negative side and 1.25 up.
                center = arm != null && tick - arm.sampled <= 3 ? arm.points[0] : effect.cue.position().m_82549_(normal.m_82490_(0.5)).m_82549_(WarfistGeometry.side(normal).m_82490_(-0.26)).m_82520_(0, 1.25, 0);
            } else normal = center.m_82541_().m_82490_(-1);
            float alpha = WarfistGeometry.fade(age, 10);
            double size = (divine ? 0.31 : 0.24) + age * 0.014;
            d.ring(center, normal, size, 0.022, divine ? 0xC52B32 : 0x8F2626, alpha * 0.62F, detail == 0 ? 20 : 32, 0, true, false);
            d.stamp(1, center, normal, size * 0.94, 0.02 * age, 0xFFFFFF, alpha * 0.83F);
            // A small bright ring expands from the center during the first 3 ticks only.
            if (age < 3) d.ring(center, normal, 0.05 + age * 0.05, 0.02, divine ? 0xF2C77D : 0xB27A3D, WarfistGeometry.fade(age, 3) * 0.7F, 16, 0, true, true);
            d.sparks(center, normal, age, sparks(divine ? 15 : 9, detail), alpha * 0.8F, effect.cue.sequence(), divine);
            return;
        }
        // Pulls the burst 0.025 back along the direction so it sits just in front of the struck
        // surface.
        Vec3 center = targetPoint(effect).m_82546_(normal.m_82490_(0.025));
        float alpha = WarfistGeometry.fade(age, 8);
        // Divine bursts start larger and grow faster: 0.057 per tick against 0.039.
        double size = (divine ? 0.09 : 0.065) + age * (divine ? 0.057 : 0.039);
        d.ring(center, normal, size, divine ? 0.024 : 0.017, divine ? 0xC52B32 : 0x8F2626, alpha * 0.75F, detail == 0 ? 16 : 28, 0.05 * age, true, false);
        if (divine) d.ring(center.m_82546_(normal.m_82490_(0.016)), normal, size * 0.72, 0.009, 0xD8A45C, alpha * 0.63F, 20, -0.04 * age, true, true);
        // The contact fist flash lasts 2.5 ticks. STRONG_CONTACT_FLASHES raises its peak alpha
        // from 0.5 to 0.85.
        if (age < 2.5) d.fist(center, normal, divine ? 0.095 : 0.07, divine, WarfistGeometry.fade(age, 2.5) * (AresVisualConfig.STRONG_CONTACT_FLASHES.get() ? 0.85F : 0.5F), age);
        if (divine && age < 6) d.stamp(1, center, normal, 0.12 + age * 0.027, age * 0.04, 0xEDC8A9, WarfistGeometry.fade(age, 6) * 0.48F);
        d.sparks(center, normal, age, sparks(divine ? 14 : 8, detail), alpha * 0.9F, effect.cue.sequence(), divine);
        if ((effect.cue.outcomes() & AresNetwork.SUPPRESSED) != 0) {
            // The suppression stamps shrink as they fade, from 0.3 to 0.105. Divine hits show
            // three stamps spaced 0.13 apart around the center (-0.13, 0, 0.13); plain hits show
            // one.
            float f = WarfistGeometry.fade(age, 9); double contract = 0.3 * (0.35 + 0.65 * f); int count = divine ? 3 : 1;
            for (int i = 0; i < count; i++) {
                Vec3 offset = WarfistGeometry.side(normal).m_82490_((i - (count - 1) * 0.5) * 0.13);
                d.stamp(0, center.m_82549_(offset).m_82546_(normal.m_82490_(0.015)), normal, contract, (i - 1) * 0.35, divine ? 0xEF7A6A : 0xCF7E69, f * 0.85F);
            }
            // Passes sequence + 4 where the main burst passes the bare sequence, so the late spark
            // burst from age 4 gets a different value.
            if (age > 4) d.sparks(center, normal, age - 4, sparks(divine ? 10 : 5, detail), f, effect.cue.sequence() + 4, divine);
        }
        if ((effect.cue.outcomes() & AresNetwork.ARMOR_SHATTERED) != 0) {
            d.stamp(2, center.m_82546_(normal.m_82490_(0.04)), normal, 0.22 + age * 0.009, 0, 0xFFFFFF, WarfistGeometry.fade(age, 7) * 0.9F);
            // After 2 ticks, shattered armor adds another spark burst passed sequence + 9.
            if (age > 2) d.sparks(center, normal, age - 2, sparks(9, detail), WarfistGeometry.fade(age, 9), effect.cue.sequence() + 9, true);
        }
        // Uses the heat captured when the cue arrived, not the owner's current heat.
        if (divine && effect.heat > 0.7 && age < 5) d.spear(center.m_82549_(WarfistGeometry.side(normal).m_82490_(0.22)), normal, 0.24, WarfistGeometry.fade(age, 5) * 0.65F);
    }

    /**
     * Three phases keyed on age: a shrinking flash for the first 3 ticks, a shockwave from tick 2
     * to 17, and sparks over the whole 20-tick life.
     */
    private static void wrath(WarfistGeometry d, Effect effect, double age) {
        Vec3 origin = effect.cue.position().m_82520_(0, 0.08, 0), up = new Vec3(0, 1, 0);
        int detail = detail(origin, d.camera);
        if (age < 3) {
            float f = 1 - (float) age / 3;
            d.ring(origin.m_82520_(0, 0.6, 0), up, 0.7 * (1 - age / 4.0), 0.09, 0x290B12, f * 0.8F, 24, 0, true, false);
            d.stamp(1, origin.m_82520_(0, 0.13, 0), up, 0.7 - age * 0.08, age * 0.1, 0xFFFFFF, f * 0.9F);
        }
        // Expanding shockwave ring that eases out to the cue radius.
        if (age >= 2 && age < 17) {
            // Ease-out over 11 ticks: radius = R × (1 - (1 - p)²). For example, R = 6 at age 7.5
            // gives p = 0.5 and a radius of 4.5.
            double p = Math.min(1, (age - 2) / 11.0), radius = effect.cue.radius() * (1 - Math.pow(1 - p, 2));
            // Full strength until age 11, then a fade over the remaining 6 ticks.
            float f = age < 11 ? 1 : WarfistGeometry.fade(age - 11, 6); int segments = detail == 0 ? 40 : 64;
            d.ring(origin, up, radius, 0.12, 0x290B12, f * 0.62F, segments, 0, false, false);
            d.ring(origin.m_82520_(0, 0.025, 0), up, radius, 0.048, 0xC52B32, f * 0.75F, segments, 0, true, true);
            d.ring(origin.m_82520_(0, 0.035, 0), up, Math.max(0.05, radius - 0.22), 0.016, 0xD8A45C, f * 0.8F, segments, 0, true, true);
            int crests = detail == 0 ? 6 : 10;
            for (int i = 0; i < crests; i++) {
                // Crests sit evenly around the ring just inside its edge, each with a spear
                // pointing outward.
                double angle = Math.PI * 2 * i / crests; Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                Vec3 pos = origin.m_82549_(radial.m_82490_(Math.max(0.1, radius - 0.11)));
                d.spear(pos, radial, 0.42, f * 0.75F);
                // Above the lowest detail, every other crest gets a stamp, alternating between
                // styles 1 and 3.
                if (detail > 0 && i % 2 == 0) d.stamp(i % 4 == 0 ? 1 : 3, pos.m_82520_(0, 0.08, 0), up, 0.3, angle, 0xFFFFFF, f * 0.66F);
            }
        }
        d.sparks(origin.m_82520_(0, 0.35, 0), up, age, sparks(24, detail), WarfistGeometry.fade(age, 20) * 0.8F, effect.cue.sequence(), true);
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void init(FMLClientSetupEvent event) {
            // Registers accept as the client cue handler inside enqueued work rather than directly
            // in the event handler.
            event.enqueueWork(() -> AresNetwork.client(AresVfx::accept));
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Every client resource reload clears all Ares visual state.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> AresVfx.reload());
        }
    }
}
