// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.node.GltfPrimitiveState: per-instance state of one primitive: render type, material index and override.
package org.lytharalab.gfbs.gltf.api.client.node;

import net.minecraft.client.renderer.RenderType;
import org.lytharalab.gfbs.gltf.api.client.material.GltfMaterialOverride;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;

public final class GltfPrimitiveState {
    private final GltfPrimitive definition;
    private RenderType renderType;
    private GltfMaterialOverride override;
    private int material;

    public GltfPrimitiveState(GltfPrimitive definition) { this.definition = definition; this.material = definition.material(); }
    public GltfPrimitive definition() { return definition; }
    public RenderType renderType() { return renderType; }
    public void renderType(RenderType type) { renderType = type; }
    public void materialOverride(GltfMaterialOverride value) { override = value; }
    /** Uses another material of the asset for this primitive. */
    public void material(int index) { material = index; }
    public void resetMaterial() { material = definition.material(); override = null; renderType = null; }
    /** The effective material: the chosen material with the override applied (null when the primitive has none). */
    public GltfMaterial resolve(java.util.List<GltfMaterial> materials) {
        if (material < 0 || material >= materials.size()) return null;
        GltfMaterial m = materials.get(material);
        return override == null ? m : override.resolve(m);
    }
}
