// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.particle.IParticle: a particle owned by an emitter.
package com.lowdragmc.photon.client.gameobject.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;

public interface IParticle {
    void tick();
    void render(VertexConsumer buffer, Camera camera, float partial);
    boolean isRemoved();
    void setRemoved(boolean removed);
    Object getRenderType();
}
