/*
 * For sweep and backhand actions, turns node 12 about a horizontal axis so a point on the blade
 * moves toward a fixed height. The turn fades in and out with the same timing envelope
 * SwordElevation uses.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

public final class SwordPlane {
    public static void apply(ModelPose pose, ActionCatalog.Definition def, double age) {
        if (def == null || def.action() != ActionCatalog.Action.SWEEP && def.action() != ActionCatalog.Action.BACKHAND) return;
        float envelope = ActionCatalog.smooth(age / Math.max(1, def.activeStart() - 2))
                * (1.0F - ActionCatalog.smooth((age - def.activeEnd()) / Math.max(1, def.total() - def.activeEnd())));
        if (envelope <= 0.0F) return;
        float[] world = PoseTransforms.computeWorldMatrices(pose);
        WeaponSocket.Blade blade = WeaponSocket.localBlade(world, WeaponProfile.SIGNATURE);
        Matrix4f arm = new Matrix4f().set(world, 12 * 16);
        Vector3f pivot = arm.getTranslation(new Vector3f());
        Vec3 point = blade.heel().m_165921_(blade.tip(), .55D).m_82490_(1.9F);
        Vector3f offset = new Vector3f((float) point.f_82479_ / 1.9F - pivot.x, (float) point.f_82480_ / 1.9F - pivot.y,
                (float) point.f_82481_ / 1.9F - pivot.z);
        // Fixed target height, expressed as an offset from the pivot.
        double desiredY = 0.621052639372131 - pivot.y;
        double horizontal = Math.hypot(offset.x, offset.z);
        // Below 0.08 of horizontal distance the axis (z, 0, -x) would be near zero length, so no
        // turn is made.
        if (horizontal < .08D) return;
        double angle = Math.atan2(offset.y, horizontal) - Math.atan2(desiredY, horizontal);
        // Positive angles lower the point and stop at 32 degrees; negative ones raise it and stop
        // at 18. Example: offset.y 0.5, desiredY 0 and horizontal 0.5 give 45 degrees, cut to 32
        // before the envelope scales it.
        angle = Math.max(-Math.toRadians(18.0D), Math.min(Math.toRadians(32.0D), angle)) * envelope;
        Vector3f axis = new Vector3f(offset.z, 0.0F, -offset.x).normalize();
        Quaternionf delta = new Quaternionf().fromAxisAngleRad(axis, (float) angle);
        Quaternionf rotation = arm.getNormalizedRotation(new Quaternionf());
        float[] current = pose.node(12).rotation();
        // As in SwordElevation, the sandwich by the world rotation applies delta in world space on
        // top of the current rotation.
        Quaternionf result = new Quaternionf(current[0], current[1], current[2], current[3])
                .mul(new Quaternionf(rotation).conjugate()).mul(delta).mul(rotation).normalize();
        current[0] = result.x; current[1] = result.y; current[2] = result.z; current[3] = result.w;
    }
}
