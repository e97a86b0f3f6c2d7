// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter: emits tile particles per its config and ticks/renders them.
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.photon.client.gameobject.emitter.Emitter;
import com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.IParticle;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public class ParticleEmitter extends Emitter implements IParticleEmitter {
    public final ParticleConfig config;
    protected final RandomSource random = RandomSource.m_216327_();
    protected final Map<Object, Queue<IParticle>> particles = new LinkedHashMap<>();
    /** Emitted particles that join the emitter on its next tick. */
    public final Queue<IParticle> waitToAdded = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private float pending;

    public ParticleEmitter(ClientLevel level, String name, ParticleConfig config) {
        super(level, name);
        this.config = config;
        m_107257_(config.getDuration());
    }

    public Map<Object, Queue<IParticle>> getParticles() { return particles; }
    public int getParticleAmount() { int n = waitToAdded.size(); for (Queue<IParticle> q : particles.values()) n += q.size(); return n; }

    /** Queues a particle (joins on the next tick) unless the emitter is at its particle cap. */
    public boolean emitParticle(IParticle particle) {
        if (getParticleAmount() >= config.getMaxParticles()) return false;
        waitToAdded.add(particle);
        return true;
    }

    /** A particle per the config (lifetime, size), moving in a random direction at the start speed from the emitter origin. */
    protected TileParticle createNewParticle() {
        TileParticle p = new TileParticle(this, config, random);
        float speed = config.startSpeed.get(random, 0);
        if (speed != 0) {
            double yaw = random.m_188500_() * Math.PI * 2, pitch = Math.acos(random.m_188500_() * 2 - 1);
            p.velocity.set((float) (Math.sin(pitch) * Math.cos(yaw)), (float) Math.cos(pitch), (float) (Math.sin(pitch) * Math.sin(yaw))).mul(speed / 20F);
        }
        return p;
    }

    @Override protected void clearChildren() { particles.clear(); waitToAdded.clear(); pending = 0; }

    @Override protected void tickChildren() {
        int age = f_107224_;
        if (config.isLooping() || age < config.getDuration()) {
            int cycle = Math.max(1, config.getDuration()), t = age % cycle;
            pending += config.emission.getEmissionRate().get(random, t / (float) cycle);
            for (ParticleConfig.Burst b : config.emission.getBursts()) if (b.time() == t) pending += b.count().get(random, 0);
            while (pending >= 1) { pending--; emitParticle(createNewParticle()); }
        }
        for (IParticle p; (p = waitToAdded.poll()) != null; ) particles.computeIfAbsent(p.getRenderType(), k -> new ArrayDeque<>()).add(p);
        for (Queue<IParticle> q : particles.values()) { q.forEach(IParticle::tick); q.removeIf(IParticle::isRemoved); }
    }

    @Override protected void renderChildren(VertexConsumer buffer, Camera camera, float partial) {
        for (Queue<IParticle> q : particles.values()) for (IParticle p : q) if (!p.isRemoved()) p.render(buffer, camera, partial);
    }
}
