/*
 * Renders the bridle item by positioning the pose for the display context and then handing off to
 * BridleModel.draw. A single lazily created instance is shared. The pose is pushed at the start
 * and popped at the end, so the caller's stack is left unchanged.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class BridleRenderer extends BlockEntityWithoutLevelRenderer {
    private static BridleRenderer INSTANCE;

    /**
     * Creates the renderer on first call; later calls return the same object.
     */
    public static BridleRenderer instance() {
        if (INSTANCE == null) INSTANCE = new BridleRenderer();
        return INSTANCE;
    }

    private BridleRenderer() { super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_()); }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.m_85836_();
        // Moves the origin to the block's centre so the rotations below turn the model about its
        // middle.
        pose.m_85837_(.5, .5, .5);
        if (context == ItemDisplayContext.GUI) {
            pose.m_252781_(Axis.f_252529_.m_252977_(-12));
            pose.m_252781_(Axis.f_252436_.m_252977_(180 + 25));
            pose.m_85841_(.7f, .7f, .7f);
            pose.m_85837_(0, 0, -.42);
        } else {
            // Turns the model 198° when context.m_269069_() is true, otherwise leaves it
            // unrotated, and scales it to 0.70 or 0.85 on the same test.
            pose.m_252781_(Axis.f_252436_.m_252977_(context.m_269069_() ? 180 + 18 : 0));
            float scale = context.m_269069_() ? .70f : .85f;
            pose.m_85841_(scale, scale, scale);
            pose.m_85837_(0, 0, -.18);
        }
        // Full brightness in the GUI; elsewhere keep at least light level 10
        BridleModel.draw(pose, buffers, context == ItemDisplayContext.GUI
                ? 15728880
                : LightTexture.m_109885_(Math.max(10, LightTexture.m_109883_(light)), Math.max(10, LightTexture.m_109894_(light))));
        pose.m_85849_();
    }
}
