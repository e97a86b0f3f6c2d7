// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig: settings of a particle emitter (emission, lifetime, size, renderer, material).
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.lowdraglib.client.renderer.impl.IModelRenderer;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class ParticleConfig {
    /** A burst: at tick {@code time} of each cycle, {@code count} particles. */
    public record Burst(int time, NumberFunction count) {}
    public static class Emission {
        private NumberFunction emissionRate = NumberFunction.constant(0);
        private final List<Burst> bursts = new ArrayList<>();
        public void setEmissionRate(NumberFunction rate) { emissionRate = rate; }
        public NumberFunction getEmissionRate() { return emissionRate; }
        public List<Burst> getBursts() { return bursts; }
    }
    public static class Renderer {
        private IModelRenderer model;
        private String renderMode = "Billboard", layer = "Translucent";
        public void setModel(IModelRenderer model) { this.model = model; }
        public IModelRenderer getModel() { return model; }
        public String getRenderMode() { return renderMode; }
        public String getLayer() { return layer; }
    }

    public final Emission emission = new Emission();
    public final Renderer renderer = new Renderer();
    public MaterialSetting material = MaterialSetting.fromNBT(new CompoundTag());
    private int duration = 100, maxParticles = 100;
    private boolean looping = true, parallelUpdate, parallelRendering;
    private String simulationSpace = "Local";
    public NumberFunction startLifetime = NumberFunction.constant(20), startSpeed = NumberFunction.constant(0);
    public final NumberFunction[] startSize = {NumberFunction.constant(0.1F), NumberFunction.constant(0.1F), NumberFunction.constant(0.1F)};

    public static ParticleConfig fromNBT(CompoundTag t) {
        ParticleConfig c = new ParticleConfig();
        if (t.m_128441_("duration")) c.duration = t.m_128451_("duration");
        if (t.m_128441_("maxParticles")) c.maxParticles = t.m_128451_("maxParticles");
        if (t.m_128441_("looping")) c.looping = t.m_128471_("looping");
        c.parallelUpdate = t.m_128471_("parallelUpdate"); c.parallelRendering = t.m_128471_("parallelRendering");
        c.startLifetime = NumberFunction.fromNBT(t.m_128469_("startLifetime"), 20);
        c.startSpeed = NumberFunction.fromNBT(t.m_128469_("startSpeed"), 0);
        CompoundTag size = t.m_128469_("startSize");
        String[] axes = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) c.startSize[i] = NumberFunction.fromNBT(size.m_128469_(axes[i]), 0.1F);
        CompoundTag emission = t.m_128469_("emission");
        c.emission.setEmissionRate(NumberFunction.fromNBT(emission.m_128469_("emissionRate"), 0));
        ListTag bursts = emission.m_128437_("bursts", 10);
        for (int i = 0; i < bursts.size(); i++) {
            CompoundTag b = bursts.m_128728_(i);
            c.emission.getBursts().add(new Burst(b.m_128451_("time"), NumberFunction.fromNBT(b.m_128469_("count"), 1)));
        }
        if (t.m_128441_("material")) c.material = MaterialSetting.fromNBT(t.m_128469_("material"));
        if (t.m_128441_("simulationSpace")) c.simulationSpace = t.m_128461_("simulationSpace");
        CompoundTag renderer = t.m_128469_("renderer");
        if (renderer.m_128441_("renderMode")) c.renderer.renderMode = renderer.m_128461_("renderMode");
        if (renderer.m_128441_("layer")) c.renderer.layer = renderer.m_128461_("layer");
        return c;
    }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getMaxParticles() { return maxParticles; }
    public void setMaxParticles(int max) { maxParticles = max; }
    public boolean isLooping() { return looping; }
    public void setLooping(boolean looping) { this.looping = looping; }
    public boolean isParallelUpdate() { return parallelUpdate; }
    public void setParallelUpdate(boolean v) { parallelUpdate = v; }
    public boolean isParallelRendering() { return parallelRendering; }
    public void setParallelRendering(boolean v) { parallelRendering = v; }
    public String getSimulationSpace() { return simulationSpace; }
}
