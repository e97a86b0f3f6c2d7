/*
 * Draws the prize entity as the item returned by StymphalianRewards.completionReward, bobbing and
 * spinning above the entity. Time is the level clock plus partial ticks, so every prize moves in
 * step and the motion stays smooth between ticks.
 */
package dev.belnerix.stymphalus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.heracles.StymphalianRewards;
import dev.belnerix.stymphalus.StymphalianPrize;
import dev.belnerix.stymphalus.StymphalusModule;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.event.EntityRenderersEvent;

/** Floating, spinning completion reward item. */
public final class PrizeRenderer extends EntityRenderer<StymphalianPrize> {
    private final ItemRenderer items;

    public PrizeRenderer(EntityRendererProvider.Context context) {
        super(context);
        items = context.m_174025_();
    }

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(StymphalusModule.PRIZE.get(), PrizeRenderer::new);
    }

    @Override
    public void m_7392_(StymphalianPrize prize, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The push is paired with the pop in finally, so the shared pose stack stays balanced even
        // if item rendering throws.
        pose.m_85836_();
        try {
            double t = (double) prize.m_9236_().m_46467_() + partial;
            // Bobs between 0.56 and 0.74 above the entity origin.
            pose.m_85837_(0, 0.65 + Math.sin(t * 0.055) * 0.09, 0);
            // The angle grows by 1.7 per tick and wraps at 360; at t = 1000 it is 1700 mod 360 =
            // 260.
            pose.m_252781_(Axis.f_252436_.m_252977_((float) (t * 1.7 % 360)));
            pose.m_85841_(1.15F, 1.15F, 1.15F);
            items.m_269128_(StymphalianRewards.completionReward(),
                    ItemDisplayContext.GROUND, 15728880, OverlayTexture.f_118083_,
                    pose, buffers, prize.m_9236_(), prize.m_19879_());
        } finally {
            pose.m_85849_();
        }
    }

    @Override
    public ResourceLocation m_5478_(StymphalianPrize prize) {
        return TextureAtlas.f_118259_;
    }
}
