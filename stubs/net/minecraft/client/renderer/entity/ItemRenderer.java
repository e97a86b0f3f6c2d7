// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: "renders" item stacks by recording them; model lookup goes to the ModelManager.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    /** One recorded item draw. */
    public record Drawn(ItemStack stack, ItemDisplayContext context) {}
    /** Item draws so far (observable; the host may clear it). */
    public final List<Drawn> drawn = new ArrayList<>();
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(BlockEntityWithoutLevelRenderer blockEntityRenderer) { this.blockEntityRenderer = blockEntityRenderer; }

    /** Forge: the vanilla special-item renderer */
    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() { return blockEntityRenderer; }

    /** getModel: the baked "inventory" model of the item */
    public BakedModel m_174264_(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return Minecraft.m_91087_().m_91304_().getModel(new ModelResourceLocation(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()), "inventory"));
    }

    /** render */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.m_41619_()) return;
        pose.m_85836_();
        model = model.applyTransform(context, pose, leftHand);
        pose.m_252880_(-0.5f, -0.5f, -0.5f); // model space
        drawn.add(new Drawn(stack.m_41777_(), context));
        // An item that supplies its own renderer is drawn by it (its model would be "builtin/entity").
        BlockEntityWithoutLevelRenderer custom = IClientItemExtensions.of(stack).getCustomRenderer();
        if (custom != null && custom != blockEntityRenderer) custom.m_108829_(stack, context, pose, buffers, light, overlay);
        pose.m_85849_();
    }

    /** renderStatic (no entity) */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int seed) {
        m_269491_(null, stack, context, false, pose, buffers, level, light, overlay, seed);
    }

    /** renderStatic (held by an entity) */
    public void m_269491_(@Nullable LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int light, int overlay, int seed) {
        if (stack.m_41619_()) return;
        m_115143_(stack, context, leftHand, pose, buffers, light, overlay, m_174264_(stack, level, entity, seed));
    }
}
