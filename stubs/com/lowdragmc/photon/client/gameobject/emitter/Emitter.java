// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.Emitter: base of emitters: a client particle with a name, transform, and effect callbacks.
package com.lowdragmc.photon.client.gameobject.emitter;

import com.lowdragmc.photon.client.fx.IEffect;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.Transform;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Emitter extends Particle implements IFXObject {
    protected final String name;
    protected final Transform transform = new Transform();
    protected boolean visible = true;
    protected IEffect effect;

    protected Emitter(ClientLevel level, String name) { super(level, 0, 0, 0); this.name = name; }

    public String getName() { return name; }
    public Transform transform() { return transform; }
    public void updatePos(Vector3f p) { transform.position().set(p); f_107212_ = f_107209_ = p.x; f_107213_ = f_107210_ = p.y; f_107214_ = f_107211_ = p.z; }
    public void updateRotation(Quaternionf r) { transform.rotation().set(r); }
    public void updateScale(Vector3f s) { transform.scale().set(s); }
    public void setVisible(boolean v) { visible = v; }
    public void setEffect(IEffect effect) { this.effect = effect; }
    public void remove(boolean force) { m_107274_(); }

    /** Restarts the emitter: age 0, alive, children cleared. */
    public void reset() { f_107224_ = 0; f_107220_ = false; clearChildren(); }
    protected abstract void clearChildren();
    protected abstract void tickChildren();
    protected abstract void renderChildren(VertexConsumer buffer, Camera camera, float partial);

    public void m_5989_() {
        if (!m_107276_()) return;
        if (effect != null) effect.updateFXObjectTick(this);
        tickChildren();
        if (++f_107224_ >= f_107225_ && f_107225_ > 0) m_107274_();
    }
    public void m_5744_(VertexConsumer buffer, Camera camera, float partial) {
        if (effect != null) effect.updateFXObjectFrame(this, partial);
        if (visible) renderChildren(buffer, camera, partial);
    }
    public ParticleRenderType m_7556_() { return ParticleRenderType.f_107431_; }
}
