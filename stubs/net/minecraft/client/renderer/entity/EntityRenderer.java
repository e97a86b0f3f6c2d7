// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: base entity renderer (culling by box and frustum; shadow size); draws nothing itself.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    /** shadowRadius, shadowStrength */
    protected float f_114477_, f_114478_ = 1f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /** shouldRender: the entity's box (inflated) against the frustum */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        AABB box = entity.m_20191_().m_82400_(0.5);
        return frustum.m_113029_(box);
    }

    /** render: the base class draws nothing (name tags are not modelled) */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {}

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);
}
