// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.AnimationSampler: keyframe times (input) and values (output, components per key).
package org.lytharalab.gfbs.gltf.api.animation;

public record AnimationSampler(float[] input, float[] output, int components, Interpolation interpolation) {
    public float value(int index) { return output[index]; }
    public float duration() { return input.length == 0 ? 0F : input[input.length - 1]; }
}
