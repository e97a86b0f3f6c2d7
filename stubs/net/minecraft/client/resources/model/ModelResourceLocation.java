// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation: model id with a variant (e.g. "inventory").
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;
    /**
     * The variant is kept as given; Minecraft lowercases it.
     */
    public ModelResourceLocation(ResourceLocation location, String variant) { super(location.m_135827_(), location.m_135815_()); this.variant = variant; }
    public String m_119448_() { return variant; }
    @Override public String toString() { return super.toString() + "#" + variant; }
}
