// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: holds the client's particles per render type, ticks them and feeds their quads to the (counting) tesselator.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

public class ParticleEngine {
    private static final int MAX_PER_TYPE = 16384;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    private final Queue<Particle> toAdd = new ArrayDeque<>();
    private final TextureManager textureManager;
    private final TextureAtlas textureAtlas;

    public ParticleEngine(TextureManager textureManager) {
        this.textureManager = textureManager;
        this.textureAtlas = new TextureAtlas(TextureAtlas.f_118260_);
        textureManager.m_118495_(TextureAtlas.f_118260_, textureAtlas);
    }

    /** add */
    public void m_107344_(Particle particle) { toAdd.add(particle); }

    /** tick: ticks live particles, drops dead ones, then admits the new ones */
    public void m_107388_() {
        for (Queue<Particle> queue : particles.values()) {
            for (Particle p : new ArrayList<>(queue)) {
                p.m_5989_();
                if (!p.m_107276_()) queue.remove(p);
            }
        }
        Particle p;
        while ((p = toAdd.poll()) != null) {
            Queue<Particle> queue = particles.computeIfAbsent(p.m_7556_(), k -> new ArrayDeque<>());
            if (queue.size() >= MAX_PER_TYPE) queue.poll();
            queue.add(p);
        }
    }

    /** render: every sheet through the tesselator (vertices are counted, not drawn) */
    public void render(Camera camera, float partialTick) {
        Tesselator tesselator = Tesselator.m_85913_();
        for (Map.Entry<ParticleRenderType, Queue<Particle>> e : particles.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            BufferBuilder builder = tesselator.m_85915_();
            e.getKey().m_6505_(builder, textureManager);
            for (Particle p : e.getValue()) p.m_5744_(builder, camera, partialTick);
            e.getKey().m_6294_(tesselator);
        }
    }

    /** Number of live particles (observable). */
    public int count() { return particles.values().stream().mapToInt(Queue::size).sum(); }
}
