// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.particle.TrailParticle: the tail of a trail emitter: points that age out behind a moving head.
package com.lowdragmc.photon.client.gameobject.particle;

import com.lowdragmc.photon.client.gameobject.emitter.trail.TrailConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;
import it.unimi.dsi.fastutil.floats.Float2ObjectFunction;
import java.util.ArrayList;
import net.minecraft.client.Camera;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class TrailParticle implements IParticle {
    /** One tail point: position, remaining life, colour and width. */
    public static class Tail {
        public final Vector3f position;
        public float lifeTime, width = 1F;
        public final Vector4f color = new Vector4f(1);
        public Tail(Vector3f position, float lifeTime) { this.position = position; this.lifeTime = lifeTime; }
    }
    /** The tail points, oldest first. */
    public static class TailArray implements Iterable<Tail> {
        private final ArrayList<Tail> tails = new ArrayList<>();
        public void add(Tail tail) { tails.add(tail); }
        public void clear() { tails.clear(); }
        public int size() { return tails.size(); }
        public java.util.Iterator<Tail> iterator() { return tails.iterator(); }
        void age() { tails.forEach(t -> t.lifeTime--); tails.removeIf(t -> t.lifeTime <= 0); }
    }

    private final TrailConfig config;
    private final TailArray tails = new TailArray();
    private Float2ObjectFunction<Vector3f> head;
    private boolean removed;

    public TrailParticle(TrailConfig config) { this.config = config; }
    public void setHeadPositionSupplier(Float2ObjectFunction<Vector3f> head) { this.head = head; }
    public TailArray getRawTails() { return tails; }
    public TailArray getTails() { return tails; }
    public Object getRenderType() { return config.material; }
    public boolean isRemoved() { return removed; }
    public void setRemoved(boolean removed) { this.removed = removed; }

    /** Adds the head as a new point and ages the others out after the config's trail time. */
    public void tick() {
        if (head != null) tails.add(new Tail(new Vector3f(head.get(0F)), config.getTime()));
        tails.age();
    }
    public void render(VertexConsumer buffer, Camera camera, float partial) {
        var cam = camera.m_90583_();
        for (Tail t : tails) buffer.m_5483_(t.position.x - cam.f_82479_, t.position.y - cam.f_82480_, t.position.z - cam.f_82481_)
                .m_7421_(0, 0).m_85950_(t.color.x, t.color.y, t.color.z, t.color.w).m_85969_(0xF000F0).m_5752_();
    }
}
