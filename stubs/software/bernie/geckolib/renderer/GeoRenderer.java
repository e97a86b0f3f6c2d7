// Stand-in for GeckoLib's software.bernie.geckolib.renderer.GeoRenderer: a GeckoLib renderer: its model and bone-by-bone rendering.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.RenderUtils;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
            float blue, float alpha);

    /** Writes every face of the bone's cubes (unless hidden) into the buffer. */
    default void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        if (bone.isHidden()) return;
        for (GeoCube cube : bone.getCubes()) {
            poseStack.m_85836_();
            RenderUtils.translateToPivotPoint(poseStack, cube);
            RenderUtils.rotateMatrixAroundCube(poseStack, cube);
            RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                // Normals go straight through the normal matrix here. GeckoLib also flips the
                // normals of flat cubes that the pose has inverted.
                Vector3f n = normalMatrix.transform(new Vector3f(quad.normal()));
                for (GeoVertex v : quad.vertices()) {
                    buffer.m_252986_(pose, v.position().x(), v.position().y(), v.position().z()).m_85950_(red, green, blue, alpha)
                            .m_7421_(v.texU(), v.texV()).m_86008_(overlay).m_85969_(light).m_5601_(n.x, n.y, n.z).m_5752_();
                }
            }
            poseStack.m_85849_();
        }
    }
}
