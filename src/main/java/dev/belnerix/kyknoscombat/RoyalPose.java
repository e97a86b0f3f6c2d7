/*
 * Poses a glTF skeleton through numbered phases: a seated stance that fades out, then a sword-arm
 * pointing stance that fades in, holds and fades out. Each stance is built on a scratch copy of
 * the pose and blended back into the live pose. Bones are found by name through a map built once
 * from the asset. The rotation helpers read freshly computed world matrices and write a node's
 * local rotation so that its world rotation changes by a given amount. After the seated blend, a
 * two-bone leg solver pins the feet where the incoming pose had them.
 */
package dev.belnerix.kyknoscombat;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

public final class RoyalPose {
    private final GltfAsset asset;
    /**
     * Scratch pose reused on every call, refilled from the incoming pose by CombatPose.copy before
     * each stance is built.
     */
    private final ModelPose target;
    /**
     * Maps bone name, with any "mixamorig:" prefix removed, to node index; if two nodes share a
     * name the later index wins, and looking up a name the asset lacks yields null, which throws
     * NullPointerException when unboxed.
     */
    private final Map<String, Integer> ids = new HashMap<>();

    public RoyalPose(GltfAsset gltfAsset) {
        asset = gltfAsset;
        target = new ModelPose(gltfAsset);
        for (int i = 0; i < gltfAsset.nodes().size(); i++) ids.put(gltfAsset.nodes().get(i).name().replace("mixamorig:", ""), i);
    }

    public void apply(ModelPose pose, int phase, double age) {
        // Phases 0 and 7 leave the pose untouched; for the others the two weights below decide
        // which stances contribute.
        if (phase == 0 || phase == 7) return;
        // World matrices of the incoming pose, taken before any change, supply the foot positions
        // and rotations the seated legs are pinned to.
        float[] planted = PoseTransforms.computeWorldMatrices(pose);
        CombatPose.copy(pose, target);
        // Seated weight is 1 in phase 1; in phase 2 it falls by smoothstep over 50 units of age,
        // e.g. age 25 gives 1 - 0.5 = 0.5; other phases give 0.
        float seated = phase == 1 ? 1.0F : phase == 2 ? 1.0F - smooth(age / 50.0D) : 0.0F;
        if (seated > 0.0F) {
            float[] original = PoseTransforms.computeWorldMatrices(target);
            // Foot world rotations are saved before the hips and legs move, so they can be
            // restored after the leg aims tilt the feet.
            Quaternionf leftFoot = new Matrix4f().set(original, ids.get("LeftFoot") * 16).getNormalizedRotation(new Quaternionf());
            Quaternionf rightFoot = new Matrix4f().set(original, ids.get("RightFoot") * 16).getNormalizedRotation(new Quaternionf());
            // Lowers the hips 0.44 on local Y and moves them 0.35 back on local Z.
            target.node(ids.get("Hips")).translation()[1] -= 0.44F;
            target.node(ids.get("Hips")).translation()[2] -= 0.35F;
            // Each aim recomputes world matrices, so thighs go before shins and the shin aims see
            // the moved knees.
            aim(target, "LeftUpLeg", "LeftLeg", new Vector3f(.12F, -.10F, 1.0F), 1.0F);
            aim(target, "RightUpLeg", "RightLeg", new Vector3f(-.12F, -.10F, 1.0F), 1.0F);
            aim(target, "LeftLeg", "LeftFoot", new Vector3f(0.0F, -1.0F, 0.0F), 1.0F);
            aim(target, "RightLeg", "RightFoot", new Vector3f(0.0F, -1.0F, 0.0F), 1.0F);
            setWorldRotation(target, ids.get("LeftFoot"), leftFoot);
            setWorldRotation(target, ids.get("RightFoot"), rightFoot);
            turnAxis(target, "Head", 12.0F, 0.0F, 0.0F);
            aim(target, "LeftArm", "LeftForeArm", new Vector3f(.25F, -1.0F, .10F), 1.0F);
            aim(target, "LeftForeArm", "LeftHand", new Vector3f(-.10F, -.20F, 1.0F), 1.0F);
            aim(target, "RightArm", "RightForeArm", new Vector3f(-.30F, -1.0F, .05F), 1.0F);
            aim(target, "RightForeArm", "RightHand", new Vector3f(.10F, -.20F, 1.0F), 1.0F);
            blade(target, new Vector3f(-.15F, .12F, 1.0F));
            CombatPose.blend(pose, target, seated);
            // The blend moves the feet, so each leg is re-solved to its foot's incoming position,
            // lifted by 0.012 times the seated weight, and the foot then gets its incoming world
            // rotation back.
            for (String leg : new String[] {"Left", "Right"}) {
                int foot = ids.get(leg + "Foot");
                Vector3f footPos = point(planted, foot);
                footPos.y += .012F * seated;
                Quaternionf flat = new Matrix4f().set(planted, foot * 16).getNormalizedRotation(new Quaternionf());
                solveLeg(pose, ids.get(leg + "UpLeg"), ids.get(leg + "Leg"), foot, footPos);
                setWorldRotation(pose, foot, flat);
            }
        }
        // Pointing weight rises over 35 units of age in phase 4, holds at 1 in phase 5 and falls
        // over 20 units in phase 6; it layers on top of the seated result.
        float pointing = phase == 4 ? smooth(age / 35.0D) : phase == 5 ? 1.0F : phase == 6 ? 1.0F - smooth(age / 20.0D) : 0.0F;
        if (pointing > 0.0F) {
            CombatPose.copy(pose, target);
            turnAxis(target, "Spine", -3.0F, -5.0F, 0.0F);
            aim(target, "RightArm", "RightForeArm", new Vector3f(-.10F, -.12F, 1.0F), 1.0F);
            aim(target, "RightForeArm", "RightHand", new Vector3f(.05F, .03F, 1.0F), 1.0F);
            blade(target, new Vector3f(.03F, 0.0F, 1.0F));
            CombatPose.blend(pose, target, pointing);
        }
    }

    /**
     * Places the knee by the law of cosines in the plane of the hip-to-target line and a pole bent
     * toward world +Z, turns the thigh onto that knee, then turns the shin onto the target.
     */
    private void solveLeg(ModelPose pose, int thigh, int knee, int foot, Vector3f end) {
        float[] world = PoseTransforms.computeWorldMatrices(pose);
        Vector3f hip = point(world, thigh);
        Vector3f kneePos = point(world, knee);
        Vector3f footPos = point(world, foot);
        float thighLength = hip.distance(kneePos), shinLength = kneePos.distance(footPos);
        Vector3f dir = new Vector3f(end).sub(hip);
        // Reach is clamped between 0.001 and just under full leg length, so the triangle always
        // closes and the division below never meets zero.
        float length = Math.max(.001F, Math.min(thighLength + shinLength - .0005F, dir.length()));
        dir.normalize();
        // Gives the distance from the hip along the reach line to the knee's projection; e.g.
        // thigh 0.4, shin 0.4 and reach 0.6 give (0.16 - 0.16 + 0.36) / 1.2 = 0.3, and height
        // sqrt(0.16 - 0.09) ≈ 0.265.
        float along = (thighLength * thighLength - shinLength * shinLength + length * length) / (2.0F * length);
        float height = (float) Math.sqrt(Math.max(0.0F, thighLength * thighLength - along * along));
        // Removes the reach line's component from +Z; when the leg points almost along Z the
        // remainder is tiny and +X is used instead.
        Vector3f pole = new Vector3f(0.0F, 0.0F, 1.0F).sub(new Vector3f(dir).mul(dir.z));
        if (pole.lengthSquared() < .001F) pole.set(1.0F, 0.0F, 0.0F);
        pole.normalize();
        Vector3f desired = new Vector3f(hip).add(new Vector3f(dir).mul(along)).add(pole.mul(height));
        turn(pose, thigh, world, new Quaternionf().rotationTo(kneePos.sub(hip).normalize(), desired.sub(hip).normalize()));
        // Recomputed because turning the thigh moved the knee and foot.
        world = PoseTransforms.computeWorldMatrices(pose);
        kneePos = point(world, knee);
        turn(pose, knee, world, new Quaternionf().rotationTo(point(world, foot).sub(kneePos).normalize(),
                new Vector3f(end).sub(kneePos).normalize()));
    }

    /**
     * Turns RightHand so the heel-to-tip span from WeaponSocket.localBlade points along direction.
     */
    private void blade(ModelPose pose, Vector3f direction) {
        float[] world = PoseTransforms.computeWorldMatrices(pose);
        WeaponSocket.Blade blade = WeaponSocket.localBlade(world);
        Vector3f span = new Vector3f((float) (blade.tip().f_82479_ - blade.heel().f_82479_),
                (float) (blade.tip().f_82480_ - blade.heel().f_82480_),
                (float) (blade.tip().f_82481_ - blade.heel().f_82481_));
        turn(pose, ids.get("RightHand"), world, new Quaternionf().rotationTo(span.normalize(), direction.normalize()));
    }

    /**
     * Weight slerps from no turn at 0 to the full turn at 1; every caller passes 1.
     */
    private void aim(ModelPose pose, String bone, String child, Vector3f direction, float weight) {
        int index = ids.get(bone); float[] world = PoseTransforms.computeWorldMatrices(pose);
        Quaternionf delta = new Quaternionf().rotationTo(point(world, ids.get(child)).sub(point(world, index)).normalize(), direction.normalize());
        turn(pose, index, world, new Quaternionf().slerp(delta, weight));
    }

    /**
     * Applies an XYZ Euler rotation given in degrees as a world-space turn.
     */
    private void turnAxis(ModelPose pose, String bone, float x, float y, float z) {
        turn(pose, ids.get(bone), PoseTransforms.computeWorldMatrices(pose),
                new Quaternionf().rotationXYZ((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z)));
    }

    /**
     * The local rotation is the inverse parent world rotation times the wanted world rotation; a
     * root takes it unchanged.
     */
    private void setWorldRotation(ModelPose pose, int node, Quaternionf world) {
        float[] worldMatrices = PoseTransforms.computeWorldMatrices(pose);
        int parent = asset.nodes().get(node).parent();
        Quaternionf local = parent < 0 ? new Quaternionf() : new Matrix4f().set(worldMatrices, parent * 16)
                .getNormalizedRotation(new Quaternionf()).conjugate();
        put(pose, node, local.mul(world));
    }

    /**
     * Local rotation becomes inverse(parent world) × delta × node world, so the world rotation
     * becomes delta applied on top of the current one; world must match the current pose.
     */
    private void turn(ModelPose pose, int node, float[] world, Quaternionf delta) {
        int parent = asset.nodes().get(node).parent();
        Quaternionf local = parent < 0 ? new Quaternionf() : new Matrix4f().set(world, parent * 16)
                .getNormalizedRotation(new Quaternionf()).conjugate();
        put(pose, node, local.mul(delta).mul(new Matrix4f().set(world, node * 16).getNormalizedRotation(new Quaternionf())));
    }

    /**
     * Normalizes q in place and writes it out in x, y, z, w order.
     */
    private static void put(ModelPose pose, int node, Quaternionf q) {
        float[] rot = pose.node(node).rotation();
        q.normalize();
        rot[0] = q.x; rot[1] = q.y; rot[2] = q.z; rot[3] = q.w;
    }

    /**
     * Each node takes 16 floats; entries 12 to 14 of that block are the translation column in
     * JOML's column-major layout.
     */
    private static Vector3f point(float[] world, int node) {
        return new Vector3f(world[node * 16 + 12], world[node * 16 + 13], world[node * 16 + 14]);
    }

    /**
     * Clamps to [0, 1] and returns 3t² - 2t³, so 0.5 maps to 0.5 and 0.25 to 0.15625.
     */
    private static float smooth(double value) {
        float clamped = (float) Math.max(0.0D, Math.min(1.0D, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
