// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.AnimationChannel: one animated property of one node.
package org.lytharalab.gfbs.gltf.api.animation;

public record AnimationChannel(int node, Path path, AnimationSampler sampler) {
    public enum Path { TRANSLATION, ROTATION, SCALE, WEIGHTS }
}
