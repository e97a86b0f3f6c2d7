// Stand-in for GeckoLib's software.bernie.geckolib.util.RenderUtils: PoseStack helpers for bones and cubes.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public final class RenderUtils {
    private RenderUtils() {}

    /** Position, pivot, rotation (Z, Y, X), scale, back from pivot. */
    public static void prepMatrixForBone(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_252880_(-bone.getPosX() / 16F, bone.getPosY() / 16F, bone.getPosZ() / 16F);
        poseStack.m_252880_(bone.getPivotX() / 16F, bone.getPivotY() / 16F, bone.getPivotZ() / 16F);
        if (bone.getRotZ() != 0) poseStack.m_252781_(new Quaternionf().rotationZ(bone.getRotZ()));
        if (bone.getRotY() != 0) poseStack.m_252781_(new Quaternionf().rotationY(bone.getRotY()));
        if (bone.getRotX() != 0) poseStack.m_252781_(new Quaternionf().rotationX(bone.getRotX()));
        poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.m_252880_(-bone.getPivotX() / 16F, -bone.getPivotY() / 16F, -bone.getPivotZ() / 16F);
    }
    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.m_252880_(cube.pivot().x() / 16F, cube.pivot().y() / 16F, cube.pivot().z() / 16F);
    }
    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        if (cube.rotation().z() != 0) poseStack.m_252781_(new Quaternionf().rotationZ(cube.rotation().z()));
        if (cube.rotation().y() != 0) poseStack.m_252781_(new Quaternionf().rotationY(cube.rotation().y()));
        if (cube.rotation().x() != 0) poseStack.m_252781_(new Quaternionf().rotationX(cube.rotation().x()));
    }
    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.m_252880_(-cube.pivot().x() / 16F, -cube.pivot().y() / 16F, -cube.pivot().z() / 16F);
    }
}
