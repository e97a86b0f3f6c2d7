// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: player model setup (visibility, crouch, arm poses), the held items' layer and first-person arms.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5f);
        // Only this held-item layer is added, while Minecraft also adds armour, cape, elytra,
        // head, arrow and parrot layers, among others.
        m_115326_(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        setModelProperties(player);
        super.m_7392_(player, yaw, partialTick, pose, buffers, light);
        // No RenderPlayerEvent.Pre is posted, so nothing can cancel a player's draw here as it can
        // under Forge.
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, pose, buffers, light));
    }

    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        if (player.m_5833_()) {
            model.m_8009_(false);
            model.f_102808_.f_104207_ = true;
            model.f_102809_.f_104207_ = true;
            return;
        }
        // All parts are shown whatever the player's skin settings, while Minecraft hides the hat,
        // jacket, sleeve and pants layers the player has turned off.
        model.m_8009_(true);
        model.f_102817_ = player.m_6047_();
        HumanoidModel.ArmPose main = getArmPose(player, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose off = getArmPose(player, InteractionHand.OFF_HAND);
        if (player.m_5737_() == HumanoidArm.RIGHT) { model.f_102816_ = main; model.f_102815_ = off; }
        else { model.f_102816_ = off; model.f_102815_ = main; }
    }

    /** getArmPose (mixin target) */
    private static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) return HumanoidModel.ArmPose.EMPTY;
        if (player.m_7655_() == hand && player.m_21212_() > 0) {
            UseAnim anim = stack.m_41780_();
            if (anim == UseAnim.BLOCK) return HumanoidModel.ArmPose.BLOCK;
            if (anim == UseAnim.BOW) return HumanoidModel.ArmPose.BOW_AND_ARROW;
            if (anim == UseAnim.SPEAR) return HumanoidModel.ArmPose.THROW_SPEAR;
            if (anim == UseAnim.CROSSBOW) return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            if (anim == UseAnim.SPYGLASS) return HumanoidModel.ArmPose.SPYGLASS;
            if (anim == UseAnim.TOOT_HORN) return HumanoidModel.ArmPose.TOOT_HORN;
            if (anim == UseAnim.BRUSH) return HumanoidModel.ArmPose.BRUSH;
        }
        // Charged crossbows do not get the crossbow hold pose that Minecraft gives them.
        return HumanoidModel.ArmPose.ITEM;
    }

    @Override public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }

    /** renderRightHand, renderLeftHand */
    public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, m_7200_().f_102811_, m_7200_().f_103375_);
    }
    public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, m_7200_().f_102812_, m_7200_().f_103374_);
    }

    /** renderHand (mixin target): poses the model at rest and draws one arm and its sleeve */
    private void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        setModelProperties(player);
        model.f_102608_ = 0f;
        model.f_102817_ = false;
        model.f_102818_ = 0f;
        model.m_6973_(player, 0f, 0f, 0f, 0f, 0f);
        arm.f_104203_ = 0f;
        arm.m_104301_(pose, buffers.m_6299_(RenderType.entitySolid(player.m_108560_())), light, OverlayTexture.f_118083_);
        sleeve.f_104203_ = 0f;
        sleeve.m_104301_(pose, buffers.m_6299_(RenderType.m_110473_(player.m_108560_())), light, OverlayTexture.f_118083_);
    }
}
