/*
 * Draws the glassy double of a player that fights at the rite, using the owner's skin and arm
 * model when the client knows them. The render method picks the wide or slim model, poses it from
 * the entity's combat state, then draws it twice, a tinted skin pass and a crack overlay. A bow or
 * sword goes on the right arm, except while dying. Once dying, 24 glowing fragments travel toward
 * the stored heart position, then the base entity render runs.
 */
package dev.belnerix.mirror.rite.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.mirror.client.MirrorGlass;
import dev.belnerix.mirror.rite.UnbrokenSelf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

public final class UnbrokenRenderer extends EntityRenderer<UnbrokenSelf> {
    private final PlayerModel<UnbrokenSelf> wide,slim;
    public static long bodies,swords,bows;

    public UnbrokenRenderer(EntityRendererProvider.Context c){super(c);wide=new PlayerModel<>(c.m_174023_(ModelLayers.f_171162_),false);slim=new PlayerModel<>(c.m_174023_(ModelLayers.f_171166_),true);f_114477_=.3f;}
    /**
     * With no connection or no info for the owner, a default skin derived from the owner id is
     * used.
     */
    @Override public ResourceLocation m_5478_(UnbrokenSelf e){ClientPacketListener c=Minecraft.m_91087_().m_91403_();PlayerInfo i=c==null?null:c.m_104949_(e.ownerId());return i==null?DefaultPlayerSkin.m_118627_(e.ownerId()):i.m_105337_();}

    @Override
    public void m_7392_(UnbrokenSelf e,float yaw,float partial,PoseStack pose,MultiBufferSource b,int light){
        PlayerInfo info=Minecraft.m_91087_().m_91403_()==null?null:Minecraft.m_91087_().m_91403_().m_104949_(e.ownerId());
        // Only a model name equal to "slim" picks the slim model; missing info falls back to wide.
        PlayerModel<UnbrokenSelf> model=info!=null&&info.m_105336_().equals("slim")?slim:wide;
        pose.m_85836_();pose.m_252781_(Axis.f_252436_.m_252977_(180-Mth.m_14189_(partial,e.f_20884_,e.f_20883_)));
        pose.m_85841_(-1,-1,1);pose.m_85837_(0,-1.501,0);
        // Any of the three ranged states shows the bow pose; every other state holds an item (the
        // sword).
        boolean bow=e.combat()==UnbrokenSelf.Combat.RANGED_AIMING||e.combat()==UnbrokenSelf.Combat.RANGED_ATTACK||e.combat()==UnbrokenSelf.Combat.RANGED_SWITCH;
        model.m_8009_(true);model.f_102608_=e.m_21324_(partial);model.f_102609_=false;model.f_102610_=false;
        model.f_102815_=HumanoidModel.ArmPose.EMPTY;model.f_102816_=bow?HumanoidModel.ArmPose.BOW_AND_ARROW:HumanoidModel.ArmPose.ITEM;
        model.m_6973_(e,e.f_267362_.m_267590_(partial),Math.min(1,e.f_267362_.m_267711_(partial)),e.f_19797_+partial,Mth.m_14189_(partial,e.f_20886_,e.f_20885_)-e.f_20883_,e.m_146909_());
        // A wind-up overrides one part's rotation, e.g. windup 20 gives -2.5 + .7 = -1.8.
        if(e.windup()>0)model.f_102811_.f_104203_=-2.5f+e.windup()*.035f;
        // Dying fades from full to 0 over 40 ticks (20 gives .5); spawning rises from .2 to .8
        // over 60 ticks (30 gives .5); otherwise .78.
        float fade=e.combat()==UnbrokenSelf.Combat.DYING?Math.max(0,1-(e.f_20919_+partial)/40):e.combat()==UnbrokenSelf.Combat.SPAWNING?.2f+.6f*Math.min(1,(e.f_19797_+partial)/60):.78f;
        var layer=MirrorGlass.material(m_5478_(e));
        model.m_7695_(pose,b.m_6299_(layer),light,OverlayTexture.f_118083_,.73f,.76f,.92f,fade);
        // Cracks show at full fade while dying and at .35 of it otherwise, e.g. .78 × .35 = .273.
        model.m_7695_(pose,b.m_6299_(RenderType.m_234338_(RiteGeometry.CRACKS)),0xf000f0,OverlayTexture.f_118083_,.8f,.7f,1f,fade*(e.combat()==UnbrokenSelf.Combat.DYING?1f:.35f));
        if(e.combat()!=UnbrokenSelf.Combat.DYING){
            pose.m_85836_();model.m_6002_(HumanoidArm.RIGHT,pose);
            pose.m_85837_(0,.68,-.16);pose.m_252781_(Axis.f_252529_.m_252977_(15));
            if(bow){pose.m_252781_(Axis.f_252403_.m_252977_(-90));RiteGeometry.bow(pose,b,e.charge()/8f);bows++;}
            else{pose.m_252781_(Axis.f_252403_.m_252977_(-25));RiteGeometry.sword(pose,b,e.f_20911_,e.windup()/4f);swords++;}
            pose.m_85849_();
        }
        // Fragments are drawn after this closing call, in the same axes as the heart offset built
        // from world positions.
        bodies++;pose.m_85849_();
        if(e.combat()==UnbrokenSelf.Combat.DYING)fragments(e,partial,pose,b);
        super.m_7392_(e,yaw,partial,pose,b,light);
    }

    private static void fragments(UnbrokenSelf e,float partial,PoseStack pose,MultiBufferSource b){
        // smooth eases t at both ends: t = .25 gives .15625, t = .5 gives .5.
        float t=Mth.m_14036_((e.f_20919_+partial)/40,0,1),smooth=t*t*(3-2*t);
        // Offset from the entity to a point .85 above the centre of the block stored under "Heart"
        // in the snapshot.
        Vec3 heart=BlockPos.m_122022_(e.snapshot().m_128454_("Heart")).m_252807_().m_82520_(0,.85,0).m_82546_(e.m_20182_());
        for(int i=0;i<24;i++){
            double a=i*2.3999632297;
            // Fragments start on an ellipse (.42 by .32) across eight heights from .18 to 1.72.
            Vec3 body=new Vec3(Math.cos(a)*.42,.18+(i%8)*.22,Math.sin(a)*.32);
            // The sin(tπ) term adds an outward .55 and upward .6 bulge that is zero at t = 0 and 1
            // and largest at t = .5.
            Vec3 p=body.m_165921_(heart,smooth).m_82520_(Math.cos(a)*Math.sin(t*Math.PI)*.55,Math.sin(t*Math.PI)*.6,Math.sin(a)*Math.sin(t*Math.PI)*.55);
            pose.m_85836_();pose.m_85837_(p.f_82479_,p.f_82480_,p.f_82481_);pose.m_252781_(Axis.f_252436_.m_252977_(i*47+t*290));pose.m_252781_(Axis.f_252403_.m_252977_(i*31+t*140));
            // Size runs .06 to .105 by i % 4 and shrinks to half by t = 1.
            float s=(.06f+(i%4)*.015f)*(1-t*.5f);pose.m_85841_(s,s,s);
            float[][] tri={{-.7f,-.9f},{.65f,-.5f},{.3f,1f}};
            // Both faces of each triangle are drawn, fading only to .7 alpha by the end.
            for(int face=0;face<2;face++){pose.m_85836_();if(face==1)pose.m_252781_(Axis.f_252436_.m_252977_(180));RiteGeometry.polygon(RiteGeometry.glow(b),pose,tri,0,.76f,.65f,1f,1-t*.3f);pose.m_85849_();}
            pose.m_85849_();
        }
    }
}
