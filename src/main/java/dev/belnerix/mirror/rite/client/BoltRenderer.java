/*
 * Draws a bolt as three glowing beams, after turning the pose about two axes by angles read from
 * the bolt. A long shaft runs along local z, and two shorter side strands meet just past its
 * forward end. The pose is pushed before the turns and popped before the base renderer runs, so
 * that call sees the stack it was given.
 */
package dev.belnerix.mirror.rite.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.mirror.rite.MirrorBolt;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class BoltRenderer extends EntityRenderer<MirrorBolt> {
    public BoltRenderer(EntityRendererProvider.Context context){super(context);}
    @Override public ResourceLocation m_5478_(MirrorBolt entity){return RiteGeometry.WHITE;}
    @Override public void m_7392_(MirrorBolt bolt,float yaw,float partial,PoseStack pose,MultiBufferSource buffers,int light){
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-bolt.m_146908_()));
        pose.m_252781_(Axis.f_252529_.m_252977_(bolt.m_146909_()));
        // Shaft from z -0.6 to 0.15 (0.75 long); each strand runs from x ±0.1 at z -0.03 to the
        // point (0,0,0.2), just ahead of the shaft's end, with a lower green tint.
        RiteGeometry.beam(buffers,pose,new Vec3(0,0,-0.6),new Vec3(0,0,0.15),0.035F,0.8F,.87F,1,.95F);
        RiteGeometry.beam(buffers,pose,new Vec3(-.1,0,-.03),new Vec3(0,0,.2),.035F,.8F,.55F,1,.95F);
        RiteGeometry.beam(buffers,pose,new Vec3(.1,0,-.03),new Vec3(0,0,.2),.035F,.8F,.55F,1,.95F);
        pose.m_85849_();
        super.m_7392_(bolt,yaw,partial,pose,buffers,light);
    }
}
