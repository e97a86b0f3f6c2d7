/*
 * Draws the offering pedestal block entity as a cached sacred mesh turned to the block's facing,
 * with an oracle display on top for oracle pedestals. A pedestal holding a raised oracle must
 * first pass a distance and visibility check against the camera, and the same condition drives
 * m_5932_. The mesh's timing and glow come from OracleReadingPresentation, keyed by the block
 * position.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.client.oracle.OracleReadingPresentation;
import dev.belnerix.sacred.OracleType;
import dev.belnerix.sacred.PedestalBlock;
import dev.belnerix.sacred.PedestalBlockEntity;
import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PedestalRenderer implements BlockEntityRenderer<PedestalBlockEntity> {
    public PedestalRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void m_6922_(PedestalBlockEntity pedestal, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        BlockState state = pedestal.m_58900_();
        PedestalBlock block = (PedestalBlock) state.m_60734_();
        if (raisedOracle(pedestal)) {
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            // The 64 here is the same figure m_142163_ returns. When the check fails, the whole
            // pedestal is skipped for this frame, not only the oracle.
            if (!OracleIdleController.visible(pedestal, camera, 64.0D)) return;
        }
        SacredAssetMesh mesh = SacredAssetMesh.get(block.oracle ? "oracle_offering_pedestal" : "offering_pedestal");
        pose.m_85836_();
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        // Rotates about the block centre set by the translation above: a facing whose m_122435_ is
        // 90 gives 180 - 90 = 90 degrees.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - state.m_61143_(PedestalBlock.FACING).m_122435_()));
        // Without a level the clock stays at 0. Otherwise it is game time plus the partial tick,
        // and both the mesh and the oracle display use it.
        double time = pedestal.m_58904_() == null ? 0.0D : (double) pedestal.m_58904_().m_46467_() + partialTick;
        mesh.render(pose, buffers, light, overlay, block.oracle || state.m_61143_(PedestalBlock.ACTIVE),
                OracleReadingPresentation.pedestalTime(pedestal.m_58899_(), time), false,
                OracleReadingPresentation.glow(pedestal.m_58899_(), partialTick));
        if (block.oracle) OracleDisplay.render(pedestal, pose, buffers, light, overlay, time);
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 64;
    }

    @Override
    public boolean m_5932_(PedestalBlockEntity pedestal) {
        return raisedOracle(pedestal);
    }

    /**
     * True only for an active oracle offering pedestal whose displayed oracle maps to ORACLE or
     * NAMELESS. Any other type, an inactive pedestal or a plain pedestal gives false.
     */
    private static boolean raisedOracle(PedestalBlockEntity pedestal) {
        BlockState state = pedestal.m_58900_();
        OracleType type = OracleType.of(pedestal.getDisplayedOracle());
        return state.m_60713_(SacredRegistry.ORACLE_OFFERING_PEDESTAL)
                && state.m_61143_(PedestalBlock.ACTIVE)
                && (type == OracleType.ORACLE || type == OracleType.NAMELESS);
    }
}
