/*
 * Draws rite block items by building a block entity at the origin for the block's default state,
 * then drawing the block model and that entity's renderer in one scaled, centred pose. Taller
 * kinds get a smaller scale so they fit the slot. One instance is created lazily and reused.
 */
package dev.belnerix.mirror.rite.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.mirror.rite.RiteBlock;
import dev.belnerix.mirror.rite.RiteBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class RiteItemRenderer extends BlockEntityWithoutLevelRenderer{
    private static RiteItemRenderer instance;
    /**
     * Created on first use; the constructor reads renderer parts from the running client, so it
     * cannot run before the client exists.
     */
    public static RiteItemRenderer instance(){if(instance==null)instance=new RiteItemRenderer();return instance;}
    private RiteItemRenderer(){super(Minecraft.m_91087_().m_167982_(),Minecraft.m_91087_().m_167973_());}
    // Draws the block model and its block entity renderer, scaled by the structure's height to fit the item slot.
    @Override public void m_108829_(ItemStack stack,ItemDisplayContext context,PoseStack pose,MultiBufferSource buffers,int light,int overlay){
        // Items that are not block items of a RiteBlock draw nothing.
        if(!(stack.m_41720_() instanceof BlockItem item)||!(item.m_40614_() instanceof RiteBlock block))return;
        Minecraft mc=Minecraft.m_91087_();BlockState state=block.m_49966_();RiteBlockEntity be=new RiteBlockEntity(BlockPos.f_121853_,state);
        // The level is set on the block entity only when one is loaded; other kinds count as 0.82
        // high.
        if(mc.f_91073_!=null)be.m_142339_(mc.f_91073_);float height=block.kind==RiteBlock.Kind.MIRROR?5.5F:block.kind==RiteBlock.Kind.PILLAR?3.25F:.82F;
        // A mirror in the GUI gets 0.78/5.5 ≈ 0.142; heights below 1 are treated as 1, so the
        // short kind gets the full 0.78.
        float scale=(context==ItemDisplayContext.GUI?.78F:context.m_269069_()?.68F:.6F)/Math.max(height,1);
        pose.m_85836_();pose.m_85837_(.5D,.5D,.5D);if(context==ItemDisplayContext.GUI){pose.m_252781_(Axis.f_252529_.m_252977_(12));pose.m_252781_(Axis.f_252436_.m_252977_(25));}
        // The move back runs in scaled units and lowers by half the height, so the structure is
        // centred on the slot rather than standing on it.
        pose.m_85841_(scale,scale,scale);pose.m_85837_(-.5D,-height/2F,-.5D);mc.m_91289_().m_110912_(state,pose,buffers,light,overlay);
        BlockEntityRenderer<RiteBlockEntity> renderer=mc.m_167982_().m_112265_(be);if(renderer!=null)renderer.m_6922_(be,0,pose,buffers,light,overlay);pose.m_85849_();}
}
