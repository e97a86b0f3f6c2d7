/*
 * Builds a procedural combat pose from the incoming animation pose, one shape per phase code.
 * apply copies the pose into a scratch ModelPose and records world matrices before any edit. It
 * then lowers the hips, bends spine and head, and re-solves each leg so the feet keep or offset
 * their earlier ankle positions. Next it aims the arms and turns the right hand to line up the
 * blade, then blends the result back into the caller's pose. Each helper recomputes world matrices
 * because every rotation depends on the edits made before it.
 */
package dev.belnerix.kyknoscombat;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

public final class TidePose {
  private final GltfAsset asset;
  private final ModelPose target;
  /**
   * Node names with the "mixamorig:" prefix stripped, mapped to node indices; a missing bone makes
   * later ids.get calls unbox null.
   */
  private final Map<String, Integer> ids = new HashMap<>();

  public TidePose(GltfAsset asset) {
    this.asset = asset;
    this.target = new ModelPose(asset);
    for (int i = 0; i < asset.nodes().size(); i++) {
      ids.put(asset.nodes().get(i).name().replace("mixamorig:", ""), i);
    }
  }

  public void apply(
      ModelPose pose, int phase, double age, float ascent, float forward, float strafe,
      boolean grounded) {
    // Phase 0 leaves the caller's pose untouched; phases 1 and 3 are charged, 3 and 4 solar, 5
    // impact, and any other value takes the non-charged, non-impact branches.
    if (phase == 0) {
      return;
    }
    CombatPose.copy(pose, target);
    // Ankle positions and foot rotations are read from this pre-edit snapshot, so the feet stay
    // put while the hips and spine move.
    float[] before = PoseTransforms.computeWorldMatrices(target);
    boolean charged = phase == 1 || phase == 3;
    boolean solar = phase == 3 || phase == 4;
    boolean impact = phase == 5;
    // Example: age 4.5 gives smooth(0.5) = 0.5, so a non-solar charge crouches 0.205 * 0.5 =
    // 0.1025.
    float gather = charged ? smooth(age / 9.0) : 1.0F;
    float recover = impact ? 1.0F - smooth(age / 8.0) : 1.0F;
    float launch = 1.0F - smooth(age / 2.4);
    float rise = smooth((ascent + 0.04) / 0.45);
    float fall = smooth((-ascent - 0.02) / 0.5);
    float crouch = charged ? (solar ? 0.075F : 0.205F) * gather
        : impact ? 0.19F * (1.0F - smooth(age / 8.0))
        : (solar ? 0.075F : 0.205F) * launch;
    float[] hips = target.node(ids.get("Hips")).translation();
    hips[1] -= crouch;
    hips[2] += charged ? 0.035F * gather : 0.0F;
    float fold = charged ? 14.0F * gather : impact ? 13.0F * recover
        : solar ? 4.0F : 5.0F + Math.min(16.0F, Math.abs(forward) * 40.0F);
    turnAxis(target, "Spine", fold * 0.60F, 0.0F, -strafe * 15.0F);
    turnAxis(target, "Spine1", fold * 0.40F, 0.0F, 0.0F);
    turnAxis(target, "Head", -fold * 0.65F, 0.0F, 0.0F);

    for (String side : new String[] {"Left", "Right"}) {
      int foot = ids.get(side + "Foot");
      int thigh = ids.get(side + "UpLeg");
      int shin = ids.get(side + "Leg");
      Vector3f ankle = point(before, foot);
      Quaternionf source = new Matrix4f().set(before, foot * 16).getNormalizedRotation(new Quaternionf());
      // Only airborne frames outside charge and impact lift and spread the ankles; grounded frames
      // keep the snapshot position.
      if (!charged && !impact && !grounded) {
        float tuck = (solar ? 0.13F : 0.27F) * rise * (1.0F - launch)
            + 0.10F * (1.0F - rise) * (1.0F - fall);
        ankle.y += tuck;
        ankle.z += (side.equals("Left") ? 0.12F : -0.07F) * (1.0F - launch) * (1.0F - fall)
            + 0.07F * rise;
        ankle.x += (side.equals("Left") ? 1 : -1) * (0.025F + 0.045F * fall);
      }
      solveLeg(target, thigh, shin, foot, ankle);
      // Restores the snapshot foot orientation after the leg chain has been rotated.
      setWorldRotation(target, foot, source);
    }

    // Weight for the arm aims and blade turn: it grows with gather while charging, shrinks with
    // recover on impact, and is full otherwise.
    float stance = charged ? gather : impact ? recover : 1.0F;
    aim(target, "RightArm", "RightForeArm", new Vector3f(-0.20F, -0.82F, charged ? -0.40F : solar ? -0.12F : -0.20F), stance);
    aim(target, "RightForeArm", "RightHand", new Vector3f(-0.10F, charged ? -0.25F : 0.22F, charged ? -0.85F : 0.85F), stance);
    aim(target, "LeftArm", "LeftForeArm", new Vector3f(0.60F, -0.45F, charged ? 0.15F : -0.20F), stance);
    aim(target, "LeftForeArm", "LeftHand", new Vector3f(0.22F, charged ? -0.50F : 0.10F, 0.75F), stance);

    float[] worldPose = PoseTransforms.computeWorldMatrices(target);
    WeaponSocket.Blade blade = WeaponSocket.localBlade(worldPose);
    Vector3f current = new Vector3f(
        (float) (blade.tip().f_82479_ - blade.heel().f_82479_),
        (float) (blade.tip().f_82480_ - blade.heel().f_82480_),
        (float) (blade.tip().f_82481_ - blade.heel().f_82481_));
    Vector3f desired = charged ? new Vector3f(-0.28F, 0.20F, -1.00F)
        : solar ? new Vector3f(-0.28F, 0.35F, 0.80F) : new Vector3f(-0.28F, 0.25F, 0.90F);
    // Turns the hand so the heel-to-tip direction matches the phase's desired blade direction;
    // slerp from identity scales it by stance.
    Quaternionf bladeTurn = new Quaternionf().rotationTo(current.normalize(), desired.normalize());
    turn(target, ids.get("RightHand"), worldPose, new Quaternionf().slerp(bladeTurn, stance));
    // recover is passed as the blend weight, and it is 1 outside impact.
    CombatPose.blend(pose, target, recover);
  }

  /**
   * Two-bone solve: places the knee by the law of cosines, then turns the shin so the ankle points
   * at desired.
   */
  private void solveLeg(
      ModelPose pose, int thigh, int shin, int ankle, Vector3f desired) {
    float[] world = PoseTransforms.computeWorldMatrices(pose);
    Vector3f hip = point(world, thigh);
    Vector3f knee = point(world, shin);
    Vector3f start = point(world, ankle);
    float length0 = hip.distance(knee);
    float length1 = knee.distance(start);
    Vector3f target = new Vector3f(desired).sub(hip);
    // Clamping reach just under the full leg length keeps the triangle solvable; the 0.001 floor
    // avoids dividing by zero in along.
    float reach = Math.max(0.001F, Math.min(length0 + length1 - 0.0005F, target.length()));
    target.normalize();
    // Example: thigh and shin both 0.4 and reach 0.4 give along 0.2 and height sqrt(0.16 - 0.04) ≈
    // 0.346.
    float along = (length0 * length0 - length1 * length1 + reach * reach)
        / (2.0F * reach);
    float height = (float) Math.sqrt(Math.max(0.0F, length0 * length0 - along * along));
    // The pole is world +Z with its part along the reach direction removed, so the knee bends that
    // way; if the leg points along Z, +X is used.
    Vector3f pole = new Vector3f(0.0F, 0.0F, 1.0F).sub(new Vector3f(target).mul(target.z));
    if (pole.lengthSquared() < 0.001F) {
      pole.set(1.0F, 0.0F, 0.0F);
    }
    pole.normalize();
    Vector3f wantedKnee = new Vector3f(hip).add(new Vector3f(target).mul(along)).add(pole.mul(height));
    Quaternionf thighTurn = new Quaternionf().rotationTo(
        knee.sub(hip).normalize(), wantedKnee.sub(hip).normalize());
    turn(pose, thigh, world, thighTurn);
    // World matrices must be rebuilt after turning the thigh, since the shin turn is measured from
    // the moved knee.
    world = PoseTransforms.computeWorldMatrices(pose);
    knee = point(world, shin);
    Quaternionf shinTurn = new Quaternionf().rotationTo(
        point(world, ankle).sub(knee).normalize(), new Vector3f(desired).sub(knee).normalize());
    turn(pose, shin, world, shinTurn);
  }

  /**
   * Rotates the parent bone so its direction to the child moves toward local by the blend
   * fraction; local is normalized in place.
   */
  private void aim(
      ModelPose pose, String parentName, String childName, Vector3f local, float blend) {
    int parent = ids.get(parentName);
    int child = ids.get(childName);
    float[] world = PoseTransforms.computeWorldMatrices(pose);
    Vector3f actual = point(world, child).sub(point(world, parent)).normalize();
    Quaternionf turn = new Quaternionf().rotationTo(actual, local.normalize());
    turn(pose, parent, world, new Quaternionf().slerp(turn, blend));
  }

  /**
   * Angles are in degrees and applied as a world-space turn on the named bone.
   */
  private void turnAxis(ModelPose pose, String bone, float x, float y, float z) {
    int node = ids.get(bone);
    turn(pose, node, PoseTransforms.computeWorldMatrices(pose),
        new Quaternionf().rotationXYZ(
            (float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z)));
  }

  private void setWorldRotation(ModelPose pose, int node, Quaternionf desired) {
    float[] world = PoseTransforms.computeWorldMatrices(pose);
    int parent = asset.nodes().get(node).parent();
    Quaternionf parentWorld = parent < 0 ? new Quaternionf()
        : new Matrix4f().set(world, parent * 16).getNormalizedRotation(new Quaternionf()).conjugate();
    put(pose, node, parentWorld.mul(desired));
  }

  /**
   * Converts a world-space turn into a local rotation: inverse parent world times turn times
   * current world, using conjugates of normalized rotations as inverses.
   */
  private void turn(ModelPose pose, int node, float[] world, Quaternionf worldTurn) {
    int parent = asset.nodes().get(node).parent();
    Quaternionf parentWorld = parent < 0 ? new Quaternionf()
        : new Matrix4f().set(world, parent * 16).getNormalizedRotation(new Quaternionf()).conjugate();
    Quaternionf current = new Matrix4f().set(world, node * 16).getNormalizedRotation(new Quaternionf());
    put(pose, node, parentWorld.mul(worldTurn).mul(current));
  }

  /**
   * Normalizes the given quaternion in place and writes it into the node's local rotation as x, y,
   * z, w.
   */
  private static void put(ModelPose pose, int node, Quaternionf rotation) {
    float[] local = pose.node(node).rotation();
    rotation.normalize();
    local[0] = rotation.x;
    local[1] = rotation.y;
    local[2] = rotation.z;
    local[3] = rotation.w;
  }

  /**
   * Each node owns 16 floats in the world array, and its translation sits at offsets 12 to 14.
   */
  private static Vector3f point(float[] world, int node) {
    return new Vector3f(world[node * 16 + 12], world[node * 16 + 13], world[node * 16 + 14]);
  }

  /**
   * Clamps to 0..1 and applies 3t² - 2t³, so smooth(0.5) = 0.5.
   */
  private static float smooth(double value) {
    float t = (float) Math.max(0.0, Math.min(1.0, value));
    return t * t * (3.0F - 2.0F * t);
  }
}
