package dev.belnerix.crown.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.LivingEntity;

/** Layers the crown atop the head via the vanilla helmet slot: follows the humanoid head pose, lifts it
 *  by hand, and emits the shared {@link CrownMesh}. */
public final class CrownModel extends HumanoidModel<LivingEntity> {

    /**
     * One model shared by every wearer; prepare overwrites its time, so it must run right before
     * each entity's render.
     */
    private static CrownModel cached;
    private double time;

    private CrownModel(final ModelPart root) { super(root); }

    public static CrownModel prepare(final LivingEntity entity) {
        if (cached == null)
            cached = new CrownModel(LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0), 64, 64).m_171564_());
        // Per-entity tick count, so each wearer's animation phase follows its own age.
        cached.time = entity.f_19797_ + Minecraft.m_91087_().m_91296_();
        return cached;
    }

    @Override public void m_7695_(final PoseStack pose, final VertexConsumer out, final int light, final int overlay,
                                  final float r, final float g, final float b, final float alpha) {
        // Returns before the push, so nothing needs popping; r, g and b are unused.
        if (!this.f_102808_.f_104207_) return;
        pose.m_85836_();
        if (this.f_102610_) {   // young wearer: shrink and shift down
            pose.m_85841_(0.75F, 0.75F, 0.75F);
            // Comes after the shrink, so the shift is measured in shrunk units.
            pose.m_252880_(0, 1, 0);
        }
        this.f_102808_.m_104299_(pose);          // follow the head
        pose.m_85837_(0, -0.47, 0);              // lift onto the head
        pose.m_85841_(1, -1, -1);               // flip Y and Z from mesh space into entity space
        CrownMesh.draw(pose, out, light, overlay, time, alpha);
        pose.m_85849_();
    }
}
