/*
 * Builds a fixed sphere mesh once when the class loads, then draws it inside the brazen core item
 * for every display context except GUI and NONE, through a custom render type. The colour depends
 * on the core's level. render first calls m_109912_ on the BufferSource for each render type of
 * the model's passes, then writes every sphere vertex, then makes the same call for INNER. draws
 * counts the calls that get past the item and context check.
 */
package dev.belnerix.brazen.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws a glowing inner sphere inside the brazen core item, brighter with the core's level. */
public final class BrazenCoreGlow {
    /**
     * Only incremented here, once per render call that reaches the end.
     */
    public static long draws;
    /**
     * Subclassing RenderType gives access to its protected static factory and state shards, which
     * INNER uses.
     */
    private static final class Type extends RenderType {
        Type() {super("unused",DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,256,false,false,() -> {},() -> {});}
        /**
         * Type has its own static initialiser, which first runs when render reads INNER. By then
         * ATLAS, declared later in the outer class, is already set.
         */
        static final RenderType INNER = m_173215_("brazen_contained_furnace_light",DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,4096,false,true,
            RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_)).m_173290_(new RenderStateShard.TextureStateShard(ATLAS,true,false)).m_110685_(Type.f_110136_).m_110663_(Type.f_110113_).m_110661_(Type.f_110110_).m_110687_(Type.f_110115_).m_110691_(false));
    }
    private static final ResourceLocation ATLAS=new ResourceLocation("belnerix","textures/item/talos_core_cast.png");
    /**
     * Indexed by level minus one, so CoreData.level must return 1 to 5. Level 1 gives a base alpha
     * of 0.22.
     */
    private static final float[] POWER={0.22f,0.36f,0.51f,0.70f,0.92f};
    private static final float[][][] SPHERE=create();
    /**
     * Makes 32 by 16 cells, 512 quads. Each corner is (u,v) = (x/32, y/16), with angle a = 2πu and
     * b running from -π/2 to π/2. A vertex holds position, UV and unit normal. Example: x=8, y=8
     * gives u=.25, v=.5, so sx≈0, sy=0, sz=1, position (.5, .505, .7075), UV (.635, .75).
     */
    private static float[][][] create(){float[][][] f=new float[512][4][];int q=0;for(int y=0;y<16;y++)for(int x=0;x<32;x++){float[][] quad=new float[4][];int[][] c={{x,y},{x,y+1},{x+1,y+1},{x+1,y}};for(int i=0;i<4;i++){double u=c[i][0]/32.0,v=c[i][1]/16.0,a=u*Math.PI*2.0,b=-Math.PI/2.0+v*Math.PI;float sx=(float)(Math.cos(a)*Math.cos(b)),sy=(float)Math.sin(b),sz=(float)(Math.sin(a)*Math.cos(b));quad[i]=new float[]{.5f+sx*.2075f,.505f+sy*.2365f,.5f+sz*.2075f,.52f+(float)u*.46f,.52f+(float)v*.46f,sx,sy,sz};}f[q++]=quad;}return f;}
    /**
     * The factor breathing swings between 0.86 and 1.0, so level 3 gives an alpha of 0.4386 to
     * 0.51. At level 3, green is 0.875·rgb and blue is 0.685·rgb. At level 5, rgb is scaled by .25
     * + .30·lava², where lava runs from 0 to 1 and depends on height and angle around the centre.
     * This gives moving bands with green at .14 and blue at .025.
     */
    public static void render(ItemStack stack,ItemDisplayContext context,PoseStack pose,MultiBufferSource buffers,BakedModel model){if(!stack.m_150930_(BrazenModule.CORE.get())||context==ItemDisplayContext.GUI||context==ItemDisplayContext.NONE)return;if(buffers instanceof MultiBufferSource.BufferSource b)for(BakedModel p:model.getRenderPasses(stack,true))for(RenderType t:p.getRenderTypes(stack,true))b.m_109912_(t);int g=CoreData.level(stack);double pulse=Util.m_137550_()/50.0;float breathing=(float)(.86+.14*Math.sin(pulse*.072));float alpha=POWER[g-1]*breathing;VertexConsumer c=buffers.m_6299_(Type.INNER);PoseStack.Pose p=pose.m_85850_();for(float[][] q:SPHERE)for(float[] v:q){float rgb=alpha;if(g==5){float lava=(float)(.5+.5*Math.sin(v[1]*33f+Math.atan2(v[2]-.5,v[0]-.5)*2.0-pulse*.045));rgb*=.25f+.30f*lava*lava;}c.m_252986_(p.m_252922_(),v[0],v[1],v[2]).m_85950_(rgb,rgb*(g==5?.14f:.80f+g*.025f),rgb*(g==5?.025f:.55f+g*.045f),1).m_7421_(v[3],v[4]).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(p.m_252943_(),v[5],v[6],v[7]).m_5752_();}if(buffers instanceof MultiBufferSource.BufferSource b)b.m_109912_(Type.INNER);draws++;}
    private BrazenCoreGlow(){}
}
