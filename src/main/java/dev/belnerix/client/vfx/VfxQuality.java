/*
 * Quality levels, each carrying a density factor; HIGH and ULTRA share 1.0.
 */
package dev.belnerix.client.vfx;

public enum VfxQuality {
    LOW(0.25F), MEDIUM(0.60F), HIGH(1.0F), ULTRA(1.0F);
    public final float density;
    VfxQuality(float density) { this.density = density; }
}
