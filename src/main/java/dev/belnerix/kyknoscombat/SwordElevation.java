/*
 * Turns node 12 of an attacking pose about a horizontal axis so that a point taken from the
 * blade's heel and tip at .55 rises or falls by height / 1.9, scaled by an envelope over the
 * attack's timing.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

/** Raises or lowers the Kyknos blade by the given height during an attack. */
public final class SwordElevation {
    public static void apply(ModelPose pose, ActionCatalog.Definition def, double age, float height) {
        if (def == null || !def.attack() || Math.abs(height) < .01D) return;
        // The envelope is a rise over age / (activeStart - 2) times one minus a fall after
        // activeEnd; both divisors are held to at least 1, so short definitions never divide by
        // zero.
        float envelope = ActionCatalog.smooth(age / Math.max(1, def.activeStart() - 2))
                * (1.0F - ActionCatalog.smooth((age - def.activeEnd()) / Math.max(1, def.total() - def.activeEnd())));
        if (envelope <= 0.0F) return;
        float[] world = PoseTransforms.computeWorldMatrices(pose);
        WeaponSocket.Blade blade = WeaponSocket.localBlade(world, WeaponProfile.SIGNATURE);
        Matrix4f arm = new Matrix4f().set(world, 12 * 16);
        Vector3f pivot = arm.getTranslation(new Vector3f());
        Vec3 mid = blade.heel().m_165921_(blade.tip(), .55D);
        Vector3f offset = new Vector3f((float) mid.f_82479_ - pivot.x, (float) mid.f_82480_ - pivot.y,
                (float) mid.f_82481_ - pivot.z);
        double horizontal = Math.hypot(offset.x, offset.z);
        // Skips points almost straight above or below the pivot, where the axis (z, 0, -x) would
        // be near zero length.
        if (horizontal < .05D) return;
        double desired = offset.y + height / 1.9F;
        // Example: offset.y 0, horizontal 0.5 and height 0.19 give desired 0.1 and angle
        // -atan(0.2) ≈ -11.3 degrees, which raises the point; the cap is 55 degrees either way.
        float angle = (float) Math.max(-Math.toRadians(55.0D), Math.min(Math.toRadians(55.0D),
                Math.atan2(offset.y, horizontal) - Math.atan2(desired, horizontal))) * envelope;
        Quaternionf delta = new Quaternionf().fromAxisAngleRad(
                new Vector3f(offset.z, 0.0F, -offset.x).normalize(), angle);
        Quaternionf rotation = arm.getNormalizedRotation(new Quaternionf());
        float[] current = pose.node(12).rotation();
        // Multiplying the local rotation by the inverse world rotation, delta and the world
        // rotation makes the node's world rotation delta times its old one.
        Quaternionf result = new Quaternionf(current[0], current[1], current[2], current[3])
                .mul(new Quaternionf(rotation).conjugate()).mul(delta).mul(rotation).normalize();
        current[0] = result.x; current[1] = result.y; current[2] = result.z; current[3] = result.w;
    }

    private SwordElevation() {}
}
