/*
 * Registers, on the client mod bus, a renderer for ALTAR_BE block entities that keeps no fields of
 * its own. Each draw moves to the block's centre and turns by a value read from the block state.
 * It then hands the geometry to PeireneArt.altar with a time value and restores the pose stack.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.pegasus.trial.PeireneModule;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Slim stateless altar renderer. */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class PeireneRenderers {
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(PeireneModule.ALTAR_BE.get(),
                context -> new BlockEntityRenderer<PeireneModule.AltarEntity>() {
            @Override
            public void m_6922_(PeireneModule.AltarEntity be, float p, PoseStack pose,
                               MultiBufferSource buffer, int packedLight, int packedOverlay) {
                // Paired with the pop at the end, so the translation and rotation do not leak into
                // later renders.
                pose.m_85836_();
                // Moves half a block on x and z, so the turn that follows pivots about the block's
                // centre and not its corner.
                pose.m_85837_(0.5, 0, 0.5);
                // A state whose m_122435_ value is 90 gives a yaw of 90, while a value of 0 gives
                // a half turn of 180.
                float yaw = 180f - be.m_58900_().m_61143_(BlockStateProperties.f_61374_)
                        .m_122435_();
                pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
                // Level game time plus the partial tick p as a double, so the animation moves
                // smoothly between whole ticks.
                PeireneArt.altar(pose, buffer, packedLight,
                        (double) be.m_58904_().m_46467_() + p);
                pose.m_85849_();
            }

            @Override
            public int m_142163_() {
                return 96;
            }
        });
    }

    private PeireneRenderers() {
    }
}
