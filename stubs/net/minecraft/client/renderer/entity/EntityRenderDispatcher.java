// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: picks each entity's renderer and drives cull/render calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;
    private final EntityModelSet entityModels;
    private final Font font;
    private Map<EntityType<?>, EntityRenderer<?>> renderers;
    private Map<String, EntityRenderer<? extends Player>> playerRenderers;
    private Quaternionf cameraOrientation = new Quaternionf();
    /** camera */
    public Camera f_114358_;

    public EntityRenderDispatcher(Minecraft minecraft, ItemRenderer itemRenderer, EntityModelSet entityModels, Font font) {
        this.minecraft = minecraft; this.itemRenderer = itemRenderer; this.entityModels = entityModels; this.font = font;
    }

    /** onResourceManagerReload: (re)creates every renderer from the registered providers */
    public void m_6213_(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer, minecraft.m_91289_(),
                minecraft.f_91063_.m_109151_(), resourceManager, entityModels, font);
        renderers = EntityRenderers.m_174049_(context);
        playerRenderers = EntityRenderers.m_174051_(context);
    }

    /** getSkinMap: the player renderers by model name (Forge's AddLayers gets them) */
    public Map<String, EntityRenderer<? extends Player>> m_114454_() {
        if (renderers == null) m_6213_(minecraft.m_91098_());
        return playerRenderers;
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Builds renderers on first lookup; Minecraft keeps empty maps until a resource reload.
        if (renderers == null) m_6213_(minecraft.m_91098_());
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> r = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** prepare: camera for this frame */
    public void m_114408_(net.minecraft.world.level.Level level, Camera camera, Entity crosshair) {
        this.f_114358_ = camera;
        this.cameraOrientation = new Quaternionf(camera.m_253121_());
    }
    /** cameraOrientation */
    public Quaternionf m_253208_() { return cameraOrientation; }

    /** shouldRender */
    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** render: translates to the entity and calls its renderer */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        pose.m_85836_();
        // Minecraft also adds the renderer's render offset here and, after the renderer, draws
        // fire, shadow and debug hitboxes; none of these happen in this stub.
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }
}
