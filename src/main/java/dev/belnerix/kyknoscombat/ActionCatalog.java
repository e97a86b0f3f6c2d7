/*
 * Holds a fixed table of sword combat actions, each with tick timings, damage, a clip name with a
 * time curve, bone offset keyframes, hit windows and chain successors. Each Definition also
 * answers per-tick questions about turn rate, movement and forward advance. Raw definitions are
 * written at one length with the small builders, and retime then rescales them to the public
 * constants. smooth and curve give the eased interpolation that the timing queries, clip mapping
 * and clip weight all use.
 */
package dev.belnerix.kyknoscombat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActionCatalog {
    /**
     * IDLE, MOVE and RECOVERY have no Definition, so get returns null for them.
     */
    public enum Action { IDLE, MOVE, THRUST, SWEEP, GUARD, RECOVERY, BACKHAND, COMBO, HEAVY, DODGE, FEINT }
    public static final int DECISION_INTERVAL = 2;
    public static final int TRANSITION_TICKS = 4;
    public static final double DODGE_DISTANCE = 1.08;
    public static final int STRONG_MISS_LIMIT = 2;

    /**
     * The window is half-open: tick start counts as inside it, and tick end does not.
     */
    public record HitWindow(float start, float end, float multiplier) {
        boolean active(double t) { return t >= start && t < end; }
    }
    /**
     * The first three fields are filled by r and the last three by t.
     */
    public record Offset(float x, float y, float z, float tx, float ty, float tz) {}
    public record Key(float tick, Map<String, Offset> bones) {}

    /**
     * Definitions built through d always have activeStart equal to windup, moveFactor 0 and
     * interruptible false.
     */
    public record Definition(
            Action action,
            int total,
            int windup,
            int activeStart,
            int activeEnd,
            int cooldown,
            float moveFactor,
            float turnDegrees,
            boolean interruptible,
            boolean chainable,
            float damage,
            String clip,
            float[][] clipTime,
            Key[] keys,
            HitWindow[] windows,
            int chainStart,
            int chainEnd,
            Set<Action> successors
    ) {
        /**
         * GUARD, DODGE and FEINT have no windows, so they are not attacks.
         */
        public boolean attack() { return windows.length > 0; }
        /**
         * Returns the index of the first window that contains t, or -1 if none does.
         */
        public int hitWindow(double t) {
            for (int i = 0; i < windows.length; i++) if (windows[i].active(t)) return i;
            return -1;
        }
        /**
         * For an attack, only the float windows count, not activeStart and activeEnd. For GUARD,
         * the integer span counts, which is ticks 4 to 13 after retiming. Every other action is
         * never active.
         */
        public boolean active(double t) {
            return attack() ? hitWindow(t) >= 0 : action == Action.GUARD && t >= activeStart && t < activeEnd;
        }
        public float sourceTime(double t) { return curve(clipTime, t); }
        /**
         * Retimed THRUST has activeStart 7 and activeEnd 11 but a window from about 6.67 to 10.83.
         * So t=6.8 returns 3.5, and t in [10.83, 11) returns 8. At t=15, smooth(4/9) is about
         * 0.417, which gives about 8.92.
         */
        public float turnAt(double t) {
            if (action == Action.DODGE) return 0;
            if (!attack()) return action == Action.GUARD ? 7 : 12;
            if (active(t)) return action == Action.HEAVY ? 1.8f : action == Action.THRUST ? 3.5f : 4.0f;
            if (t < activeStart) return action == Action.HEAVY ? 12 : 22;
            if (t < activeEnd) return 8;
            return 6 + 7 * smooth((t - activeEnd) / (total - activeEnd));
        }
        /**
         * A tick between activeStart and activeEnd but outside every window falls to the last
         * line. There the negative argument clamps to 0 and gives 0.45.
         */
        public float moveAt(double t) {
            if (action == Action.GUARD) return 0.5f;
            if (action == Action.DODGE) return 0;
            if (!attack()) return 0.5f;
            if (active(t)) return 0f;
            if (t < activeStart) return action == Action.HEAVY ? 0.65f : 0.9f;
            return 0.45f + 0.7f * smooth((t - activeEnd) / (total - activeEnd));
        }
        /**
         * The result is a cumulative eased distance, not a per-tick step. THRUST always eases over
         * ticks 3 to 9 whatever its length, so at t=6 it has covered 1.15 times 0.5, or 0.575.
         * Retimed SWEEP eases from tick 5 to tick 10.
         */
        public double advanceAt(double t) {
            double distance = action == Action.THRUST ? 1.15 : action == Action.HEAVY ? 0.8 : action == Action.SWEEP ? 0.25 : action == Action.BACKHAND ? 0.20 : 0;
            if (distance == 0) return 0;
            double start = action == Action.THRUST ? 3 : Math.max(1, activeStart - 3);
            double end = action == Action.THRUST ? 9 : activeStart + 2;
            return distance * smooth((t - start) / (end - start));
        }
    }

    static Offset r(float x, float y, float z) { return new Offset(x, y, z, 0, 0, 0); }
    static Offset t(float x, float y, float z) { return new Offset(0, 0, 0, x, y, z); }
    /**
     * entries must alternate bone name and Offset. An odd count or the wrong types throw, and a
     * repeated name keeps only its last Offset.
     */
    static Key k(float tick, Object... entries) {
        Map<String, Offset> m = new LinkedHashMap<>();
        for (int i = 0; i < entries.length; i += 2) m.put((String) entries[i], (Offset) entries[i + 1]);
        return new Key(tick, Map.copyOf(m));
    }
    /**
     * The end parameter becomes activeEnd. chainable is true only when successors are given, and
     * Set.of throws on a repeated successor.
     */
    static Definition d(Action a, int total, int windup, int end, int cd, float damage, String clip, float[][] times,
                        Key[] keys, HitWindow[] windows, int cs, int ce, Action... next) {
        return new Definition(a, total, windup, windup, end, cd, 0, a == Action.HEAVY ? 5 : a == Action.GUARD ? 4 : 8,
                false, next.length > 0, damage, clip, times, keys, windows, cs, ce, Set.of(next));
    }
    static HitWindow[] hit(int start, int end) { return new HitWindow[]{new HitWindow(start, end, 1)}; }

    /**
     * Authored at 24 ticks; each clipTime pair maps an action tick to a clip position. It can
     * chain into BACKHAND between ticks 16 and 22.
     */
    private static final Definition RAW_THRUST = d(Action.THRUST, 24, 8, 13, 14, 7, "Thrust_Slash",
            new float[][]{{0,0},{5,0.60f},{8,0.87f},{10,0.94f},{13,0.94f},{18,0.70f},{24,0.60f}},
            new Key[]{k(0), k(5,"Spine",r(-3,-3,0),"Spine2",r(-5,-5,0),"RightShoulder",r(0,-4,0),"RightArm",r(4,0,0),"RightForeArm",r(8,0,0),"Hips",t(0,-0.012f,-0.015f)),
            k(10,"Spine",r(5,3,0),"Spine1",r(4,4,0),"Spine2",r(3,3,0),"RightShoulder",r(-3,3,0),"RightArm",r(-6,0,0),"RightForeArm",r(-5,0,0),"RightHand",r(0,0,4),"LeftArm",r(-6,0,0),"Hips",t(0,-0.02f,0.035f),"LeftUpLeg",r(-4,0,0),"RightLeg",r(5,0,0)),k(16,"Spine",r(2,2,0),"RightForeArm",r(6,0,0),"Hips",t(0,-0.01f,0.015f)),k(24)},
            hit(8,13), 16, 22, Action.BACKHAND);
    private static final Definition RAW_SWEEP = d(Action.SWEEP, 28, 10, 16, 18, 6, "Right_Hand_Sword_Slash",
            new float[][]{{0,0},{6,0.30f},{10,0.46f},{13,0.68f},{16,0.83f},{21,1.02f},{28,1.50f}},
            new Key[]{k(0),k(6,"Spine",r(0,-6,0),"Spine1",r(0,-6,0),"Spine2",r(0,-5,0),"RightShoulder",r(0,-5,0),"LeftArm",r(-10,0,0),"Hips",t(-0.02f,-0.012f,0)),
            k(13,"Spine",r(3,6,0),"Spine1",r(3,6,0),"Spine2",r(0,5,0),"RightShoulder",r(0,5,0),"RightArm",r(0,4,0),"RightHand",r(0,0,-5),"Hips",t(0.025f,-0.015f,0.02f),"RightUpLeg",r(-4,0,0)),
            k(20,"Spine2",r(1,8,0),"RightForeArm",r(4,0,0),"Hips",t(0.012f,-0.005f,0)),k(28)},
            hit(10,16), 19, 26, Action.BACKHAND);
    /**
     * Its clip positions fall from 0.88 to 0.18, so it runs the shared slash clip backward. It has
     * no successors.
     */
    private static final Definition RAW_BACKHAND = d(Action.BACKHAND, 26, 8, 14, 18, 6, "Right_Hand_Sword_Slash",
            new float[][]{{0,0.88f},{5,0.75f},{8,0.68f},{11,0.52f},{14,0.44f},{20,0.28f},{26,0.18f}},
            new Key[]{k(0),k(5,"Spine",r(-2,8,-3),"Spine2",r(2,7,0),"RightShoulder",r(-4,6,0),"RightForeArm",r(12,0,0),"RightHand",r(0,-12,10),"LeftArm",r(-20,0,0),"Hips",t(0.02f,-0.025f,-0.01f)),
            k(11,"Spine",r(3,-5,2),"Spine2",r(3,-7,0),"RightShoulder",r(0,-5,0),"RightForeArm",r(3,0,0),"RightHand",r(0,0,5),"LeftForeArm",r(-18,0,0),"Hips",t(-0.025f,-0.025f,0.018f),"LeftUpLeg",r(-5,0,0)),
            k(18,"Spine2",r(1,-8,0),"RightForeArm",r(14,0,0)),k(26)},
            hit(8,14), 0, 0);
    /**
     * With an empty clip curve, sourceTime returns 0. The two matching guardKey frames hold one
     * pose from tick 5 to tick 16.
     */
    private static final Definition RAW_GUARD = d(Action.GUARD, 24, 5, 16, 36, 0, "", new float[0][],
            new Key[]{k(0),guardKey(5),guardKey(16),k(24)}, new HitWindow[0], 10, 21, Action.THRUST, Action.SWEEP);

    static Key guardKey(int n) {
        return k(n,"Spine",r(0,-2,0),"Spine1",r(0,-3,0),"Spine2",r(0,-3,0),"RightShoulder",r(0,0,-4),"RightArm",r(-4,45,64),
                "RightForeArm",r(-23,9,28),"RightHand",r(20,39,18),"LeftShoulder",r(0,0,3),"LeftArm",r(-25,0,0),
                "LeftForeArm",r(-50,0,0),"LeftHand",r(0,0,-5));
    }
    /**
     * The first of its two windows deals 0.85 of the damage, and the second deals full damage.
     */
    private static final Definition RAW_COMBO = d(Action.COMBO, 42, 8, 28, 34, 6.5f, "Double_Combo_Attack",
            new float[][]{{0,0},{6,0.42f},{8,0.54f},{13,0.78f},{18,0.94f},{22,1.02f},{28,1.35f},{35,2.10f},{42,2.833f}},
            new Key[]{k(0),k(6,"RightArm",r(-25,0,-30),"Spine2",r(-4,-6,0),"RightForeArm",r(8,0,0),"Hips",t(0,-0.02f,0)),
            k(11,"RightArm",r(-25,0,-30),"Spine",r(3,4,0),"Spine2",r(3,6,0),"RightShoulder",r(-4,0,0),"Hips",t(0.02f,-0.02f,0.02f)),
            k(18,"RightArm",r(10,0,15),"Spine2",r(-2,4,0),"RightForeArm",r(12,0,0),"LeftArm",r(-15,0,0)),
            k(25,"RightArm",r(10,0,15),"Spine",r(5,-5,0),"Spine2",r(4,-6,0),"RightShoulder",r(-5,-4,0),"RightForeArm",r(-5,0,0),"Hips",t(-0.02f,-0.025f,0.03f)),k(34,"RightForeArm",r(8,0,0)),k(42)},
            new HitWindow[]{new HitWindow(8,13,0.85f), new HitWindow(22,28,1)}, 16, 20, Action.DODGE);
    private static final Definition RAW_HEAVY = d(Action.HEAVY, 38, 16, 22, 50, 10, "Charged_Upward_Slash",
            new float[][]{{0,0},{12,0.78f},{16,0.92f},{19,1.10f},{22,1.22f},{29,1.50f},{38,2.80f}},
            new Key[]{k(0),k(12,"Hips",t(0,-0.06f,-0.025f),"Spine",r(-5,-4,0),"Spine2",r(-8,-5,0),"RightForeArm",r(10,0,0),"LeftUpLeg",r(12,0,0),"RightLeg",r(15,0,0)),
            k(19,"Hips",t(0,-0.025f,0.05f),"Spine",r(7,4,0),"Spine2",r(8,4,0),"RightShoulder",r(7,0,0),"RightArm",r(8,0,0),"LeftArm",r(-15,0,0),"LeftUpLeg",r(-12,0,0),"RightLeg",r(8,0,0)),
            k(27,"Spine2",r(6,5,0),"RightForeArm",r(9,0,0),"Hips",t(0,-0.02f,0.015f)),k(38)},
            hit(16,22), 0, 0);
    /**
     * With no windows, turnAt and moveAt both return 0 for this action.
     */
    private static final Definition RAW_DODGE = d(Action.DODGE, 16, 3, 9, 50, 0, "", new float[0][],
            new Key[]{k(0),k(3,"Hips",t(0.025f,-0.075f,0),"Spine",r(5,0,-9),"Spine2",r(0,0,-5),"LeftUpLeg",r(-14,0,12),"RightUpLeg",r(12,0,8),"LeftLeg",r(18,0,0),"RightLeg",r(25,0,0),"RightArm",r(-20,0,0),"RightForeArm",r(-30,0,0)),
            k(8,"Hips",t(-0.02f,-0.055f,0),"Spine",r(3,0,-7),"LeftUpLeg",r(12,0,-5),"RightUpLeg",r(-15,0,5),"LeftLeg",r(10,0,0),"RightLeg",r(14,0,0),"RightArm",r(-18,0,0)),k(16)},
            new HitWindow[0], 11, 14, Action.THRUST);
    /**
     * The clip rises to 0.66 and then falls back to 0.25, so the thrust starts but is pulled back
     * without any hit window.
     */
    private static final Definition RAW_FEINT = d(Action.FEINT, 15, 6, 8, 70, 0, "Thrust_Slash",
            new float[][]{{0,0},{6,0.64f},{8,0.66f},{15,0.25f}},
            new Key[]{k(0),k(6,"Spine",r(-3,-5,0),"Spine2",r(-4,-5,0),"RightForeArm",r(16,0,0),"Hips",t(0,-0.025f,-0.015f)),
            k(10,"RightForeArm",r(20,0,0),"LeftArm",r(-10,0,0)),k(15)}, new HitWindow[0], 10, 13, Action.SWEEP, Action.BACKHAND);

    // Scales all ticks of a definition to a new total length and sets its cooldown.
    private static Definition retime(Definition d, int total, int cooldown) {
        // For THRUST, f is 20/24, about 0.833. Curve ticks, key ticks and window bounds stay as
        // unrounded floats. The integer fields are rounded, so windup 8 becomes 7 and activeEnd 13
        // becomes 11.
        float f = (float) total / d.total();
        float[][] times = Arrays.stream(d.clipTime()).map(k -> new float[]{k[0] * f, k[1]}).toArray(float[][]::new);
        Key[] keys = Arrays.stream(d.keys()).map(k -> new Key(k.tick() * f, k.bones())).toArray(Key[]::new);
        HitWindow[] windows = Arrays.stream(d.windows()).map(w -> new HitWindow(w.start()*f, w.end()*f, w.multiplier())).toArray(HitWindow[]::new);
        return new Definition(d.action(), total, Math.round(d.windup()*f), Math.round(d.activeStart()*f), Math.round(d.activeEnd()*f),
                cooldown, d.moveFactor(), d.turnDegrees(), d.interruptible(), d.chainable(), d.damage(), d.clip(), times,
                keys, windows, Math.round(d.chainStart()*f), Math.round(d.chainEnd()*f), d.successors());
    }

    /**
     * The cooldown given here replaces the value passed to d; THRUST's 14 becomes 4.
     */
    public static final Definition THRUST = retime(RAW_THRUST, 20, 4);
    public static final Definition SWEEP = retime(RAW_SWEEP, 23, 5);
    public static final Definition BACKHAND = retime(RAW_BACKHAND, 22, 5);
    public static final Definition COMBO = retime(RAW_COMBO, 36, 24);
    public static final Definition HEAVY = retime(RAW_HEAVY, 35, 38);
    public static final Definition GUARD = retime(RAW_GUARD, 20, 42);
    public static final Definition DODGE = retime(RAW_DODGE, 14, 52);
    public static final Definition FEINT = retime(RAW_FEINT, 12, 72);
    public static final List<Definition> ALL = List.of(THRUST, SWEEP, GUARD, BACKHAND, COMBO, HEAVY, DODGE, FEINT);

    public static Definition get(Action a) {
        return switch (a) {
            case THRUST -> THRUST;
            case SWEEP -> SWEEP;
            case GUARD -> GUARD;
            case BACKHAND -> BACKHAND;
            case COMBO -> COMBO;
            case HEAVY -> HEAVY;
            case DODGE -> DODGE;
            case FEINT -> FEINT;
            default -> null;
        };
    }
    /**
     * Input is clamped to [0, 1] before easing with 3t² − 2t³, so smooth(0.5) is 0.5 and anything
     * past 1 stays 1.
     */
    public static float smooth(double t) { t = Math.max(0, Math.min(1, t)); return (float) (t * t * (3 - 2 * t)); }
    /**
     * keys must be sorted by tick. A t before the first key clamps to the first value, and a t
     * past the last key returns the last value. For retimed THRUST at t=5, the fraction between
     * 4.17 and 6.67 is 0.333, which eases to 0.259 and gives about 0.67.
     */
    public static float curve(float[][] keys, double t) {
        if (keys.length == 0) return 0;
        for (int i = 1; i < keys.length; i++) if (t < keys[i][0]) {
            float w = smooth((t - keys[i - 1][0]) / (keys[i][0] - keys[i - 1][0]));
            return keys[i - 1][1] + w * (keys[i][1] - keys[i - 1][1]);
        }
        return keys[keys.length - 1][1];
    }
    /**
     * The weight fades in over the first 4 ticks of age and fades out over the last fade ticks.
     * For THRUST, total is 20 and fade is 6, so age 17 gives 1 × (1 − 0.5) = 0.5.
     */
    public static float clipWeight(Definition d, double age) {
        int fade = Math.min(8, d.total() / 3);
        return smooth(age / 4.0) * (1f - smooth((age - (d.total() - fade)) / fade));
    }
}
