// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.AnimationMask: which nodes a layer affects.
package org.lytharalab.gfbs.gltf.api.animation;

import java.util.BitSet;

public final class AnimationMask {
    private final BitSet nodes;
    private AnimationMask(BitSet nodes) { this.nodes = nodes; }
    public static AnimationMask all(int nodeCount) { BitSet b = new BitSet(nodeCount); b.set(0, nodeCount); return new AnimationMask(b); }
    public static AnimationMask ofNodes(int nodeCount, int... nodes) {
        BitSet b = new BitSet(nodeCount);
        for (int n : nodes) if (n >= 0 && n < nodeCount) b.set(n);
        return new AnimationMask(b);
    }
    public boolean includes(int node) { return nodes.get(node); }
}
