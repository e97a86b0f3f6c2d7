// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.GltfInstance: a posed, animated copy of an asset with per-node state.
package org.lytharalab.gfbs.gltf.api.client;

import org.lytharalab.gfbs.gltf.api.animation.AnimationController;
import org.lytharalab.gfbs.gltf.api.client.node.GltfNodes;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

public final class GltfInstance implements AutoCloseable {
    private final GltfAsset asset;
    private final AnimationController animations;
    private final GltfNodes nodes;
    private boolean closed;

    public GltfInstance(GltfAsset asset) {
        this.asset = asset;
        this.animations = new AnimationController(asset);
        this.nodes = new GltfNodes(asset);
    }
    public GltfAsset asset() { return asset; }
    public AnimationController animations() { return animations; }
    public GltfNodes nodes() { return nodes; }
    public boolean closed() { return closed; }
    /** Advances animation by dt seconds and re-evaluates the pose. */
    public void update(double dt) { if (!closed) animations.update(dt); }
    public void setNodeVisible(int node, boolean visible) { nodes.node(node).visible(visible); }
    @Override public void close() { closed = true; }
}
