// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: first-person hands and held items; the calls chain as in the game, drawing is recorded only.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ItemInHandRenderer {
    private final Minecraft minecraft;

    public ItemInHandRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /** renderItem (mixin target) */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.m_41619_()) return;
        minecraft.m_91291_().m_269491_(entity, stack, context, leftHand, pose, buffers, entity.m_9236_(), light, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, entity.m_19879_() + context.ordinal());
    }

    /** renderHandsWithItems: both hands of the local player */
    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light) {
        float swing = player.m_21324_(partialTick);
        float pitch = player.m_146909_();
        for (InteractionHand hand : InteractionHand.values()) {
            float handSwing = hand == player.f_20912_ ? swing : 0f;
            renderArmWithItem(player, partialTick, pitch, hand, handSwing, player.m_21120_(hand), 0f, pose, buffers, light);
        }
        buffers.m_109911_();
    }

    /** renderArmWithItem (mixin target) */
    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing, ItemStack stack, float equip, PoseStack pose, MultiBufferSource buffers, int light) {
        boolean main = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = main ? player.m_5737_() : player.m_5737_().m_20828_();
        pose.m_85836_();
        if (stack.m_41619_()) {
            if (main && !player.m_20145_()) renderPlayerArm(pose, buffers, light, equip, swing, arm);
        } else {
            boolean right = arm == HumanoidArm.RIGHT;
            if (!IClientItemExtensions.of(stack).applyForgeHandTransform(pose, minecraft.f_91074_, arm, stack, partialTick, equip, swing)) {
                float side = right ? 1f : -1f;
                pose.m_252880_(side * 0.56f, -0.52f + equip * -0.6f, -0.72f);
            }
            renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, pose, buffers, light);
        }
        pose.m_85849_();
    }

    /** renderPlayerArm (mixin invoker target) */
    private void renderPlayerArm(PoseStack pose, MultiBufferSource buffers, int light, float equip, float swing, HumanoidArm arm) {
        boolean right = arm != HumanoidArm.LEFT;
        float side = right ? 1f : -1f;
        float s = (float) Math.sqrt(swing);
        pose.m_252880_(side * (-0.3f * (float) Math.sin(s * Math.PI) + 0.64000005f), 0.4f * (float) Math.sin(s * Math.PI * 2) - 0.6f + equip * -0.6f, -0.4f * (float) Math.sin(swing * Math.PI) - 0.71999997f);
        AbstractClientPlayer player = minecraft.f_91074_;
        if (player == null) return;
        PlayerRenderer renderer = (PlayerRenderer) minecraft.m_91290_().m_114382_(player);
        if (right) renderer.m_117770_(pose, buffers, light, player);
        else renderer.m_117813_(pose, buffers, light, player);
    }
}
