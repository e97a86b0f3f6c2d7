// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer: renders one block entity type (with Forge's defaults).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity> {
    /** render */
    void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);
    /** shouldRenderOffScreen, getViewDistance */
    default boolean m_5932_(T blockEntity) { return false; }
    default int m_142163_() { return 64; }
    /** shouldRender: within the view distance of the camera */
    default boolean m_142756_(T blockEntity, Vec3 camera) {
        return Vec3.m_82512_(blockEntity.m_58899_()).m_82557_(camera) < (double) m_142163_() * m_142163_();
    }
}
