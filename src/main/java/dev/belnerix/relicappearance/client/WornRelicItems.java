/*
 * Draws a core item on the worn relic when appearance.has(8) holds, posed with a small sway that
 * grows with horizontal speed. Core stacks are built once per tier and cached, then rendered
 * through the item renderer followed by a glow pass.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.brazen.client.BrazenCoreGlow;
import dev.belnerix.relicappearance.RelicAppearance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

final class WornRelicItems {
    /**
     * Holds one cached stack per tier 1 to 5, indexed by tier - 1 and filled on first use.
     */
    private static final ItemStack[] cores = new ItemStack[5];
    /**
     * Counts core renders, and nothing here resets it.
     */
    public static long coreDraws = 0;

    private WornRelicItems() {}

    private static ItemStack core(int tier) {
        // Out-of-range tiers are clamped, so a tier of 0 uses index 0 and a tier of 9 uses index
        // 4.
        int level = Math.max(1, Math.min(5, tier)), index = level - 1;
        if (cores[index] == null) {
            cores[index] = new ItemStack(BrazenModule.CORE.get());
            CoreData.write(cores[index], level, 0, 0, false);
        }
        return cores[index];
    }

    static void render(
        AbstractClientPlayer player,
        RelicAppearance.State appearance,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        double relief,
        double advancedRenderingAnimation,
        double horizontalSpeed
    ) {
        if (appearance.has(8)) {
            pose.m_85836_();
            pose.m_85837_(0.145, 0.665, -0.255 - relief);
            // The angle is -3 plus a sine sway whose amplitude is 3 times the speed capped at 0.8,
            // so it stays between -5.4 and -0.6.
            pose.m_252781_(Axis.f_252403_.m_252977_(
                (float) (-3 + Math.sin(advancedRenderingAnimation * 0.065) * Math.min(0.8, horizontalSpeed) * 3)
            ));
            pose.m_252781_(Axis.f_252529_.m_252977_(180));
            pose.m_85841_(0.34F, 0.34F, 0.34F);
            item(player, core(appearance.core()), pose, buffers, light, true);
            pose.m_85849_();
            coreDraws++;
        }
    }

    private static void item(
        AbstractClientPlayer player,
        ItemStack stack,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        boolean furnace
    ) {
        Minecraft client = Minecraft.m_91087_();
        ItemRenderer itemRenderer = client.m_91291_();
        BakedModel model = itemRenderer.m_174264_(stack, player.m_9236_(), player, 0);
        itemRenderer.m_115143_(
            stack, ItemDisplayContext.NONE, false, pose, buffers, light, OverlayTexture.f_118083_, model
        );
        // When set, a second pass from BrazenCoreGlow is drawn with the same model, shifted by
        // -0.5 on every axis and using the FIXED display context.
        if (furnace) {
            pose.m_85836_();
            pose.m_85837_(-0.5, -0.5, -0.5);
            BrazenCoreGlow.render(stack, ItemDisplayContext.FIXED, pose, buffers, model);
            pose.m_85849_();
        }
    }
}
