// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.NodePose: local translation (3), rotation quaternion xyzw (4) and scale (3) of one node.
package org.lytharalab.gfbs.gltf.api.animation;

public final class NodePose {
    private final float[] translation = new float[3], rotation = {0, 0, 0, 1}, scale = {1, 1, 1};
    public float[] translation() { return translation; }
    public float[] rotation() { return rotation; }
    public float[] scale() { return scale; }
    public void set(float[] t, float[] r, float[] s) {
        System.arraycopy(t, 0, translation, 0, 3); System.arraycopy(r, 0, rotation, 0, 4); System.arraycopy(s, 0, scale, 0, 3);
    }
    public void set(NodePose other) { set(other.translation, other.rotation, other.scale); }
}
