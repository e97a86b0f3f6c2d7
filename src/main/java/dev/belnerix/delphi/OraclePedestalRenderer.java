/*
 * Client-side renderer for pedestal block entities, registered on the mod event bus. For a
 * pedestal whose REWARD is AVAILABLE, it reads a reveal progress from OracleRitualClient for the
 * current game time. It then draws the crown model scaled, lowered and faded by that progress, and
 * draws nothing when the progress is zero or below.
 */
package dev.belnerix.delphi;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the crown rising out of a pedestal whose reward is available. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OraclePedestalRenderer implements BlockEntityRenderer<OracleLinkBE> {
    private static final float[] BRIGHTNESS = {1f, 1f, 1f, 1f};
    private static final int[] LIGHT = {0xf000f0, 0xf000f0, 0xf000f0, 0xf000f0};
    /**
     * null comes first, so the model's quads that are not tied to a side are drawn along with each
     * face's quads.
     */
    private static final Direction[] FACES = {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /** Reseeded per face so the same quads are picked every frame. */
    private final RandomSource random = RandomSource.m_216335_(0L);

    public OraclePedestalRenderer(BlockEntityRendererProvider.Context context) {}

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(DelphiModule.PEDESTAL_BE.get(), OraclePedestalRenderer::new);
    }

    @Override
    public void m_6922_(OracleLinkBE pedestal, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = pedestal.m_58900_();
        if (pedestal.m_58904_() == null || !state.m_60713_(DelphiModule.PEDESTAL.get())
                || state.m_61143_(OracleStates.REWARD) != OracleStates.Reward.AVAILABLE) return;

        // Adding partialTick to the game time gives a fractional time, so the progress moves
        // smoothly between ticks.
        float emerge = OracleRitualClient.revealProgress(pedestal.m_58899_(),
                (double) pedestal.m_58904_().m_46467_() + partialTick);
        if (emerge <= 0f) return;

        BakedModel crown = Minecraft.m_91087_().m_91304_().getModel(OracleRitualClient.CROWN_MODEL);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110466_());
        pose.m_85836_();
        // Crowns rise out of the bowl: from fully sunken to resting on the brim.
        pose.m_85837_(0.5, 0.95 - 0.45 * (1f - emerge), 0.5);
        float scale = 0.55f + 0.45f * emerge;
        pose.m_85841_(scale, scale, scale);
        pose.m_85837_(-0.5, -0.95, -0.5);
        for (Direction side : FACES) {
            random.m_188584_(0L);
            for (BakedQuad quad : crown.m_213637_(state, side, random)) {
                // emerge is also the alpha, so the crown fades in as it rises. The fixed LIGHT
                // array replaces the light argument, so the surrounding light does not change its
                // brightness.
                consumer.putBulkData(pose.m_85850_(), quad, BRIGHTNESS, 1f, 1f, 1f, emerge, LIGHT, overlay, false);
            }
        }
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 64;
    }

    @Override
    public boolean m_5932_(OracleLinkBE pedestal) {
        return true;
    }
}
