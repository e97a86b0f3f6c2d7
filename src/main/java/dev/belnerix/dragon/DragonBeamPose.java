/*
 * Computes a neck-and-head pose for the dragon's beam attack and finds a beam elevation that makes
 * the mouth point at a target. sample blends two per-bone pitch tables over the charge-up and adds
 * a correction so the pitches sum to the ray's pitch. It then chains matrix steps bone by bone to
 * get the joint positions, the mouth and the beam direction. aim calls sample through error as it
 * searches elevations, so both use the same bone geometry.
 */
package dev.belnerix.dragon;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DragonBeamPose {
    /**
     * Lists the eight bones in the same order as the CHARGE, HOLD and WEIGHTS entries and a
     * Frame's pitch array; index 7 is the head.
     */
    public static final String[] BONES =
            {"neck_01", "neck_02", "neck_03", "neck_04", "neck_05", "neck_06", "neck_07", "head"};
    /**
     * Per-bone pitch in degrees at the start of charging; HOLD is the pose once charging ends or
     * the beam fires. The entries sum to -2 and 8 degrees, and sample replaces that sum with the
     * aim pitch.
     */
    private static final float[] CHARGE = {12, 15, 16, 9, -15, -25, -21, 7};
    private static final float[] HOLD = {12, 18, 19, 12, -12, -27, -28, 14};
    /**
     * These weights total exactly 1.0, so the whole correction is spread over the bones and the
     * corrected pitches sum to the negated desired pitch.
     */
    private static final float[] WEIGHTS = {0.05F, 0.05F, 0.08F, 0.12F, 0.15F, 0.18F, 0.17F, 0.2F};

    /**
     * pitch and yaw are in radians; points has 11 entries: the mouth, one unit ahead of the mouth,
     * the head point, the neck base, then the joints after bones 0 to 6.
     */
    public record Frame(float[] pitch, float yaw, Vec3 mouth, Vec3 direction, Vec3[] points) {}

    public static boolean active(ColchianDragon d) {
        DragonAction action = d.action();
        return action == DragonAction.BEAM_CHARGE || action == DragonAction.BEAM_ACTIVE;
    }

    public static Frame sample(ColchianDragon d, float partial) {
        float yaw = d.m_9236_().f_46443_ ? Mth.m_14189_(partial, d.f_20884_, d.f_20883_) : d.m_146908_();
        Vec3 direction = d.beamDirection(partial);
        Vec3 origin = d.m_9236_().f_46443_ ? d.m_20318_(partial) : d.m_20182_();
        return sample(d, yaw, direction, origin, d.actionAge() + partial);
    }

    public static Frame sample(ColchianDragon d, float yaw, Vec3 direction, Vec3 origin, float age) {
        return sample(d.action() == DragonAction.BEAM_ACTIVE, yaw, direction, origin, age);
    }

    public static Frame sample(
            boolean active, float yaw, Vec3 direction, Vec3 origin, float age) {
        Vec3 ray = direction;
        if (ray.m_82556_() < 1.0e-8D) {
            ray = new Vec3(0, 0, 1).m_82524_((float) -Math.toRadians(yaw));
        }
        ray = ray.m_82541_();
        float localYaw = Mth.m_14177_((float) Math.toDegrees(Math.atan2(-ray.f_82479_, ray.f_82481_)) - yaw);
        float desiredPitch = (float) -Math.toDegrees(Math.atan2(ray.f_82480_, ray.m_165924_()));
        // Smoothstep over 32 ticks: age 8 gives a raw 0.25 that eases to 0.15625, and age 16 gives
        // 0.5; a firing beam goes straight to the HOLD pose.
        float t = active ? 1.0F : Mth.m_14036_(age / 32.0F, 0.0F, 1.0F);
        t = t * t * (3.0F - 2.0F * t);
        float[] pitch = new float[8];
        float sum = 0.0F;
        for (int i = 0; i < 8; i++) {
            pitch[i] = Mth.m_14179_(t, CHARGE[i], HOLD[i]);
            sum += pitch[i];
        }
        // Example: a level ray (desiredPitch 0) at t = 0 gives sum -2 and correction +2, so the
        // head gains 0.4 degrees and neck_01 gains 0.1 before conversion to radians.
        float correction = -desiredPitch - sum;
        for (int i = 0; i < 8; i++) {
            pitch[i] = (pitch[i] + correction * WEIGHTS[i]) * 0.017453292F;
        }
        float neckYaw = -localYaw * 0.017453292F;
        // Starts at the neck base, 1.125 above the origin and turned to the body's yaw; each later
        // bone steps 0.75 along -Z before its own pitch, and only the first bone also takes the
        // neck yaw.
        Matrix4f pose = new Matrix4f()
                .rotationY((180.0F - yaw) * 0.017453292F)
                .translate(0.0F, 1.125F, 0.0F);
        Vec3[] points = new Vec3[11];
        points[3] = origin.m_82520_(0, 1.125, 0);
        for (int i = 0; i < 8; i++) {
            if (i > 0) {
                pose.translate(0.0F, 0.0F, -0.75F);
            }
            if (i == 0) {
                pose.rotateY(neckYaw);
            }
            pose.rotateX(pitch[i]);
            // The head bone writes no joint point; its final matrix places the mouth, the forward
            // direction and the head point below.
            if (i < 7) {
                Vector3f p = pose.transformPosition(new Vector3f());
                points[4 + i] = origin.m_82520_(p.x, p.y, p.z);
            }
        }
        Vector3f mouth = pose.transformPosition(new Vector3f(0.0F, -0.125F, -1.875F));
        Vector3f forward = pose.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        points[0] = origin.m_82520_(mouth.x, mouth.y, mouth.z);
        points[1] = points[0].m_82549_(new Vec3(forward));
        Vector3f head = pose.transformPosition(new Vector3f(0.0F, 0.625F, -0.75F));
        points[2] = origin.m_82520_(head.x, head.y, head.z);
        return new Frame(pitch, neckYaw, points[0], new Vec3(forward), points);
    }

    /**
     * Samples the pose one tick ahead of the current action age, using the current position and
     * yaw without interpolation.
     */
    public static Vec3 aim(ColchianDragon d, Vec3 target) {
        return aim(d.m_20182_(), d.m_146908_(), target, d.action() == DragonAction.BEAM_ACTIVE,
                d.actionAge() + 1);
    }

    // Scans beam elevations for sign changes of the aiming error, bisects each, and keeps the
    // forward-facing solution closest to the direct elevation toward the target.
    public static Vec3 aim(Vec3 origin, float yaw, Vec3 target, boolean active, float age) {
        Vec3 delta = target.m_82546_(origin).m_82542_(1.0D, 0.0D, 1.0D);
        double horizontal = delta.m_82553_();
        Vec3 side = horizontal > 1.0e-6D
                ? delta.m_82490_(1.0D / horizontal)
                : new Vec3(0.0D, 0.0D, 1.0D).m_82524_(-yaw * 0.017453292F);
        // Direct elevation from neck-base height to the target; horizontal is floored at 0.01 so a
        // target straight overhead still gives a finite angle. If no root passes the check below,
        // the clamped seed ray is returned.
        double endpointAngle = Math.atan2(target.f_82480_ - origin.f_82480_ - 1.125D, Math.max(0.01D, horizontal));
        double seed = Mth.m_14008_(endpointAngle, Math.toRadians(-80.0D), Math.toRadians(80.0D));
        Vec3 best = ray(side, seed);
        double bestCost = Double.POSITIVE_INFINITY;
        double lower = Math.toRadians(-80.0D);
        double lowerValue = error(origin, yaw, target, active, age, side, lower);
        // Seventeen elevations from -80 to 80 degrees in 10-degree steps; each interval whose ends
        // differ in sign or reach zero is bisected 14 times, which narrows it to about 0.0006
        // degrees.
        for (int i = 1; i <= 16; i++) {
            double upper = Math.toRadians(-80.0D + i * 10.0D);
            double upperValue = error(origin, yaw, target, active, age, side, upper);
            if (lowerValue * upperValue <= 0.0D) {
                double a = lower;
                double b = upper;
                double av = lowerValue;
                for (int step = 0; step < 14; step++) {
                    double m = 0.5D * (a + b);
                    double mv = error(origin, yaw, target, active, age, side, m);
                    if (av * mv <= 0.0D) {
                        b = m;
                    } else {
                        a = m;
                        av = mv;
                    }
                }
                double root = 0.5D * (a + b);
                Vec3 candidate = ray(side, root);
                Frame frame = sample(active, yaw, candidate, origin, age);
                Vec3 toTarget = target.m_82546_(frame.mouth());
                double cost = Math.abs(root - endpointAngle);
                if (toTarget.m_82526_(candidate) > 0.1D && cost < bestCost) {
                    best = candidate;
                    bestCost = cost;
                }
            }
            lower = upper;
            lowerValue = upperValue;
        }
        return best;
    }

    private static Vec3 ray(Vec3 side, double angle) {
        return side.m_82490_(Math.cos(angle)).m_82520_(0.0D, Math.sin(angle), 0.0D);
    }

    /**
     * Builds the pose that would fire at this elevation and measures the mouth-to-target offset
     * against the ray in the vertical plane through side; the result is zero where the ray from
     * the mouth lines up with the target.
     */
    private static double error(
            Vec3 origin, float yaw, Vec3 target, boolean active, float age, Vec3 side, double angle) {
        Frame frame = sample(active, yaw, ray(side, angle), origin, age);
        Vec3 toTarget = target.m_82546_(frame.mouth());
        return toTarget.f_82480_ * Math.cos(angle) - toTarget.m_82526_(side) * Math.sin(angle);
    }

    private DragonBeamPose() {}
}
