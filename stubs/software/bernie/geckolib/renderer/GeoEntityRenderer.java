// Stand-in for GeckoLib's software.bernie.geckolib.renderer.GeoEntityRenderer: renders a GeckoLib entity: animates the baked model, then draws it bone by bone.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.RenderUtils;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected Matrix4f entityRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) { super(context); this.model = model; }

    public GeoModel<T> getGeoModel() { return model; }
    public ResourceLocation m_5478_(T animatable) { return model.getTextureResource(animatable); }
    /** Degrees the body tips over while dying. */
    protected float getDeathMaxRotation(T animatable) { return 90F; }

    public void m_7392_(T animatable, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        entityRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable, this));
        float yaw = entityYaw;
        if (animatable instanceof LivingEntity living) {
            yaw = Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_);
            if (living.f_20919_ > 0) {
                float death = Math.min(1F, Mth.m_14116_((living.f_20919_ + partialTick - 1F) / 20F * 1.6F));
                poseStack.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(death * getDeathMaxRotation(animatable))));
            }
        }
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180F - yaw)));
        model.handleAnimations(animatable, animatable.m_19879_(), new AnimationState<>(animatable, partialTick),
                (animatable.f_19797_ + partialTick) / 20.0);
        RenderType type = RenderType.m_110458_(m_5478_(animatable));
        VertexConsumer buffer = bufferSource.m_6299_(type);
        for (GeoBone bone : baked.topLevelBones())
            renderRecursively(poseStack, animatable, bone, type, bufferSource, buffer, false, partialTick, packedLight, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        poseStack.m_85849_();
        super.m_7392_(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
            float blue, float alpha) {
        poseStack.m_85836_();
        RenderUtils.prepMatrixForBone(poseStack, bone);
        if (bone.isTrackingMatrices())
            bone.setLocalSpaceMatrix(new Matrix4f(entityRenderTranslations).invert().mul(poseStack.m_85850_().m_252922_()));
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        if (!bone.isHidingChildren())
            for (GeoBone child : bone.getChildBones())
                renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();
    }
}
