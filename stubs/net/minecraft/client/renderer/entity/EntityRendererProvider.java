// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: factory of an entity renderer from a context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    /**
     * This Context gives no getters for its block render dispatcher, resource manager or model
     * set, all of which Minecraft's Context exposes.
     */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher, ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager, EntityModelSet modelSet, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher; this.itemRenderer = itemRenderer; this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemInHandRenderer = itemInHandRenderer; this.resourceManager = resourceManager; this.modelSet = modelSet; this.font = font;
        }
        /** getEntityRenderDispatcher, getItemRenderer, getFont */
        public EntityRenderDispatcher m_174022_() { return entityRenderDispatcher; }
        public ItemRenderer m_174025_() { return itemRenderer; }
        public Font m_174028_() { return font; }
        /** getItemInHandRenderer (the mod names it nowhere) */
        public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) { return modelSet.m_171103_(layer); }
    }
}
