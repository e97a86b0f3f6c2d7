/*
 * Builds a fixed transform that holds a bow in a rigged character's left hand. The constructor
 * finds the hand joints and evaluates one animation at a calibration time. From that pose it
 * derives a rotation that aims the bow along the line between the hands while keeping world up
 * vertical. matrix then composes any pose's left-hand world matrix with that rotation, an offset,
 * a scale and a grip-centring shift, and forward reads the aim direction from it. Construction
 * throws if either hand joint or the animation is absent.
 */
package dev.belnerix.orion;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.core.animation.AnimationEvaluator;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

/** Places the bow in the left hand, anchored at its grip point. */
public final class OrionBowAttachment {
	public static final ResourceLocation ASSET = new ResourceLocation("belnerix",
			"models/entity/orion/bow.glb");

	public static final String BONE = "mixamorig:LeftHand";
	public static final String PATH = "target_character/mixamorig:Hips/mixamorig:Spine/"
			+ "mixamorig:Spine1/mixamorig:Spine2/mixamorig:LeftShoulder/mixamorig:LeftArm/"
			+ "mixamorig:LeftForeArm/mixamorig:LeftHand";
	public static final float CALIBRATION_SECONDS = 5.7F;
	public static final float SCALE = .75F;
	public static final Vector3f POSITION = new Vector3f(0, .045F, 0);
	public static final Vector3f GRIP_POINT = new Vector3f(-.0465F, 0, 0);

	public final int leftHand;
	public final Quaternionf rotation;

	public OrionBowAttachment(GltfAsset asset) {
		leftHand = find(asset, BONE);
		int rightHand = find(asset, "mixamorig:RightHand");
		ModelPose pose = new ModelPose(asset);
		AnimationEvaluator.apply(asset.animation("Draw_and_Shoot_from_Back_1").orElseThrow(),
				CALIBRATION_SECONDS, pose);
		float[] world = PoseTransforms.computeWorldMatrices(pose);
		// World matrices are packed 16 floats per node in node order, so node index times 16 is
		// this joint's offset.
		Matrix4f hand = new Matrix4f().set(world, leftHand * 16);
		Vector3f left = hand.getTranslation(new Vector3f());
		Vector3f right = new Matrix4f().set(world, rightHand * 16).getTranslation(new Vector3f());
		// Subtracting right from left gives the right-to-left direction, so the negation makes
		// forward point from the left hand toward the right.
		Vector3f forward = left.sub(right).normalize().negate();
		// Removes the forward component from world up so up is perpendicular to forward.
		Vector3f up = new Vector3f(0, 1, 0)
				.sub(new Vector3f(forward).mul(forward.y)).normalize();
		Vector3f side = new Vector3f(forward).cross(up).normalize();
		Matrix3f basis = new Matrix3f().setColumn(0, forward).setColumn(1, up)
				.setColumn(2, side);
		// The hand's inverse rotation times the target frame expresses that frame in hand space,
		// so applying it after the hand matrix reproduces the calibrated orientation and then
		// follows the hand in other poses.
		rotation = hand.getNormalizedRotation(new Quaternionf()).conjugate()
				.mul(basis.getNormalizedRotation(new Quaternionf()));
	}

	public Matrix4f matrix(float[] world) {
		// Steps apply right to left to the bow: shift by the negated grip point, so (-0.0465,0,0)
		// moves 0.0465 along +X; then scale by 0.75, rotate, lift 0.045 in hand space and place at
		// the hand.
		return new Matrix4f().set(world, leftHand * 16).translate(POSITION)
				.rotate(rotation).scale(SCALE)
				.translate(-GRIP_POINT.x, -GRIP_POINT.y, -GRIP_POINT.z);
	}

	/** Direction of the bow's local -X axis. */
	public Vector3f forward(float[] world) {
		// The direction transform ignores translation, and normalizing removes the 0.75 scale.
		return matrix(world).transformDirection(new Vector3f(-1, 0, 0)).normalize();
	}

	public static int find(GltfAsset asset, String name) {
		// Linear scan that returns the first node whose name matches exactly, throwing instead of
		// returning a sentinel index.
		for (int i = 0; i < asset.nodes().size(); i++) {
			if (asset.nodes().get(i).name().equals(name)) return i;
		}
		throw new IllegalArgumentException("Missing Orion joint: " + name);
	}
}
