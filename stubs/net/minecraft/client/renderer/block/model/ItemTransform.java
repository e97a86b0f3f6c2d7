// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemTransform: rotation/translation/scale of an item in one display context.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    /** NO_TRANSFORM */
    public static final ItemTransform f_111754_ = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));
    public final Vector3f f_111755_, f_111756_, f_111757_;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) { f_111755_ = rotation; f_111756_ = translation; f_111757_ = scale; }

    /** apply */
    public void m_111763_(boolean leftHand, PoseStack pose) {
        if (this == f_111754_) return;
        float rx = f_111755_.x(), ry = f_111755_.y(), rz = f_111755_.z();
        if (leftHand) { ry = -ry; rz = -rz; }
        int s = leftHand ? -1 : 1;
        pose.m_252880_(s * f_111756_.x(), f_111756_.y(), f_111756_.z());
        final float d = (float) Math.PI / 180f;
        pose.m_252781_(new Quaternionf().rotationXYZ(rx * d, ry * d, rz * d));
        pose.m_85841_(f_111757_.x(), f_111757_.y(), f_111757_.z());
    }
}
