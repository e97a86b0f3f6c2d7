// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode: GL blend state of a material.
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import net.minecraft.nbt.CompoundTag;

public class BlendMode {
    private final boolean enableBlend;
    private final String srcColorFactor, dstColorFactor, srcAlphaFactor, dstAlphaFactor, blendFunc;

    public BlendMode(boolean enableBlend, String srcColor, String dstColor, String srcAlpha, String dstAlpha, String func) {
        this.enableBlend = enableBlend; srcColorFactor = srcColor; dstColorFactor = dstColor; srcAlphaFactor = srcAlpha; dstAlphaFactor = dstAlpha; blendFunc = func;
    }
    static String or(CompoundTag t, String k, String d) { return t.m_128441_(k) ? t.m_128461_(k) : d; }
    public static BlendMode fromNBT(CompoundTag t) {
        return new BlendMode(!t.m_128441_("enableBlend") || t.m_128471_("enableBlend"), or(t, "srcColorFactor", "SRC_ALPHA"),
                or(t, "dstColorFactor", "ONE_MINUS_SRC_ALPHA"), or(t, "srcAlphaFactor", "ONE"), or(t, "dstAlphaFactor", "ONE_MINUS_SRC_ALPHA"), or(t, "blendFunc", "ADD"));
    }
    public boolean isEnableBlend() { return enableBlend; }
    public String getSrcColorFactor() { return srcColorFactor; }
    public String getDstColorFactor() { return dstColorFactor; }
    public String getSrcAlphaFactor() { return srcAlphaFactor; }
    public String getDstAlphaFactor() { return dstAlphaFactor; }
    public String getBlendFunc() { return blendFunc; }
}
