// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.ModelPose: a pose of every node of an asset, starting at the rest pose.
package org.lytharalab.gfbs.gltf.api.animation;

import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;

public final class ModelPose {
    private final GltfAsset asset;
    private final NodePose[] nodes;

    public ModelPose(GltfAsset asset) {
        this.asset = asset;
        nodes = new NodePose[asset.nodes().size()];
        for (int i = 0; i < nodes.length; i++) nodes[i] = new NodePose();
        reset();
    }
    public GltfAsset asset() { return asset; }
    public int nodeCount() { return nodes.length; }
    public NodePose node(int index) { return nodes[index]; }
    /** Back to the rest pose of the asset. */
    public void reset() {
        for (int i = 0; i < nodes.length; i++) {
            GltfNode n = asset.nodes().get(i);
            nodes[i].set(n.translation(), n.rotation(), n.scale());
        }
    }
    public void copyFrom(ModelPose other) { for (int i = 0; i < nodes.length; i++) nodes[i].set(other.nodes[i]); }
}
