package dev.belnerix.twins;

import dev.belnerix.alo.AloAnimations;
import dev.belnerix.alo.AloEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The brothers' authored melee moves: which clip each plays, when its strike windows open and which
 * limbs strike in them, and where those limbs are at any clip time. Limb points are local to the
 * entity origin in blocks at model scale: +Z forward, +X to the left, turned by -yaw into the world.
 */
public final class TwinsMoves {
    /** A strike window in clip seconds; limbs are the bones swept through it. */
    public record Window(double begin, double end, List<String> limbs) {}
    /** finish is the clip time the move ends at, recovery the ticks of recovery after it. */
    public record Move(String clip, double finish, double recovery, List<Window> windows) {}
    /**
     * yaw turns the body so the best limb point of the first usable window meets the target;
     * miss is that point's distance outside the target box grown by the limb radius (0 on
     * contact), firstWindow the clip time that window opens.
     */
    public record Aim(float yaw, double miss, double firstWindow) {}

    private record Key(double time, Vec3 outer, Vec3 inner) {}

    private static final String LH = "left_hand", RH = "right_hand", LF = "left_foot", RF = "right_foot";
    private static final String BOXING = "Boxing_Practice", PUNCHING = "Punch_Forward_with_Both_Fists",
            ROUNDHOUSE = "Roundhouse_Kick", BACKFLIP = "Backflip_Sweep_Kick";

    // Guard pose of every limb: fists raised before the face, feet planted in a boxer's stance.
    private static final Map<String, Key> GUARD = Map.of(
            LH, new Key(0, new Vec3(.30, 2.25, .55), new Vec3(.50, 1.95, .20)),
            RH, new Key(0, new Vec3(-.30, 2.25, .55), new Vec3(-.50, 1.95, .20)),
            LF, new Key(0, new Vec3(.28, .08, .15), new Vec3(.28, .95, .25)),
            RF, new Key(0, new Vec3(-.28, .08, -.15), new Vec3(-.28, .95, 0)));
    /** clip -> bone -> keys in time order; a bone without keys in a clip holds its guard. */
    private static final Map<String, Map<String, List<Key>>> TRACKS = new HashMap<>();

    private static void guard(String clip, String bone, double... times) {
        Key g = GUARD.get(bone);
        for (double t : times) key(clip, bone, t, g.outer(), g.inner());
    }
    private static void key(String clip, String bone, double t, Vec3 outer, Vec3 inner) {
        TRACKS.computeIfAbsent(clip, c -> new HashMap<>()).computeIfAbsent(bone, b -> new ArrayList<>()).add(new Key(t, outer, inner));
    }
    private static void key(String clip, String bone, double t, double ox, double oy, double oz, double ix, double iy, double iz) {
        key(clip, bone, t, new Vec3(ox, oy, oz), new Vec3(ix, iy, iz));
    }

    static {
        // Boxing practice: left jab, right cross, left jab, left hook, right body shot, right
        // uppercut, a double body shot and a last jab. The jabs and crosses aim down at a man's head.
        guard(BOXING, LH, 0, .40);
        key(BOXING, LH, .52, .10, 1.75, 1.85, .25, 1.95, 1.05);
        guard(BOXING, LH, .70, 1.25);
        key(BOXING, LH, 1.38, .10, 1.75, 1.85, .25, 1.95, 1.05);
        guard(BOXING, LH, 1.55);
        key(BOXING, LH, 2.10, .95, 1.60, .90, .70, 1.80, .30);
        key(BOXING, LH, 2.30, -.35, 1.55, 1.45, .35, 1.75, .95);
        guard(BOXING, LH, 2.50, 4.50);
        key(BOXING, LH, 4.70, .35, 1.20, .50, .50, 1.55, .10);
        key(BOXING, LH, 4.90, .15, 1.10, 1.75, .30, 1.45, .95);
        guard(BOXING, LH, 5.10, 5.60);
        key(BOXING, LH, 5.80, .10, 1.75, 1.85, .25, 1.95, 1.05);
        guard(BOXING, LH, 6.00);
        guard(BOXING, RH, 0, .80);
        key(BOXING, RH, .95, -.10, 1.70, 1.95, -.25, 1.90, 1.10);
        guard(BOXING, RH, 1.15, 2.70);
        key(BOXING, RH, 2.90, -.40, 1.20, .50, -.50, 1.55, .10);
        key(BOXING, RH, 3.10, -.15, 1.05, 1.80, -.30, 1.40, 1.00);
        guard(BOXING, RH, 3.30, 3.60);
        key(BOXING, RH, 3.80, -.30, .70, .90, -.45, 1.20, .40);
        key(BOXING, RH, 4.05, -.15, 2.10, 1.35, -.35, 1.60, .80);
        guard(BOXING, RH, 4.25, 4.50);
        key(BOXING, RH, 4.70, -.35, 1.20, .50, -.50, 1.55, .10);
        key(BOXING, RH, 4.90, -.15, 1.10, 1.75, -.30, 1.45, .95);
        guard(BOXING, RH, 5.10);
        // Both fists drawn back to the chest, then driven forward together.
        for (int side : new int[] { 1, -1 }) {
            String bone = side > 0 ? LH : RH;
            guard(PUNCHING, bone, 0);
            key(PUNCHING, bone, .90, side * .35, 1.90, .20, side * .55, 1.80, -.20);
            key(PUNCHING, bone, 1.20, side * .35, 1.90, .20, side * .55, 1.80, -.20);
            key(PUNCHING, bone, 1.45, side * .22, 1.55, 2.15, side * .30, 1.70, 1.25);
            key(PUNCHING, bone, 1.90, side * .22, 1.55, 2.15, side * .30, 1.70, 1.25);
            guard(PUNCHING, bone, 2.40);
        }
        // Roundhouse: the right foot swings from the right side across the front to the left.
        guard(ROUNDHOUSE, RF, 0);
        key(ROUNDHOUSE, RF, .70, -.60, 1.00, .40, -.40, 1.30, .70);
        key(ROUNDHOUSE, RF, .95, -1.45, 1.45, .45, -.60, 1.35, .55);
        key(ROUNDHOUSE, RF, 1.10, -.10, 1.50, 2.05, -.20, 1.30, 1.00);
        key(ROUNDHOUSE, RF, 1.25, 1.35, 1.40, 1.25, .30, 1.30, .80);
        key(ROUNDHOUSE, RF, 1.60, -.60, 1.00, .40, -.40, 1.30, .70);
        guard(ROUNDHOUSE, RF, 2.20);
        // Backflip: a low sweep of the right foot along the ground, then the left foot flips up
        // through the space in front.
        guard(BACKFLIP, RF, 0);
        key(BACKFLIP, RF, 1.20, -.90, .20, .20, -.50, .60, .30);
        key(BACKFLIP, RF, 1.50, -1.55, .25, .60, -.70, .50, .40);
        key(BACKFLIP, RF, 1.65, 0, .25, 2.00, -.10, .50, 1.00);
        key(BACKFLIP, RF, 1.80, 1.50, .25, .80, .60, .50, .50);
        guard(BACKFLIP, RF, 2.20);
        guard(BACKFLIP, LF, 0, 2.30);
        key(BACKFLIP, LF, 2.60, .25, .70, 1.30, .25, 1.00, .60);
        key(BACKFLIP, LF, 2.85, .20, 2.60, 1.10, .25, 1.90, .70);
        key(BACKFLIP, LF, 3.30, .28, 1.20, .30, .28, 1.40, .30);
        guard(BACKFLIP, LF, 3.90);
    }

    private static Window window(double begin, double end, String... limbs) { return new Window(begin, end, List.of(limbs)); }

    /** The first 1.9 s of the boxing clip: two jabs around a cross. */
    public static final Move JABS = new Move(BOXING, 1.90, 6, List.of(window(.40, .52, LH), window(.80, .95, RH), window(1.25, 1.38, LH)));
    /** The whole boxing clip. */
    public static final Move BOX = new Move(BOXING, 6.8333, 10, List.of(window(.40, .52, LH), window(.80, .95, RH),
            window(1.25, 1.38, LH), window(2.10, 2.30, LH), window(2.90, 3.10, RH), window(3.80, 4.05, RH),
            window(4.70, 4.90, LH, RH), window(5.60, 5.80, LH)));
    /** Both fists at once; the clip's long tail is cut at 2.4 s. */
    public static final Move PUNCH = new Move(PUNCHING, 2.40, 8, List.of(window(1.20, 1.45, LH, RH)));
    public static final Move ROUND = new Move(ROUNDHOUSE, 2.7083, 8, List.of(window(.95, 1.25, RF)));
    public static final Move BACK = new Move(BACKFLIP, 4.8333, 10, List.of(window(1.50, 1.80, RF), window(2.60, 2.85, LF)));

    /** Clip playback rate: 1.25 under revenge, matching its faster recovery, otherwise 1. */
    public static float rate(AloEntity self, Move move) {
        return TwinsRevenge.active(self) ? 1.25F : 1F;
    }

    /** Sweep radius of a limb: feet reach wider than fists. */
    public static double radius(String bone) {
        return bone.endsWith("foot") ? .45 : .35;
    }

    /** Outside every strike window a move can still be broken off; inside one it is committed. */
    public static boolean canRecover(Move move, double time) {
        for (Window w : move.windows()) if (time >= w.begin() && time <= w.end()) return false;
        return true;
    }

    private static Key sample(String clip, String bone, double time) {
        List<Key> keys = TRACKS.getOrDefault(clip, Map.of()).get(bone);
        if (keys == null || keys.isEmpty()) return GUARD.get(bone);
        // Linear between the surrounding keys; times outside the keys hold the end poses.
        if (time <= keys.get(0).time()) return keys.get(0);
        for (int i = 1; i < keys.size(); i++) {
            Key a = keys.get(i - 1), b = keys.get(i);
            if (time > b.time()) continue;
            double f = b.time() > a.time() ? (time - a.time()) / (b.time() - a.time()) : 1;
            return new Key(time, a.outer().m_165921_(b.outer(), f), a.inner().m_165921_(b.inner(), f));
        }
        return keys.get(keys.size() - 1);
    }

    /** The striking end of the limb (fist or foot) at clip time. */
    public static Vec3 limb(String clip, String bone, double time) { return sample(clip, bone, time).outer(); }

    /** The limb's inner joint (elbow or knee) at clip time. */
    public static Vec3 inner(String clip, String bone, double time) { return sample(clip, bone, time).inner(); }

    // Limb point at clip time t, local to where the origin stands at clip time now: the clip's
    // root travel between the two is added, at model scale.
    private static Vec3 ahead(Move move, String bone, double t, double now) {
        Vec3 travel = AloAnimations.travel(move.clip(), t, false).m_82546_(AloAnimations.travel(move.clip(), now, false));
        return limb(move.clip(), bone, t).m_82549_(travel.m_82490_(AloEntity.MODEL_SCALE));
    }

    private static double outside(AABB box, Vec3 p) {
        double dx = Math.max(0, Math.max(box.f_82288_ - p.f_82479_, p.f_82479_ - box.f_82291_));
        double dy = Math.max(0, Math.max(box.f_82289_ - p.f_82480_, p.f_82480_ - box.f_82292_));
        double dz = Math.max(0, Math.max(box.f_82290_ - p.f_82481_, p.f_82481_ - box.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Aims the windows not yet over, from clip time onward. Each window's target box is moved by
     * the target's velocity until the window opens (at most 12 ticks), each limb is sampled five
     * times across the window, and every sample is turned to face the target; the sample needing
     * the least miss (then the smallest turn) is that window's aim. The first window within .09 is
     * returned, else the closest one. Null when no window is left or the target is elsewhere.
     */
    public static Aim aim(AloEntity self, LivingEntity target, Move move, double time, Vec3 velocity) {
        if (target == null || target.m_9236_() != self.m_9236_()) return null;
        float rate = rate(self, move);
        Vec3 origin = self.m_20182_();
        Aim closest = null;
        for (Window w : move.windows()) {
            if (w.end() < time) continue;
            double open = Math.max(time, w.begin());
            double lead = Math.min(12, (open - time) * 20 / rate);
            AABB box = target.m_20191_().m_82383_(velocity.m_82542_(1, 0, 1).m_82490_(lead));
            Vec3 center = box.m_82399_().m_82546_(origin);
            float bearing = (float) Math.toDegrees(Math.atan2(-center.f_82479_, center.f_82481_));
            Aim best = null; double bestScore = Double.MAX_VALUE;
            for (String bone : w.limbs()) for (int i = 0; i <= 4; i++) {
                double t = open + (w.end() - open) * i / 4;
                Vec3 local = ahead(move, bone, t, time);
                // A point under the body has no bearing of its own and keeps the current yaw.
                float yaw = local.m_165925_() < .04 ? self.m_146908_()
                        : bearing - (float) Math.toDegrees(Math.atan2(-local.f_82479_, local.f_82481_));
                Vec3 point = origin.m_82549_(local.m_82524_((float) -Math.toRadians(yaw)));
                double miss = Math.max(0, outside(box, point) - radius(bone));
                double score = miss + Math.abs(Mth.m_14177_(yaw - self.m_146908_())) / 3600.0;
                if (score < bestScore) { bestScore = score; best = new Aim(Mth.m_14177_(yaw), miss, open); }
            }
            if (best == null) continue;
            if (best.miss() <= .09) return best;
            if (closest == null || best.miss() < closest.miss()) closest = best;
        }
        return closest;
    }

    /**
     * Share of the target's height, 0 to 1, that the move's windows sweep through: each limb's
     * height band over each window, grown by its radius, merged and cut to the target's box.
     */
    public static double heightCoverage(AloEntity self, LivingEntity target, Move move) {
        AABB box = target.m_20191_();
        double height = box.f_82292_ - box.f_82289_;
        if (height <= 0) return 0;
        List<double[]> bands = new ArrayList<>();
        for (Window w : move.windows()) for (String bone : w.limbs()) {
            double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
            for (int i = 0; i <= 4; i++) {
                double y = limb(move.clip(), bone, w.begin() + (w.end() - w.begin()) * i / 4).f_82480_;
                low = Math.min(low, y); high = Math.max(high, y);
            }
            bands.add(new double[] { self.m_20186_() + low - radius(bone), self.m_20186_() + high + radius(bone) });
        }
        bands.sort((a, b) -> Double.compare(a[0], b[0]));
        double covered = 0, reach = box.f_82289_;
        for (double[] band : bands) {
            double from = Math.max(reach, band[0]), to = Math.min(box.f_82292_, band[1]);
            if (to > from) { covered += to - from; reach = to; }
        }
        return Math.min(1, covered / height);
    }

    private TwinsMoves() {}
}
