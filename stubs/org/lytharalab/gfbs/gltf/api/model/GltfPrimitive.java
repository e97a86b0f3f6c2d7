// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfPrimitive: one drawable primitive of a mesh, with its decoded vertex data.
package org.lytharalab.gfbs.gltf.api.model;

import java.util.List;
import java.util.Map;

/** Identity matters (renderers key maps by primitive), so this is a plain class. */
public final class GltfPrimitive {
    private final PrimitiveMode mode;
    private final int material, vertexCount;
    final Map<String, float[]> attributes;
    final int[] joints, indices;
    private final List<Map<String, float[]>> morphTargets;

    public GltfPrimitive(PrimitiveMode mode, int material, int vertexCount, Map<String, float[]> attributes, int[] joints,
            int[] indices, List<Map<String, float[]>> morphTargets) {
        this.mode = mode; this.material = material; this.vertexCount = vertexCount;
        this.attributes = Map.copyOf(attributes); this.joints = joints; this.indices = indices;
        this.morphTargets = List.copyOf(morphTargets);
    }
    public PrimitiveMode mode() { return mode; }
    public int material() { return material; }
    public int vertexCount() { return vertexCount; }
    public List<Map<String, float[]>> morphTargets() { return morphTargets; }
}
