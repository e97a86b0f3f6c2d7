// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.trail.TrailConfig: settings of a trail emitter.
package com.lowdragmc.photon.client.gameobject.emitter.trail;

import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import net.minecraft.nbt.CompoundTag;

public class TrailConfig {
    public MaterialSetting material = MaterialSetting.fromNBT(new CompoundTag());
    private int duration = 100, time = 20;
    private boolean looping = true, smoothInterpolation, calculateSmoothByShader, parallelRendering;

    public static TrailConfig fromNBT(CompoundTag t) {
        TrailConfig c = new TrailConfig();
        if (t.m_128441_("duration")) c.duration = t.m_128451_("duration");
        if (t.m_128441_("time")) c.time = t.m_128451_("time");
        if (t.m_128441_("looping")) c.looping = t.m_128471_("looping");
        c.smoothInterpolation = t.m_128471_("smoothInterpolation");
        c.calculateSmoothByShader = t.m_128471_("calculateSmoothByShader");
        c.parallelRendering = t.m_128471_("parallelRendering");
        if (t.m_128441_("material")) c.material = MaterialSetting.fromNBT(t.m_128469_("material"));
        return c;
    }
    public int getDuration() { return duration; }
    public int getTime() { return time; }
    public boolean isLooping() { return looping; }
    public boolean isSmoothInterpolation() { return smoothInterpolation; }
    public boolean isCalculateSmoothByShader() { return calculateSmoothByShader; }
    public boolean isParallelRendering() { return parallelRendering; }
}
