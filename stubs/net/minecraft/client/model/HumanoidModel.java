// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: biped model (head/body/arms/legs), arm poses and a plain walking/attack animation.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public enum ArmPose { EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH }

    /** head, hat, body, rightArm, leftArm, rightLeg, leftLeg */
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    /** leftArmPose, rightArmPose */
    public ArmPose f_102815_ = ArmPose.EMPTY, f_102816_ = ArmPose.EMPTY;
    /** crouching */
    public boolean f_102817_;
    /** swimAmount */
    public float f_102818_;

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head"); f_102809_ = root.m_171324_("hat"); f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm"); f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg"); f_102814_ = root.m_171324_("left_leg");
    }

    /** createMesh */
    public static MeshDefinition m_170681_(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow), PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow.m_171469_(0.5f)), PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4, 0, -2, 8, 12, 4, grow), PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3, -2, -2, 4, 12, 4, grow), PartPose.m_171419_(-5, 2 + yOffset, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171555_(true).m_171488_(-1, -2, -2, 4, 12, 4, grow), PartPose.m_171419_(5, 2 + yOffset, 0));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2, 0, -2, 4, 12, 4, grow), PartPose.m_171419_(-1.9f, 12 + yOffset, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171555_(true).m_171488_(-2, 0, -2, 4, 12, 4, grow), PartPose.m_171419_(1.9f, 12 + yOffset, 0));
        return mesh;
    }

    protected Iterable<ModelPart> m_5607_() { return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_); }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        if (f_102610_) {
            pose.m_85836_();
            pose.m_85841_(0.75f, 0.75f, 0.75f);
            pose.m_252880_(0f, 1f, 0f);
            f_102808_.m_104306_(pose, out, light, overlay, r, g, b, a);
            pose.m_85849_();
            pose.m_85836_();
            pose.m_85841_(0.5f, 0.5f, 0.5f);
            pose.m_252880_(0f, 1.5f, 0f);
            for (ModelPart p : m_5607_()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
            pose.m_85849_();
        } else {
            f_102808_.m_104306_(pose, out, light, overlay, r, g, b, a);
            for (ModelPart p : m_5607_()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
        }
    }

    /** setupAnim: head look, limb swing, held-item arm poses, attack swing and crouch. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        final float deg = (float) Math.PI / 180f;
        f_102808_.f_104204_ = netHeadYaw * deg;
        f_102808_.f_104203_ = headPitch * deg;
        f_102810_.f_104204_ = 0f;
        f_102811_.f_104202_ = 0f; f_102811_.f_104200_ = -5f;
        f_102812_.f_104202_ = 0f; f_102812_.f_104200_ = 5f;
        float speed = f_102609_ ? 0f : 1f;
        f_102811_.f_104203_ = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 2f * limbSwingAmount * 0.5f * speed;
        f_102812_.f_104203_ = (float) Math.cos(limbSwing * 0.6662f) * 2f * limbSwingAmount * 0.5f * speed;
        f_102811_.f_104205_ = 0f; f_102812_.f_104205_ = 0f;
        f_102813_.f_104203_ = (float) Math.cos(limbSwing * 0.6662f) * 1.4f * limbSwingAmount * speed;
        f_102814_.f_104203_ = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 1.4f * limbSwingAmount * speed;
        f_102813_.f_104204_ = 0f; f_102814_.f_104204_ = 0f;
        f_102811_.f_104204_ = 0f; f_102812_.f_104204_ = 0f;
        if (f_102816_ == ArmPose.ITEM) f_102811_.f_104203_ = f_102811_.f_104203_ * 0.5f - (float) Math.PI / 10f;
        else if (f_102816_ == ArmPose.BLOCK) { f_102811_.f_104203_ = f_102811_.f_104203_ * 0.5f - 0.9424779f; f_102811_.f_104204_ = -(float) Math.PI / 6f; }
        if (f_102815_ == ArmPose.ITEM) f_102812_.f_104203_ = f_102812_.f_104203_ * 0.5f - (float) Math.PI / 10f;
        else if (f_102815_ == ArmPose.BLOCK) { f_102812_.f_104203_ = f_102812_.f_104203_ * 0.5f - 0.9424779f; f_102812_.f_104204_ = (float) Math.PI / 6f; }
        if (f_102608_ > 0f) {
            HumanoidArm side = getAttackArm(entity);
            ModelPart arm = side == HumanoidArm.LEFT ? f_102812_ : f_102811_;
            float swing = f_102608_;
            f_102810_.f_104204_ = (float) Math.sin(Math.sqrt(swing) * Math.PI * 2) * 0.2f * (side == HumanoidArm.LEFT ? -1f : 1f);
            float t = 1f - swing;
            t = 1f - t * t * t * t;
            float lift = (float) Math.sin(t * Math.PI);
            arm.f_104203_ -= lift * 1.2f;
            arm.f_104204_ += f_102810_.f_104204_ * 2f;
        }
        if (f_102817_) {
            f_102810_.f_104203_ = 0.5f;
            f_102811_.f_104203_ += 0.4f; f_102812_.f_104203_ += 0.4f;
            f_102813_.f_104202_ = 4.2f; f_102814_.f_104202_ = 4.2f;
            f_102813_.f_104201_ = 12.2f; f_102814_.f_104201_ = 12.2f;
            f_102808_.f_104201_ = 4.2f; f_102810_.f_104201_ = 3.2f;
            f_102812_.f_104201_ = 5.2f; f_102811_.f_104201_ = 5.2f;
        } else {
            f_102810_.f_104203_ = 0f;
            f_102813_.f_104202_ = 0f; f_102814_.f_104202_ = 0f;
            f_102813_.f_104201_ = 12f; f_102814_.f_104201_ = 12f;
            f_102808_.f_104201_ = 0f; f_102810_.f_104201_ = 0f;
            f_102812_.f_104201_ = 2f; f_102811_.f_104201_ = 2f;
        }
        f_102809_.m_104315_(f_102808_);
    }

    private HumanoidArm getAttackArm(T entity) {
        HumanoidArm main = entity.m_5737_();
        return entity.f_20912_ == net.minecraft.world.InteractionHand.MAIN_HAND ? main : main.m_20828_();
    }

    /** setAllVisible */
    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = visible; f_102809_.f_104207_ = visible; f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = visible; f_102812_.f_104207_ = visible; f_102813_.f_104207_ = visible; f_102814_.f_104207_ = visible;
    }

    /** getArm */
    protected ModelPart m_102851_(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? f_102812_ : f_102811_; }

    /** translateToHand */
    public void m_6002_(HumanoidArm arm, PoseStack pose) { m_102851_(arm).m_104299_(pose); }
}
