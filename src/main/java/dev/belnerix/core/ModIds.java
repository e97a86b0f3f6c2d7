package dev.belnerix.core;

import net.minecraft.resources.ResourceLocation;

public final class ModIds {
    /**
     * Every id uses the belnerix namespace; the path must be a valid resource path.
     */
    public static ResourceLocation id(String path) { return new ResourceLocation("belnerix", path); }

    private ModIds() {}
}
