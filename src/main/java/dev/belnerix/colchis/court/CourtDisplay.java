/*
 * Client-side renderer that draws the golden fleece item floating over each fleece block entity
 * until its block state's CLAIMED property is true. During renderer registration it also installs
 * the altar guide renderer for the altar block entity.
 */
package dev.belnerix.colchis.court;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CourtDisplay implements BlockEntityRenderer<CourtModule.FleeceEntity> {

    public CourtDisplay(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(CourtModule.FLEECE_ENTITY.get(), CourtDisplay::new);
        event.registerBlockEntityRenderer(CourtModule.ALTAR_ENTITY.get(), CourtAltarGuide::new);
    }

    @Override
    public void m_6922_(CourtModule.FleeceEntity block, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Returning before the pose push keeps push and pop paired. Nothing is drawn when the
        // entity has no level or the fleece is already claimed.
        if (block.m_58904_() == null || block.m_58900_().m_61143_(CourtModule.CLAIMED)) return;
        pose.m_85836_();
        // The .5 offsets centre the item on the block's X and Z, and .72 lifts it above the
        // block's base.
        pose.m_85837_(.5, .72, .5);
        // The yaw is 180 minus the FACING direction's angle. For example, a facing angle of 90
        // gives a 90-degree turn, so the fleece follows the block's facing.
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - block.m_58900_().m_61143_(CourtModule.FACING).m_122435_()));
        // Scaling by 1.75 on every axis enlarges the item evenly before it is drawn at the
        // translated, rotated pose.
        pose.m_85841_(1.75f, 1.75f, 1.75f);
        // Full-bright light so the fleece glows regardless of surroundings
        Minecraft.m_91087_().m_91291_().m_269128_(new ItemStack(ModItems.GOLDEN_FLEECE.get()), ItemDisplayContext.NONE,
                15728880, overlay, pose, buffers, block.m_58904_(), 0);
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        // Keeps this renderer drawing out to 192 blocks, so the fleece stays visible from a
        // distance.
        return 192;
    }
}
