/*
 * Supplies the Artemis bow's first-person hand transform through Forge's client item extension
 * hook: a draw amount from 0 to 1 is eased and blended into one translation and two rotations on
 * the pose stack. A single shared instance is exposed.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.ArtemisBowItem;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Presentation-only first-person pose for the Artemis bow.
 */
public final class ArtemisBowPose implements IClientItemExtensions {
    public static final ArtemisBowPose INSTANCE = new ArtemisBowPose();

    private ArtemisBowPose() {}

    @Override
    public boolean applyForgeHandTransform(final PoseStack pose, final LocalPlayer player, final HumanoidArm arm,
            final ItemStack stack, final float partialTick, final float equipProgress, final float swingProgress) {
        final int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Draw progress is smoothstepped so the bow eases into its drawn position.
        final float pull = player.m_6117_() && player.m_21211_() == stack
                ? Mth.m_14036_((player.m_21252_() + partialTick)
                        / ((ArtemisBowItem) stack.m_41720_()).chargeTicks(), 0F, 1F) : 0F;
        final float ease = pull * pull * (3F - 2F * pull);
        // side mirrors the x offset and both rotation angles for the left arm. A full draw shifts
        // x inward by 0.13, adds 0.09 to y and 0.04 to z, and reduces the first angle from 16 to
        // 12 degrees.
        pose.m_85837_(side * (0.48 - 0.13 * ease), -0.24 - equipProgress * 0.6 + 0.09 * ease,
                -0.82 + 0.04 * ease - 0.025 * Mth.m_14031_(swingProgress * Mth.f_13994_));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * (16F - 4F * ease)));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * 2F));
        return true;
    }
}
