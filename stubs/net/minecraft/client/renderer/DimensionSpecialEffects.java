// Stand-in for Minecraft's net.minecraft.client.renderer.DimensionSpecialEffects: per-dimension sky/cloud/fog settings and the vanilla sunrise colour.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public abstract class DimensionSpecialEffects {
    public enum SkyType { NONE, NORMAL, END }

    private final float cloudLevel;
    private final boolean hasGround, forceBrightLightmap, constantAmbientLight;
    private final SkyType skyType;
    private final float[] sunriseCol = new float[4];

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel; this.hasGround = hasGround; this.skyType = skyType; this.forceBrightLightmap = forceBrightLightmap; this.constantAmbientLight = constantAmbientLight;
    }

    /** getSunriseColor: the dawn/dusk glow near the horizon, null outside it */
    @Nullable
    public float[] m_7518_(float timeOfDay, float partialTick) {
        float c = (float) Math.cos(timeOfDay * (Math.PI * 2)) - 0f;
        if (c < -0.4f || c > 0.4f) return null;
        // Maps cosine c in [-0.4, 0.4] to t in [0.5, 1], where Minecraft divides c by 0.4 for t in
        // [0, 1]; at c = 0 this gives 0.75, Minecraft 0.5.
        float t = (c + 0.4f) / 0.8f * 0.5f + 0.5f;
        float a = 1f - (1f - (float) Math.sin(t * Math.PI)) * 0.99f;
        a *= a;
        sunriseCol[0] = t * 0.3f + 0.7f;
        sunriseCol[1] = t * t * 0.7f + 0.2f;
        sunriseCol[2] = 0.2f;
        sunriseCol[3] = a;
        return sunriseCol;
    }
    /** getCloudHeight */
    public float m_108871_() { return cloudLevel; }
    /** getBrightnessDependentFogColor, isFoggyAt */
    public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);
    public abstract boolean m_5781_(int x, int z);
    /** Forge's adjustLightmapColors hook (no-op by default) */
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {}
}
