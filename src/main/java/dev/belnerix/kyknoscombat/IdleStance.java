/*
 * Builds a fixed idle pose from frame 0 of the breathing clip and stores it as per-node rotation
 * offsets, which apply later layers onto any pose. The constructor blends core joints toward the
 * bind pose, aims several bones along set directions, turns the blade to a set direction, and
 * keeps only the offsets that differ from frame 0. apply slerps each offset by a weight, then
 * corrects the vertical translation of node 27 so the lowest of four nodes keeps its height.
 */
package dev.belnerix.kyknoscombat;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;
import org.lytharalab.gfbs.gltf.core.animation.AnimationEvaluator;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

/** Idle pose stored as rotation offsets from the first frame of the breathing clip. */
public final class IdleStance {
    /**
     * One entry per node, null where the idle pose leaves that node's rotation unchanged; apply
     * skips the null entries.
     */
    private final Quaternionf[] offsets;

    public IdleStance(GltfAsset asset) {
        offsets = new Quaternionf[asset.nodes().size()];
        ModelPose reference = new ModelPose(asset);
        AnimationEvaluator.apply(asset.animation("test_idle_breathing").orElseThrow(), 0.0D, reference);
        ModelPose target = new ModelPose(asset); CombatPose.copy(reference, target);

        ModelPose bind = new ModelPose(asset);
        // Blend core joints part of the way toward the bind pose.
        for (int n : new int[] {2, 3, 14, 15, 16, 19, 20, 21, 24, 25, 26, 27}) {
            // A slerp factor of 0.70 or 0.85 moves the rotation that share of the way from frame 0
            // toward the bind pose.
            put(target, n, rotation(reference, n).slerp(rotation(bind, n),
                    n == 2 || n == 3 ? 0.70F : 0.85F));
        }
        // Point selected bones at fixed directions toward their child joints.
        aim(asset, target, 12, 11, new Vector3f(-0.14F, -1.0F, 0.035F));
        // Each aim recomputes world matrices from the current target, so every aim sees the bones
        // already turned by the ones before it, and reordering these calls changes the result.
        aim(asset, target, 11, 10, new Vector3f(-0.04F, -1.0F, 0.12F));
        aim(asset, target, 7, 6, new Vector3f(0.14F, -1.0F, 0.035F));
        aim(asset, target, 6, 5, new Vector3f(0.04F, -1.0F, 0.10F));
        aim(asset, target, 5, 4, new Vector3f(0.02F, -1.0F, 0.06F));

        float[] world = PoseTransforms.computeWorldMatrices(target);
        // The blade direction is measured on the already aimed pose, so the turn of bone 10
        // accounts for every earlier change.
        WeaponSocket.Blade blade = WeaponSocket.localBlade(world);
        Vector3f current = new Vector3f((float) (blade.tip().f_82479_ - blade.heel().f_82479_),
                (float) (blade.tip().f_82480_ - blade.heel().f_82480_),
                (float) (blade.tip().f_82481_ - blade.heel().f_82481_));
        // Turn bone 10 so the blade points along a fixed model-space direction.
        turn(asset, target, 10, world,
                new Quaternionf().rotationTo(current.normalize(), new Vector3f(-0.22F, -1.0F, 0.08F).normalize()));

        for (int n = 0; n < offsets.length; n++) {
            // The offset is the inverse of frame 0's rotation times the target rotation, so
            // multiplying it onto a frame-0 rotation reproduces the target.
            Quaternionf delta = rotation(reference, n).conjugate().mul(rotation(target, n)).normalize();
            // A |w| of at least 0.9999999 means almost no rotation, so that node keeps a null
            // offset.
            if (Math.abs(delta.w) < 0.9999999F) offsets[n] = delta;
        }
    }

    private static Quaternionf rotation(ModelPose pose, int n) {
        float[] q = pose.node(n).rotation();
        return new Quaternionf(q[0], q[1], q[2], q[3]);
    }

    private static void put(ModelPose pose, int n, Quaternionf q) {
        float[] r = pose.node(n).rotation();
        q.normalize();
        r[0] = q.x; r[1] = q.y; r[2] = q.z; r[3] = q.w;
    }

    private static Vector3f point(float[] world, int n) {
        return new Vector3f(world[n * 16 + 12], world[n * 16 + 13], world[n * 16 + 14]);
    }

    private static void aim(GltfAsset asset, ModelPose pose, int n, int child, Vector3f target) {
        float[] world = PoseTransforms.computeWorldMatrices(pose);
        turn(asset, pose, n, world, new Quaternionf().rotationTo(
                point(world, child).sub(point(world, n)).normalize(), target.normalize()));
    }

    private static void turn(GltfAsset asset, ModelPose pose, int n, float[] world, Quaternionf delta) {
        // The delta is given in model space, and the node's local rotation is rewritten as the
        // inverse of its parent's world rotation, times delta, times the node's current world
        // rotation.
        Quaternionf parent = new Matrix4f().set(world, asset.nodes().get(n).parent() * 16)
                .getNormalizedRotation(new Quaternionf());
        Quaternionf current = new Matrix4f().set(world, n * 16).getNormalizedRotation(new Quaternionf());
        put(pose, n, parent.conjugate().mul(delta).mul(current));
    }

    public void apply(ModelPose pose, float weight) {
        // A weight of 0 or less leaves the pose untouched, 1 applies each full offset, and values
        // in between slerp from no rotation toward the offset.
        if (weight <= 0.0F) return;
        float floor = floor(PoseTransforms.computeWorldMatrices(pose));
        for (int i = 0; i < offsets.length; i++) if (offsets[i] != null) {
            put(pose, i, rotation(pose, i).mul(new Quaternionf().slerp(offsets[i], weight)));
        }
        // The lowest height is measured before and after the rotations, and node 27 is shifted by
        // the difference: a height of 0.02 before and 0.10 after moves it by -0.08.
        pose.node(27).translation()[1] += floor - floor(PoseTransforms.computeWorldMatrices(pose));
    }

    // Lowest world height among nodes 18, 19, 23 and 24.
    private static float floor(float[] world) {
        return Math.min(Math.min(world[19 * 16 + 13], world[24 * 16 + 13]),
                Math.min(world[18 * 16 + 13], world[23 * 16 + 13]));
    }
}
