// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: picks each block entity's renderer and drives its render calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private final Font font;
    private final EntityModelSet entityModels;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;
    /** camera */
    public Camera f_112249_;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModels) { this.font = font; this.entityModels = entityModels; }

    /** onResourceManagerReload: (re)creates every renderer from the registered providers */
    public void m_6213_(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        renderers = BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context(this, entityModels, font));
    }

    /** getRenderer */
    @Nullable @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        // Builds the renderers on first use; Minecraft starts with an empty map and returns null
        // until a resource reload fills it.
        if (renderers == null) m_6213_(null);
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    /** render: relative to the camera, when in range (or always-on) */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        if (renderer == null || f_112249_ == null || blockEntity.m_58904_() == null) return;
        Vec3 cam = f_112249_.m_90583_();
        // Minecraft consults only shouldRender here and also requires the block entity type to
        // accept its block state.
        if (!renderer.m_5932_(blockEntity) && !renderer.m_142756_(blockEntity, cam)) return;
        BlockPos pos = blockEntity.m_58899_();
        pose.m_85836_();
        pose.m_85837_(pos.m_123341_() - cam.f_82479_, pos.m_123342_() - cam.f_82480_, pos.m_123343_() - cam.f_82481_);
        renderer.m_6922_(blockEntity, partialTick, pose, buffers, LevelRenderer.m_109541_(blockEntity.m_58904_(), pos), OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
