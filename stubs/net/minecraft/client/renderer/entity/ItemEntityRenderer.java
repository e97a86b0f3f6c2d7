// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemEntityRenderer: renders dropped items through the item renderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemEntityRenderer extends EntityRenderer<ItemEntity> {
    private final ItemRenderer itemRenderer;

    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.f_114477_ = 0.15f;
        this.f_114478_ = 0.75f;
    }

    @Override
    public void m_7392_(ItemEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        float age = entity.f_19797_ + partialTick;
        float bob = shouldBob() ? (float) Math.sin(age / 10f) * 0.1f + 0.1f : 0f;
        pose.m_252880_(0f, bob + 0.25f, 0f);
        pose.m_252781_(new org.joml.Quaternionf().rotationY(age / 20f));
        // One copy of the stack is drawn, with no per-entity bob or spin phase, while Minecraft
        // draws several copies for larger stacks and offsets each item's phase.
        itemRenderer.m_269128_(entity.m_32055_(), ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_, pose, buffers, entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /** Forge: whether dropped items bob up and down */
    public boolean shouldBob() { return true; }

    @Override public ResourceLocation m_5478_(ItemEntity entity) { return TextureAtlas.f_118259_; }
}
