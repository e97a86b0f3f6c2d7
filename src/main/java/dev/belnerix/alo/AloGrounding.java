/*
 * Keeps both soles of an idle model on the ground by bending only its leg joints. Once per game
 * tick, it skins a fixed set of sole vertices through the current pose and finds each foot's
 * lowest vertex. It then ray-casts down at that vertex's world position and records how far the
 * surface lies from the sole. These per-foot targets ease into corrections. A shared pelvis offset
 * follows the lower foot, and each leg's remaining offset is solved as a two-bone chain through
 * rotation overrides on hip, knee and ankle. apply calls reset first, so earlier overrides are
 * cleared before new ones are written.
 */
package dev.belnerix.alo;

import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitiveAccess;

/**
 * This is not full IK. It compensates only the rigid hip-knee-ankle chain so idle Alo keeps
 * BOTH soles on the boxels without moving the authored root, spine, arms, or head.
 */
public final class AloGrounding {
    /**
     * Read once at class load; any property value other than "true", ignoring case, disables
     * grounding.
     */
    public static final boolean ENABLED =
            Boolean.parseBoolean(System.getProperty("belnerix.aloGrounding", "true"));

    // Model units to world units.
    private static final float SCALE = 2.05f;
    /**
     * Vertex indices into the first primitive, one row per foot in the same order as LEGS.
     */
    private static final int[][] SOLE = {{24501, 24504, 24601, 24612, 24613, 24826, 25110, 50534, 50567}, {24524, 25103, 52230, 52304, 52574, 53346, 53354, 53424, 53474}};
    // Left and right leg node indices, hip -> knee -> ankle.
    private static final int[][] LEGS = {{21, 20, 19}, {26, 25, 24}};
    private final GltfInstance instance;
    private final float[] positions;
    /**
     * Four weights and four joint indices per vertex, matching the strides used in lowest.
     */
    private final float[] weights;
    private final int[] joints;
    /**
     * Per-foot offset in world units from the latest sample; zero while unsupported.
     */
    private final double[] target = {0, 0};
    private final double[] correction = {0, 0};
    /**
     * pelvis is the eased shared offset in world units; standing sums idle seconds.
     */
    private double pelvis, standing;
    private boolean overridden;
    /**
     * Rays run once per tick however many frames pass; MIN_VALUE forces a new sample.
     */
    private int sampledTick = Integer.MIN_VALUE;
    public long rays;
    public double leftGap, rightGap;
    public boolean supported;

    public AloGrounding(GltfInstance instance) {
        this.instance = instance;
        // Only the first mesh's first primitive is read, so SOLE must index its vertices.
        GltfPrimitive p = instance.asset().meshes().get(0).primitives().get(0);
        positions = GltfPrimitiveAccess.positions(p);
        weights = GltfPrimitiveAccess.weights(p);
        joints = GltfPrimitiveAccess.joints(p);
    }

    public void reset() {
        // With CALL_CACHE on, clearing is skipped when no override was written since the last
        // clear.
        if (AloAnimations.CALL_CACHE && !overridden) return;
        for (int[] leg : LEGS) for (int n : leg) instance.nodes().node(n).clearTransformOverrides();
        overridden = false;
    }

    /** Bends the legs to meet the ground while idle. Returns the new soft-contact lift. */
    public double apply(AloEntity entity, String clip, double dt, double originalLift) {
        reset();
        boolean idle = ENABLED && "Alo_Guard_Hold".equals(clip) && entity.m_20096_()
                && entity.m_6084_() && entity.m_20184_().m_165925_() < 4.0e-4;
        if (!idle) {
            // Leaving idle drops all state, so the next idle starts from zero offsets and a fresh
            // sample.
            standing = pelvis = 0;
            target[0] = target[1] = correction[0] = correction[1] = 0;
            supported = false;
            sampledTick = Integer.MIN_VALUE;
            return originalLift;
        }
        // Each frame adds at most 0.1 s, so one long frame cannot skip the roughly 0.30 s wait
        // before bending.
        standing += Math.min(dt, 0.1);
        if (standing < 0.30) return originalLift;

        ModelPose pose = instance.animations().pose();
        long rev = instance.animations().poseRevision();
        if (sampledTick != entity.f_19797_) {
            sampledTick = entity.f_19797_;
            float[] palette = instance.nodes().computeSkinPaletteView(instance.asset().skins().get(0),
                    28, pose, rev);
            supported = true;
            for (int foot = 0; foot < 2; foot++) {
                Vector3f low = lowest(foot, palette);
                // Rotates the sole's model x and z by the negated angle, converted from degrees,
                // and scales them into world units.
                double yaw = Math.toRadians(-entity.m_146908_());
                double c = Math.cos(yaw), s = Math.sin(yaw);
                double wx = entity.m_20185_() + (c * low.x + s * low.z) * SCALE;
                double wz = entity.m_20189_() + (-s * low.x + c * low.z) * SCALE;
                // The ray spans from 0.60 above to 0.65 below the value from m_20186_, tests
                // collision shapes and ignores fluids.
                BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(
                        new Vec3(wx, entity.m_20186_() + 0.60, wz),
                        new Vec3(wx, entity.m_20186_() - 0.65, wz),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
                rays++;
                // Only a hit on an upward face with m_82436_ false counts; anything else yields
                // NaN.
                double surface = hit.m_6662_() != HitResult.Type.MISS && !hit.m_82436_()
                        && hit.m_82434_() == Direction.UP ? hit.m_82450_().f_82480_ : Double.NaN;
                double bindSole = entity.m_20186_() + (low.y + originalLift) * SCALE;
                double delta = Double.isFinite(surface) ? surface - bindSole : Double.NaN;
                // The gap is the negated delta, so it is positive when the surface lies below the
                // sole.
                if (foot == 0) leftGap = -delta; else rightGap = -delta;
                // A miss, or a jump of more than 0.60 world units, marks the stance unsupported.
                if (!Double.isFinite(delta) || Math.abs(delta) > 0.60) {
                    supported = false;
                    target[foot] = 0;
                } else target[foot] = delta;
            }
            // If either foot fails, both targets become zero, so the legs ease back together
            // instead of one bending alone.
            if (!supported) target[0] = target[1] = 0;
        }
        // Frame-rate independent easing: at dt 0.05, smooth is 1 - e^-0.4 ≈ 0.33, closing a third
        // of the gap.
        double smooth = 1.0 - Math.exp(-8.0 * Math.min(dt, 0.1));
        for (int k = 0; k < 2; k++) correction[k] += (target[k] - correction[k]) * smooth;
        // The pelvis follows the lower foot within [-0.30, 0.16]; with corrections -0.10 and
        // -0.02, once settled the left leg gets 0 and the right +0.08.
        double wanted = Math.max(-0.30, Math.min(0.16, Math.min(correction[0], correction[1])));
        pelvis += (wanted - pelvis) * smooth;
        for (int k = 0; k < 2; k++) solve(LEGS[k], (correction[k] - pelvis) / SCALE);
        return originalLift + pelvis / SCALE;
    }

    /**
     * Blends each vertex through up to four joint matrices by weight, reading a column-major
     * palette of 16 floats per joint, and keeps the vertex with the smallest skinned y.
     */
    private Vector3f lowest(int side, float[] palette) {
        Vector3f low = new Vector3f(0, Float.POSITIVE_INFINITY, 0);
        for (int v : SOLE[side]) {
            float x = 0, y = 0, z = 0;
            float px = positions[v * 3], py = positions[v * 3 + 1], pz = positions[v * 3 + 2];
            for (int k = 0; k < 4; k++) {
                int n = joints[v * 4 + k] * 16;
                float w = weights[v * 4 + k];
                x += w * (palette[n] * px + palette[n + 4] * py + palette[n + 8] * pz + palette[n + 12]);
                y += w * (palette[n + 1] * px + palette[n + 5] * py + palette[n + 9] * pz + palette[n + 13]);
                z += w * (palette[n + 2] * px + palette[n + 6] * py + palette[n + 10] * pz + palette[n + 14]);
            }
            if (y < low.y) low.set(x, y, z);
        }
        return low;
    }

    private float[] world() {
        return instance.nodes().computeWorldMatricesView(instance.animations().pose(), instance.animations().poseRevision());
    }

    private static Vector3f pos(float[] w, int n) {
        return new Vector3f(w[n * 16 + 12], w[n * 16 + 13], w[n * 16 + 14]);
    }

    private static Quaternionf rotation(float[] w, int n) {
        return new Matrix4f().set(w, n * 16).getNormalizedRotation(new Quaternionf());
    }

    /**
     * Turns a world rotation into a parent-local one by premultiplying the inverse of the parent's
     * world rotation; a node without a parent uses it directly.
     */
    private void worldRotation(int n, Quaternionf q) {
        int parent = instance.asset().nodes().get(n).parent();
        Quaternionf local = parent < 0 ? q : rotation(world(), parent).invert().mul(q);
        instance.nodes().node(n).rotation(local.x, local.y, local.z, local.w);
        overridden = true;
    }

    private void align(int joint, Vector3f before, Vector3f after) {
        if (before.lengthSquared() < 1.0e-8 || after.lengthSquared() < 1.0e-8) return;
        Quaternionf delta = new Quaternionf().rotationTo(before, after);
        float angle = delta.angle();
        // Caps each turn at 40 degrees: a 60 degree turn slerps from identity by 2/3.
        if (angle > Math.toRadians(40)) delta = new Quaternionf().slerp(delta, (float) (Math.toRadians(40) / angle));
        worldRotation(joint, delta.mul(rotation(world(), joint)));
    }

    private void solve(int[] leg, double dy) {
        if (Math.abs(dy) < 1.0e-4) return;
        float[] w = world();
        Vector3f hip = pos(w, leg[0]), knee = pos(w, leg[1]), ankle = pos(w, leg[2]);
        // Saved so the ankle's world orientation can be restored after the hip and knee turn,
        // keeping the sole's angle.
        Quaternionf footRotation = rotation(w, leg[2]);
        float l1 = hip.distance(knee), l2 = knee.distance(ankle);
        Vector3f goal = new Vector3f(ankle).add(0, (float) dy, 0);
        Vector3f toward = new Vector3f(goal).sub(hip);
        float length = toward.length();
        if (length < 1.0e-5) return;
        toward.div(length);
        float epsilon = 2.0e-3f;
        // Clamps the reach so a triangle exists; with l1 0.4 and l2 0.35 it stays within [0.052,
        // 0.748].
        length = Math.max(Math.abs(l1 - l2) + epsilon, Math.min(l1 + l2 - epsilon, length));
        goal.set(toward).mul(length).add(hip);

        Vector3f bend = new Vector3f(knee).sub(hip);
        // Keeps only the knee's offset perpendicular to the hip-goal line, so the knee bends the
        // way it already does; a straight leg has none and is left alone.
        bend.fma(-bend.dot(toward), toward);
        if (bend.lengthSquared() < 1.0e-7) return;
        bend.normalize();
        // Law of cosines: with l1 = l2 = 0.4 and length 0.6, along is 0.3 and across is about
        // 0.265.
        float along = (l1 * l1 - l2 * l2 + length * length) / (2 * length);
        float across = (float) Math.sqrt(Math.max(0, l1 * l1 - along * along));
        Vector3f desiredKnee = new Vector3f(toward).mul(along).fma(across, bend).add(hip);

        align(leg[0], new Vector3f(knee).sub(hip), new Vector3f(desiredKnee).sub(hip));
        // The hip override moved the knee and ankle, so their positions are read again.
        w = world();
        knee = pos(w, leg[1]);
        ankle = pos(w, leg[2]);
        align(leg[1], new Vector3f(ankle).sub(knee), new Vector3f(goal).sub(knee));
        worldRotation(leg[2], footRotation);
    }
}
