// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.node.GltfNodeState: per-instance state of one node: visibility and transform overrides.
package org.lytharalab.gfbs.gltf.api.client.node;

import java.util.List;
import org.joml.Matrix4f;

public final class GltfNodeState {
    private final GltfNodes owner;
    private final String name;
    private final List<GltfPrimitiveState> primitives;
    boolean visible = true;
    float[] translation, rotation, scale;
    Matrix4f post;

    GltfNodeState(GltfNodes owner, String name, List<GltfPrimitiveState> primitives) {
        this.owner = owner; this.name = name; this.primitives = primitives;
    }
    public String name() { return name; }
    public List<GltfPrimitiveState> primitives() { return primitives; }
    public boolean visible() { return visible; }
    public void visible(boolean value) { visible = value; owner.changed(); }
    /** Replaces the animated local transform of this node. */
    public void transform(float[] t, float[] r, float[] s) { translation = t.clone(); rotation = r.clone(); scale = s.clone(); owner.changed(); }
    /** Replaces only the animated local translation. */
    public void translation(float x, float y, float z) { translation = new float[] {x, y, z}; owner.changed(); }
    /** Replaces only the animated local rotation (quaternion xyzw). */
    public void rotation(float x, float y, float z, float w) { rotation = new float[] {x, y, z, w}; owner.changed(); }
    /** An extra local transform (16 column-major floats) applied after the animated one. */
    public void postTransform(float[] matrix) { post = new Matrix4f().set(matrix); owner.changed(); }
    public void clearTransformOverrides() {
        if (translation == null && rotation == null && scale == null && post == null) return;
        translation = rotation = scale = null; post = null; owner.changed();
    }
}
