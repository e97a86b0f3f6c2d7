// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation: name of a baked model layer (model id + layer).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;
    public ModelLayerLocation(ResourceLocation model, String layer) { this.model = model; this.layer = layer; }
    @Override public boolean equals(Object o) { return o instanceof ModelLayerLocation l && l.model.equals(model) && l.layer.equals(layer); }
    @Override public int hashCode() { return 31 * model.hashCode() + layer.hashCode(); }
    @Override public String toString() { return model + "#" + layer; }
}
