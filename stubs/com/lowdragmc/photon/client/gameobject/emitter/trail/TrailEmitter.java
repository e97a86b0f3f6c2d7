// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.trail.TrailEmitter: draws a trail behind its position.
package com.lowdragmc.photon.client.gameobject.emitter.trail;

import com.lowdragmc.photon.client.gameobject.emitter.Emitter;
import com.lowdragmc.photon.client.gameobject.particle.TrailParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Vector3f;

public class TrailEmitter extends Emitter {
    public final TrailConfig config;
    protected TrailParticle trailParticle;

    public TrailEmitter(ClientLevel level, String name, TrailConfig config) {
        super(level, name);
        this.config = config;
        m_107257_(config.getDuration());
        clearChildren();
    }
    @Override protected void clearChildren() {
        trailParticle = new TrailParticle(config);
        trailParticle.setHeadPositionSupplier(partial -> new Vector3f(transform.position()));
    }
    @Override protected void tickChildren() { if (!trailParticle.isRemoved()) trailParticle.tick(); }
    @Override protected void renderChildren(VertexConsumer buffer, Camera camera, float partial) { trailParticle.render(buffer, camera, partial); }
}
