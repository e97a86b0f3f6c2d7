package dev.belnerix.kyknoscombat;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.core.animation.AnimationEvaluator;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

/**
 * Places the right-hand weapon on the posed skeleton and derives the blade
 * segment used for contact tests.
 *
 * <p>The item matrix is hand matrix, grip translation, {@link #GRIP}, the
 * profile's Euler rotation, its scale and its model offset.
 */
public final class WeaponSocket {

    /** Scale from root-bone space to world space. */
    public static final float MODEL_SCALE = 1.9f;

    /** Default blade radius. */
    public static final double RADIUS = 0.12;

    /**
     * Holds points in root-bone space from localBlade, or in world space from worldBlade.
     */
    public record Blade(Vec3 heel, Vec3 tip) {}

    /**
     * Hand-local rotation mapping the item's blade diagonal onto the hand's
     * forward direction, solved once from the Thrust_Slash pose
     * ({@link #calibrateGrip}).
     */
    private static final Quaternionf GRIP = calibrateGrip();

    /**
     * Runs during class initialisation. A missing Thrust_Slash clip throws there and makes
     * WeaponSocket unusable.
     */
    private static Quaternionf calibrateGrip() {
        GltfAsset asset = CombatAssets.get();
        ModelPose pose = new ModelPose(asset);
        AnimationClip clip = asset.animation("Thrust_Slash").orElseThrow();
        AnimationEvaluator.apply(clip, 0.9, pose);
        float[] world = PoseTransforms.computeWorldMatrices(pose);
        // Offset 160 is the world matrix of node 10, the hand.
        Quaternionf hand = new Matrix4f().set(world, 160).getNormalizedRotation(new Quaternionf());
        // The conjugate of a unit rotation is its inverse, so this takes the direction into
        // hand-local space.
        Vector3f forward = hand.conjugate().transform(new Vector3f(0.0f, -0.12f, 1.0f)).normalize();
        // Maps the (1, 1, 0) blade diagonal onto forward. Profiles whose heel and tip lie on that
        // diagonal end up pointing along the hand.
        return new Quaternionf().rotationTo(new Vector3f(1.0f, 1.0f, 0.0f).normalize(), forward);
    }

    /** The item matrix for the iron reference profile. */
    public static Matrix4f itemMatrix(float[] world) {
        return itemMatrix(world, WeaponProfile.IRON);
    }

    /** The item matrix for a profile: grip, degrees, scale and model offset
     *  all come from the profile. */
    public static Matrix4f itemMatrix(float[] world, WeaponProfile profile) {
        var grip = profile.gripPosition();
        var d = profile.gripDegrees();
        var off = profile.modelOffset();
        // Multiplies degrees into radians. For example, 135 degrees becomes about 2.356 radians.
        float deg = (float) (Math.PI / 180.0);
        // JOML post-multiplies, so model points get the offset first, then scale, Euler rotation,
        // GRIP, the grip translation and the hand matrix. 160 is 10 × 16 floats.
        return new Matrix4f()
                .set(world, 160)
                .translate((float) grip.f_82479_, (float) grip.f_82480_, (float) grip.f_82481_)
                .rotate(GRIP)
                .rotateXYZ((float) d.f_82479_ * deg, (float) d.f_82480_ * deg,
                        (float) d.f_82481_ * deg)
                .scale(profile.scale())
                .translate((float) off.f_82479_, (float) off.f_82480_, (float) off.f_82481_);
    }

    /**
     * Root-bone segment through the profile's heel and tip points.
     */
    public static Blade localBlade(float[] world) {
        return localBlade(world, WeaponProfile.IRON);
    }

    public static Blade localBlade(float[] world, WeaponProfile profile) {
        Matrix4f m = itemMatrix(world, profile);
        var heel = profile.heel();
        var tip = profile.tip();
        return new Blade(
                point(m, (float) heel.f_82479_, (float) heel.f_82480_, (float) heel.f_82481_),
                point(m, (float) tip.f_82479_, (float) tip.f_82480_, (float) tip.f_82481_));
    }

    /**
     * transformPosition applies the matrix's translation as well as its rotation.
     */
    private static Vec3 point(Matrix4f m, float x, float y, float z) {
        Vector3f p = m.transformPosition(new Vector3f(x, y, z));
        return new Vec3(p.x, p.y, p.z);
    }

    /**
     * Root-bone -> world: scale by {@link #MODEL_SCALE}, rotate by the body yaw
     * about +Y, then translate to the origin.
     */
    public static Vec3 toWorld(Vec3 local, Vec3 origin, float voxelBodyYaw) {
        // For example, a local point 0.5 from the root lands 0.95 from origin after scaling.
        return local.m_82490_(MODEL_SCALE)
                .m_82524_((float) -Math.toRadians(voxelBodyYaw))
                .m_82549_(origin);
    }

    /** Blade as a world segment for the contact test. */
    public static Blade worldBlade(float[] matrices, Vec3 origin, float voxelBodyYaw) {
        return worldBlade(matrices, origin, voxelBodyYaw, WeaponProfile.IRON);
    }

    public static Blade worldBlade(float[] matrices, Vec3 origin, float voxelBodyYaw, WeaponProfile profile) {
        // Both endpoints go through the same transform, so the blade keeps its shape in world
        // space.
        Blade local = localBlade(matrices, profile);
        return new Blade(toWorld(local.heel(), origin, voxelBodyYaw),
                toWorld(local.tip(), origin, voxelBodyYaw));
    }
}
