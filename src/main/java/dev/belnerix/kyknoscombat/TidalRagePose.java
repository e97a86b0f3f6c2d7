/*
 * Layers procedural combat poses for a glTF rig over an incoming animated pose. Each call copies
 * that pose into a reused target, turns spine, head and arm bones toward hand-tuned directions,
 * turns the right hand so the WeaponSocket blade points a chosen way, then blends the target back
 * by a time-based weight. apply drives a strike that builds toward duration; plant lowers the
 * blade to the ground with a two-bone arm solve and a clamped spine shift.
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

public final class TidalRagePose {
	private final GltfAsset asset;
	private final ModelPose target;
	/**
	 * Node names with any "mixamorig:" prefix removed map to node indices; a repeated name keeps
	 * the last index, and every bone name looked up later must be present or unboxing the null
	 * fails.
	 */
	private final Map<String, Integer> ids = new HashMap<>();

	public TidalRagePose(GltfAsset asset) {
		this.asset = asset;
		// Allocated once and overwritten by every apply or plant call.
		target = new ModelPose(asset);
		for (int i = 0; i < asset.nodes().size(); i++)
			ids.put(asset.nodes().get(i).name().replace("mixamorig:", ""), i);
	}

	public void apply(ModelPose pose, int phase, double age, int duration) {
		if (phase == 0)
			return;
		CombatPose.copy(pose, target);
		// In phase 1, enter ramps over ages 0–10 and strike over the last 5 units before duration;
		// with duration 20 and age 17, strike is smooth(0.4) = 0.352. Other nonzero phases use 1
		// for both.
		float enter = phase == 1 ? smooth(age / 10) : 1, strike = phase == 1 ? smooth((age - duration + 5) / 5) : 1;
		// Phase 2 fades the layer out between ages 3 and 12; other phases use enter, so phases
		// above 2 apply fully.
		float weight = phase == 2 ? 1 - smooth((age - 3) / 9) : enter;
		// Angles are degrees interpolated by strike; Spine's X angle goes from -12 at strike 0 to
		// 17 at strike 1.
		turnAxis(target, "Spine", -12 + 29 * strike, 0, -5 + 8 * strike);
		turnAxis(target, "Spine1", -8 + 17 * strike, 0, 0);
		turnAxis(target, "Head", -9 + 14 * strike, 0, 0);
		// The directions need not be unit length because aim normalizes them, and weight 1 applies
		// the full rotation.
		aim(target, "RightArm", "RightForeArm", new Vector3f(-.23f, .92f - 1.55f * strike, -.2f + .85f * strike), 1);
		aim(target, "RightForeArm", "RightHand", new Vector3f(.15f, .85f - 1.15f * strike, .38f + .6f * strike), 1);
		aim(target, "LeftArm", "LeftForeArm", new Vector3f(.6f, .15f - .6f * strike, .35f), 1);
		aim(target, "LeftForeArm", "LeftHand", new Vector3f(-.35f, .55f - .25f * strike, .7f), 1);
		// Recomputed after the arm aims so the blade reflects the new arm.
		float[] world = PoseTransforms.computeWorldMatrices(target);
		WeaponSocket.Blade blade = WeaponSocket.localBlade(world);
		Vector3f actual = new Vector3f((float) (blade.tip().f_82479_ - blade.heel().f_82479_), (float) (blade.tip().f_82480_ - blade.heel().f_82480_), (float) (blade.tip().f_82481_ - blade.heel().f_82481_));
		Vector3f wanted = new Vector3f(.08f, 1 - 1.85f * strike, -.1f + .8f * strike).normalize();
		// rotationTo gives the shortest-arc turn from the current blade direction to wanted,
		// applied at the hand in world space.
		turn(target, ids.get("RightHand"), world, new Quaternionf().rotationTo(actual.normalize(), wanted));
		CombatPose.blend(pose, target, weight);
	}

	/**
	 * entry ramps over ages 0–8, drop over 9–16, and weight fades out over 30–40; at age 12, drop
	 * is smooth(3/7) ≈ 0.394.
	 */
	public void plant(ModelPose pose, double age) {
		CombatPose.copy(pose, target);
		float entry = smooth(age / 8), drop = smooth((age - 9) / 7);
		float weight = entry * (1 - smooth((age - 30) / 10));
		turnAxis(target, "Spine", -8 + 22 * drop, 0, 0);
		turnAxis(target, "Spine1", -5 + 12 * drop, 0, 0);
		turnAxis(target, "Head", -6 + 18 * drop, 0, 0);
		aim(target, "RightArm", "RightForeArm", new Vector3f(-.25f, .65f - 1.2f * drop, .4f), 1);
		aim(target, "RightForeArm", "RightHand", new Vector3f(.15f, .9f - 1.3f * drop, .5f), 1);
		aim(target, "LeftArm", "LeftForeArm", new Vector3f(.35f, -.4f, .5f), 1);
		aim(target, "LeftForeArm", "LeftHand", new Vector3f(-.5f, .15f, .7f), 1);
		// Points the blade almost straight down the second axis before any ground correction.
		orientBlade(target, new Vector3f(0, -1, .02f));
		if (drop > 0) {
			// Lower the hand so the blade tip reaches the ground, then shift the spine to settle the tip
			float[] world = PoseTransforms.computeWorldMatrices(target);
			WeaponSocket.Blade blade = WeaponSocket.localBlade(world);
			Vector3f hand = point(world, ids.get("RightHand"));
			// The hand target moves along the second axis by -0.025 minus the tip's second
			// coordinate.
			Vector3f end = new Vector3f(hand).add(0, (float) (-0.025 - blade.tip().f_82480_), 0);
			end.x = hand.x;
			end.z = hand.z;
			solveArm(target, end);
			// Reoriented because solveArm turned the shoulder and elbow, which carries the hand's
			// world rotation with them.
			orientBlade(target, new Vector3f(0, -1, .02f));
			float[] planted = PoseTransforms.computeWorldMatrices(target);
			double tipY = WeaponSocket.localBlade(planted).tip().f_82480_;
			int spine = ids.get("Spine"), parent = asset.nodes().get(spine).parent();
			// The offset is clamped to ±0.3 and scaled by drop; tipY 0.2 gives -0.245 before
			// scaling.
			Vector3f shift = new Vector3f(0, (float) Math.max(-.3, Math.min(.3, -.045 - tipY)) * drop, 0);
			// The shift is a world direction, so it is brought into the parent's frame to match
			// the local translation; a root node takes it unchanged.
			if (parent >= 0)
				new Matrix4f().set(planted, parent * 16).invert().transformDirection(shift);
			float[] tr = target.node(spine).translation();
			tr[0] += shift.x;
			tr[1] += shift.y;
			tr[2] += shift.z;
		}
		CombatPose.blend(pose, target, weight);
	}
	private void orientBlade(ModelPose pose, Vector3f direction) {
		float[] world = PoseTransforms.computeWorldMatrices(pose);
		WeaponSocket.Blade blade = WeaponSocket.localBlade(world);
		Vector3f d = new Vector3f((float) (blade.tip().f_82479_ - blade.heel().f_82479_), (float) (blade.tip().f_82480_ - blade.heel().f_82480_), (float) (blade.tip().f_82481_ - blade.heel().f_82481_));
		turn(pose, ids.get("RightHand"), world, new Quaternionf().rotationTo(d.normalize(), direction.normalize()));
	}
	// Two-bone IK for the right arm, bending the elbow toward the pole direction
	private void solveArm(ModelPose pose, Vector3f end) {
		int shoulder = ids.get("RightArm"), elbow = ids.get("RightForeArm"), hand = ids.get("RightHand");
		float[] world = PoseTransforms.computeWorldMatrices(pose);
		Vector3f shoulderPos = point(world, shoulder);
		Vector3f elbowPos = point(world, elbow);
		Vector3f handPos = point(world, hand);
		float upper = shoulderPos.distance(elbowPos), lower = elbowPos.distance(handPos);
		Vector3f dir = new Vector3f(end).sub(shoulderPos);
		// Clamping just under full reach and above 0.001 keeps the triangle solvable and avoids
		// dividing by zero.
		float length = Math.max(.001f, Math.min(upper + lower - .0005f, dir.length()));
		dir.normalize();
		// along is the elbow's distance along dir from the shoulder, height its offset from that
		// line; with upper = lower = 0.3 and length 0.4, along = 0.2 and height ≈ 0.224.
		float along = (upper * upper - lower * lower + length * length) / (2 * length);
		float height = (float) Math.sqrt(Math.max(0, upper * upper - along * along));
		// Removes the dir component from -X, leaving the part of -X perpendicular to the reach
		// line.
		Vector3f pole = new Vector3f(-1, 0, 0).sub(new Vector3f(dir).mul(-dir.x));
		// When dir is near the X axis that remainder vanishes, so +Z is used instead.
		if (pole.lengthSquared() < .001f)
			pole.set(0, 0, 1);
		pole.normalize();
		Vector3f desired = new Vector3f(shoulderPos).add(new Vector3f(dir).mul(along)).add(pole.mul(height));
		turn(pose, shoulder, world, new Quaternionf().rotationTo(elbowPos.sub(shoulderPos).normalize(), desired.sub(shoulderPos).normalize()));
		// The shoulder turn moved the elbow and hand, so positions are read again before aiming
		// the forearm.
		world = PoseTransforms.computeWorldMatrices(pose);
		elbowPos = point(world, elbow);
		turn(pose, elbow, world, new Quaternionf().rotationTo(point(world, hand).sub(elbowPos).normalize(), new Vector3f(end).sub(elbowPos).normalize()));
	}
	private void aim(ModelPose pose, String bone, String child, Vector3f direction, float weight) {
		int node = ids.get(bone);
		float[] world = PoseTransforms.computeWorldMatrices(pose);
		// The delta turns the current bone-to-child direction onto the requested one; slerp from
		// identity scales it by weight.
		Quaternionf delta = new Quaternionf().rotationTo(point(world, ids.get(child)).sub(point(world, node)).normalize(), direction.normalize());
		turn(pose, node, world, new Quaternionf().slerp(delta, weight));
	}
	private void turnAxis(ModelPose pose, String bone, float x, float y, float z) {
		// The Euler delta is applied in world space on top of the bone's current orientation, not
		// as an absolute local rotation.
		turn(pose, ids.get(bone), PoseTransforms.computeWorldMatrices(pose),
			new Quaternionf().rotationXYZ((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z)));
	}

	/**
	 * Makes the node's world rotation equal world by premultiplying the inverse of the parent's
	 * world rotation.
	 */
	private void setWorldRotation(ModelPose pose, int node, Quaternionf world) {
		float[] matrices = PoseTransforms.computeWorldMatrices(pose);
		int parent = asset.nodes().get(node).parent();
		Quaternionf local = parent < 0 ? new Quaternionf()
			: new Matrix4f().set(matrices, parent * 16).getNormalizedRotation(new Quaternionf()).conjugate();
		put(pose, node, local.mul(world));
	}

	// Applies a world-space rotation delta to a node, expressed in its parent's space
	private void turn(ModelPose pose, int node, float[] world, Quaternionf delta) {
		int parent = asset.nodes().get(node).parent();
		Quaternionf local = parent < 0 ? new Quaternionf()
			: new Matrix4f().set(world, parent * 16).getNormalizedRotation(new Quaternionf()).conjugate();
		// The new local rotation is inverse(parent world) × delta × current world, so delta acts
		// in world space; getNormalizedRotation drops any scale.
		put(pose, node, local.mul(delta).mul(new Matrix4f().set(world, node * 16).getNormalizedRotation(new Quaternionf())));
	}
	private static void put(ModelPose pose, int node, Quaternionf q) {
		float[] rotation = pose.node(node).rotation();
		// Normalizes q in place, then stores it as x, y, z, w.
		q.normalize();
		rotation[0] = q.x;
		rotation[1] = q.y;
		rotation[2] = q.z;
		rotation[3] = q.w;
	}
	private static Vector3f point(float[] world, int node) {
		// Each node owns 16 floats in column-major order, and elements 12–14 are its translation.
		return new Vector3f(world[node * 16 + 12], world[node * 16 + 13], world[node * 16 + 14]);
	}
	private static float smooth(double v) {
		float clamped = (float) Math.max(0, Math.min(1, v));
		// Smoothstep 3v² − 2v³ after clamping to [0, 1]; v = 0.5 gives 0.5.
		return clamped * clamped * (3 - 2 * clamped);
	}
}
