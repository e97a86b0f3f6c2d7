// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: poses the model from the entity (body yaw, head, limbs, attack) and renders it and its layers into the buffers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }
    /** getModel */
    @Override public M m_7200_() { return f_115290_; }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Only the Pre event is posted, while Minecraft with Forge also posts
        // RenderLivingEvent.Post after drawing.
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        pose.m_85836_();
        f_115290_.f_102608_ = entity.m_21324_(partialTick);
        f_115290_.f_102609_ = entity.m_20159_();
        f_115290_.f_102610_ = entity.m_6162_();
        float bodyYaw = entity.f_20884_ + partialTick * (entity.f_20883_ - entity.f_20884_);
        float headYaw = entity.f_20886_ + partialTick * (entity.f_20885_ - entity.f_20886_);
        float pitch = entity.f_19860_ + partialTick * (entity.m_146909_() - entity.f_19860_);
        float age = entity.f_19797_ + partialTick;
        // Only the body yaw is applied here, with no death tilt, sleeping turn or scale hook as in
        // Minecraft.
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180f - bodyYaw)));
        pose.m_85841_(-1f, -1f, 1f);
        pose.m_252880_(0f, -1.501f, 0f);
        float limbSwing = entity.f_267362_.m_267590_(partialTick);
        float limbAmount = Math.min(1f, entity.f_267362_.m_267711_(partialTick));
        f_115290_.m_6839_(entity, limbSwing, limbAmount, partialTick);
        f_115290_.m_6973_(entity, limbSwing, limbAmount, age, headYaw - bodyYaw, pitch);
        if (!entity.m_20145_()) {
            RenderType type = f_115290_.m_103119_(m_5478_(entity));
            int overlay = OverlayTexture.m_118090_(0f, entity.f_20916_ > 0 || entity.f_20919_ > 0);
            f_115290_.m_7695_(pose, buffers.m_6299_(type), light, overlay, 1f, 1f, 1f, 1f);
        }
        for (RenderLayer<T, M> layer : f_115291_)
            layer.m_6494_(pose, buffers, light, entity, limbSwing, limbAmount, partialTick, age, headYaw - bodyYaw, pitch);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}
