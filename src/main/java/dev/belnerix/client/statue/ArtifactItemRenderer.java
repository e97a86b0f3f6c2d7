/*
 * Draws item entities and treats ArtifactItemEntity specially: it shows nothing before the
 * manifest stage's start tick, and after that each frame calls StatueClientEffects.finish for the
 * altar and draws through the base renderer inside a saved pose. While the artifact is displaying
 * it is scaled 1.45 times and its light raised. artifactPass is true only during that inner draw,
 * which is how shouldBob turns bobbing off.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.statue.ArtifactItemEntity;
import dev.belnerix.statue.ArtifactRitualStage;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.world.entity.item.ItemEntity;

/** Renders artifact items hidden until the manifest stage, then enlarged and brightened while displaying. */
public final class ArtifactItemRenderer extends ItemEntityRenderer {
    private boolean artifactPass;

    public ArtifactItemRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(ItemEntity item, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        if (item instanceof ArtifactItemEntity reward) {
            if (reward.ritualAge() < ArtifactRitualStage.ARTIFACT_MANIFEST.startTick) return;
            StatueClientEffects.finish(reward.altarPos());
        }
        if (!(item instanceof ArtifactItemEntity artifact)) {
            super.m_7392_(item, yaw, partial, pose, buffers, packedLight);
            return;
        }
        pose.m_85836_();
        artifactPass = true;
        try {
            if (artifact.isDisplaying()) pose.m_85841_(1.45F, 1.45F, 1.45F);
            // The first packed light component is raised to at least 10 and the second kept; e.g.
            // 3 becomes 10, 12 stays 12.
            int light = artifact.isDisplaying()
                    ? LightTexture.m_109885_(Math.max(10, LightTexture.m_109883_(packedLight)), LightTexture.m_109894_(packedLight))
                    : packedLight;
            super.m_7392_(item, yaw, partial, pose, buffers, light);
        } finally {
            // Reset in finally, with the pose restored, so a throwing draw leaves neither bobbing
            // off nor the scale applied.
            artifactPass = false;
            pose.m_85849_();
        }
    }

    /** Artifacts do not bob while being rendered by this renderer. */
    @Override
    public boolean shouldBob() {
        return !artifactPass && super.shouldBob();
    }
}
